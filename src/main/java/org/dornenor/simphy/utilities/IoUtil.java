/*
 * Stream helpers built around one copy loop: the copy variants allocate a buffer and pass it to
 * copyWithBuffer, which repeats read and write until end of stream; readBytes fills an
 * ExposedByteArrayOutputStream through that loop, and the string readers decode through an
 * InputStreamReader into a StringWriter. The copy and byte-reading methods do not close the
 * streams passed in, while readStringWithCharset closes its reader, and with it the underlying
 * stream, on exit.
 */
package org.dornenor.simphy.utilities;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;

public final class IoUtil {
  public static final int DEFAULT_BUFFER_SIZE = 4096;
  public static final byte[] EMPTY_BYTES = new byte[0];

  public static void copy(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    copyWithBuffer(inputStream, outputStream, buffer);
  }

  public static void copyWithBufferSize(InputStream inputStream,
    OutputStream outputStream, int bufferSize) throws IOException {
    byte[] buffer = new byte[bufferSize];
    copyWithBuffer(inputStream, outputStream, buffer);
  }

  public static void copyWithBuffer(InputStream inputStream,
    OutputStream outputStream, byte[] bufferSpace) throws IOException {
    int i;
    while ((i = inputStream.read(bufferSpace)) != -1) {
      outputStream.write(bufferSpace, 0, i);
    }
  }

  public static byte[] readBytes(InputStream inputStream) throws IOException {
    // available() serves only as a sizing hint; a stream that reports 0 is still read to the end
    // because the output buffer grows as needed.
    return readBytesWithSize(inputStream, inputStream.available());
  }

  public static byte[] readBytesWithSize(InputStream inputStream, int initialSize)
      throws IOException {
    ExposedByteArrayOutputStream exposedByteArrayOutputStream = new ExposedByteArrayOutputStream(
      Math.max(0, initialSize));
    copy(inputStream, exposedByteArrayOutputStream);
    // When the hint was exact, e.g. 100 bytes reported and 100 read, the buffer is exactly full
    // and is returned without a copy.
    return exposedByteArrayOutputStream.toByteArray();
  }

  public static String readString(InputStream inputStream) throws IOException {
    return readStringWithCharset(inputStream, inputStream.available(), null);
  }

  public static String readStringWithSize(InputStream inputStream, int initialSize)
      throws IOException {
    return readStringWithCharset(inputStream, initialSize, null);
  }

  public static String readStringWithCharset(InputStream inputStream, int initialSize,
    String charset) throws IOException {
    // A null charset falls back to the platform default charset.
    try (InputStreamReader reader = charset == null ? new InputStreamReader(inputStream)
        : new InputStreamReader(inputStream, charset);
        StringWriter stringWriter = new StringWriter(
          Math.max(0, initialSize))) {
      char[] chars = new char[DEFAULT_BUFFER_SIZE];
      int i;
      while ((i = reader.read(chars)) != -1) {
        stringWriter.write(chars, 0, i);
      }
      return stringWriter.toString();
    }
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Byte array output stream that hands out its internal buffer when it is
   * exactly full, avoiding a copy.
   */
  public static class ExposedByteArrayOutputStream extends
      ByteArrayOutputStream {
    public ExposedByteArrayOutputStream(int initialSize) {
      super(initialSize);
    }

    @Override
    public synchronized byte[] toByteArray() {
      // count equal to buf.length means every slot holds written data, so the array itself is the
      // result; otherwise super copies the first count bytes.
      if (this.count == this.buf.length) {
        return this.buf;
      }
      return super.toByteArray();
    }

    public byte[] getBuffer() {
      return this.buf;
    }
  }
}
