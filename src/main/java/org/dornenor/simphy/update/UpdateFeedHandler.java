package org.dornenor.simphy.update;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateFeedHandler extends DefaultHandler {
    
    private String currentElement = "";
    private ReleaseInfo feed = new ReleaseInfo();
    private ArrayList<String> files = new ArrayList<>();
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        this.currentElement = qName;
    }
    
    @Override
    public void characters(char[] ac, int start, int length) {
        String data = null;

        /* If no current element yet, then it is just
           a bunch of white space.
         */
        if (!currentElement.equals("")) {
            data = String.copyValueOf(ac, start, length).trim();
        }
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
