/*
 * Collects the parts of an update feed into one ReleaseInfo while a SAX parser reads it. The
 * element name is recorded at each start tag; text is gathered in a buffer and, at the end tag,
 * trimmed and passed to the ReleaseInfo setter whose name matches case-insensitively. Each file
 * element adds to a list that getFeed copies into the ReleaseInfo, so getFeed should be called
 * once parsing has finished.
 */
package org.dornenor.simphy.update;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateFeedHandler extends DefaultHandler {
    
    /**
     * Reset to "" after each end tag, so a parent's closing tag matches nothing. In
     * <release><pkgver>2</pkgver></release>, only </pkgver> stores a value.
     */
    private String currentElement = "";
    private ReleaseInfo releaseInfo = new ReleaseInfo();
    private ArrayList<String> files = new ArrayList<>();
    /**
     * SAX may deliver one element's text in several characters calls, so the pieces are joined
     * here.
     */
    private StringBuilder text = new StringBuilder();
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        this.currentElement = qName;
        // Cleared at every start tag, so text read before a child element is not prefixed to the
        // child's value.
        text.setLength(0);
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String data = text.toString().trim();
        if (currentElement.equalsIgnoreCase("pubdate")) {
            releaseInfo.setPubDate(data);
        } else if (currentElement.equalsIgnoreCase("pkgver")) {
            releaseInfo.setPkgVer(data);
        } else if (currentElement.equalsIgnoreCase("pkgrel")) {
            releaseInfo.setPkgRel(data);
        } else if (currentElement.equalsIgnoreCase("severity")) {
            releaseInfo.setSeverity(data);
        } else if (currentElement.equalsIgnoreCase("message")) {
            releaseInfo.setMessage(data);
        } else if (currentElement.equalsIgnoreCase("minVersionNeeded")) {
            releaseInfo.setMinVersionNeeded(data);
        } else if (currentElement.equalsIgnoreCase("changelog")) {
            // A blank changelog leaves any value already set on the ReleaseInfo unchanged.
            if (data != null && !data.isEmpty())
                releaseInfo.setChangelog(data);
        } else if (currentElement.equalsIgnoreCase("file")) {
            // Each file element appends one entry, keeping document order and any duplicates.
            files.add(data);
        } else if (currentElement.equalsIgnoreCase("updateSizeKB")) {
            releaseInfo.setUpdateSizeKB(data);
        }
        currentElement = "";
    }

    /**
     * Copies the collected file names into a new array on every call.
     */
    public ReleaseInfo getFeed() {
        releaseInfo.setFiles(files.toArray(new String[0]));
        return releaseInfo;
    }
    
}
