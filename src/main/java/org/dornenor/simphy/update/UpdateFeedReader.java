/*
 * Creates a new SAX reader on each call, with UpdateFeedHandler as both its content and its error
 * handler. It reads the feed from a local file or from a URL and returns the ReleaseInfo the
 * handler assembled.
 */
package org.dornenor.simphy.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads the update feed either from the server or from a local file.
 */
public class UpdateFeedReader {

    /**
     * When fromServer is false, path is a file system path; when true, path must be a URL string.
     * Parse errors reach the caller as SAXException.
     */
    public ReleaseInfo fetch(String path, boolean fromServer) throws SAXException, FileNotFoundException, IOException, InterruptedException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // do not resolve external entities from the feed
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        UpdateFeedHandler handler = new UpdateFeedHandler();

        reader.setContentHandler(handler);
        // DefaultHandler ignores warnings and recoverable errors and throws only on fatal ones, so
        // a feed that is well-formed but invalid is still parsed.
        reader.setErrorHandler(handler);
        
        if (!fromServer) {
            // A FileReader supplies characters in the platform's default charset, so the encoding
            // named in the XML declaration is not used for local files.
            InputSource inputSource = new InputSource(new FileReader(new File(path)));
            reader.parse(inputSource);
        } else {
            URL url = new URL(path);
            InputStream inputStream = url.openConnection().getInputStream();
            InputSource inputSource = new InputSource(inputStream);
            reader.parse(inputSource);
        }
        return handler.getFeed();
    }
}
