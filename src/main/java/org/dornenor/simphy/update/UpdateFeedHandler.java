package org.dornenor.simphy.update;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateFeedHandler extends DefaultHandler {
    
    private String currentElement = "";
    private ReleaseInfo feed = new ReleaseInfo();
    private ArrayList<String> files = new ArrayList<>();
    private StringBuilder text = new StringBuilder();
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        this.currentElement = qName;
        text.setLength(0);
    }
    
    @Override
    public void characters(char[] ac, int start, int length) {
        text.append(ac, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String data = text.toString().trim();
        if (currentElement.equalsIgnoreCase("pubdate")) {
            feed.setPubDate(data);
        } else if (currentElement.equalsIgnoreCase("pkgver")) {
            feed.setPkgVer(data);
        } else if (currentElement.equalsIgnoreCase("pkgrel")) {
            feed.setPkgRel(data);
        } else if (currentElement.equalsIgnoreCase("severity")) {
            feed.setSeverity(data);
        } else if (currentElement.equalsIgnoreCase("message")) {
            feed.setMessage(data);
        } else if (currentElement.equalsIgnoreCase("minVersionNeeded")) {
            feed.setMinVersionNeeded(data);
        } else if (currentElement.equalsIgnoreCase("changelog")) {
            if (data != null && !data.isEmpty())
                feed.setChangelog(data);
        } else if (currentElement.equalsIgnoreCase("file")) {
            files.add(data);
        } else if (currentElement.equalsIgnoreCase("updateSizeKB")) {
            feed.setUpdateSizeKB(data);
        }
        currentElement = "";
    }

    public ReleaseInfo getFeed() {
        feed.setFiles(files.toArray(new String[0]));
        return feed;
    }
    
}
