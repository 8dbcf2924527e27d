/*
 * Reads XML with the Gui class's own parser and forwards each element start and end to an
 * ElementHandler. Text is wrapped in a StringReader and then a LineNumberReader, and
 * ReaderInputStream adapts that reader to the InputStream that Gui parsing takes. SaxBridge
 * overrides Gui's element callbacks to reach the handler. Any failure is rethrown as a
 * ParseException that carries the line the reader had reached.
 */
package org.dornenor.simphy.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Hashtable;

/**
 * Parses an XML stream with the Gui parser and reports the elements
 * to an ElementHandler.
 */
public class XmlLoader {
  public static interface ElementHandler {
    public void onStart(String name, Hashtable attributes);

    public void onEnd();
  }

  public void parseText(String xml, ElementHandler handler)
          throws ParseException {
    parseReader(new StringReader(xml), handler);
  }

  public void parseReader(Reader reader, ElementHandler handler)
          throws ParseException {
    // Counts lines as the parser consumes them, so an error can report where reading stopped.
    LineNumberReader lineReader = new LineNumberReader(reader);
    try {
      SaxBridge bridge = new SaxBridge(handler);
      bridge.parse(new ReaderInputStream(lineReader));
    } catch (Exception e) {
      String message = e.getMessage();
      // An exception with no message is reported by its class name.
      if (message == null || message.length() == 0) {
        message = e.getClass().getName();
      }
      ParseException ex = new ParseException(message, lineReader
              .getLineNumber());
      // Keeps the original stack trace on the ParseException.
      ex.setStackTrace(e.getStackTrace());
      throw ex;
    }
  }

  /**
   * Adapter from Gui parser events to an ElementHandler.
   */
  private static class SaxBridge extends Gui {
    private ElementHandler handler;

    public SaxBridge(ElementHandler handler) {
      this.handler = handler;
    }

    @Override
    public Object parse(InputStream in, Object handler) throws IOException {
      // parseXML drives the startElement and endElement overrides below; the handler argument is
      // ignored and nothing is returned.
      super.parseXML(in);
      return null;
    }

    @Override
    protected void startElement(String qName, Hashtable attributes) {
      // The handler never receives null: elements without attributes get an empty table.
      if (attributes == null) {
        attributes = new Hashtable();
      }
      this.handler.onStart(qName, attributes);
    }

    @Override
    protected void endElement() {
      this.handler.onEnd();
    }

  }

  /**
   * Adapter from Reader to InputStream.
   */
  public class ReaderInputStream extends InputStream {
    protected Reader reader;

    /**
     * Construct an InputStream from the given Reader.
     */
    public ReaderInputStream(Reader reader) {
      this.reader = reader;
    }

    @Override
    public int available() throws IOException {
      // Reports 1 when the reader is ready and 0 otherwise, so at most one unit is promised.
      return reader.ready() ? 1 : 0;
    }

    @Override
    public void close() throws IOException {
      reader.close();
    }

    @Override
    public void mark(int limit) {
      try {
        // InputStream.mark cannot throw, so the reader's IOException is swallowed here.
        reader.mark(limit);
      } catch (IOException e) {
        // ignore
      }
    }

    @Override
    public boolean markSupported() {
      return reader.markSupported();
    }

    @Override
    public int read() throws IOException {
      // Returns the reader's next char value unchanged, or -1 at the end.
      return reader.read();
    }

    @Override
    public void reset() throws IOException {
      reader.reset();
    }

    @Override
    public long skip(long n) throws IOException {
      return reader.skip(n);
    }

  }
}
