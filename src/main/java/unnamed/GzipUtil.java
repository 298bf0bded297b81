package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtil {
  private GzipUtil() {}

  /**
   * Inflates <code>source</code> into <code>target</code>.
   *
   * <code>destLength</code> is a single-element array. Its zeroth item is both
   * input and output: it is the current length of <code>target</code>, and on
   * return it is the new length of <code>target</code>.
   */
  public static void inflateInto(
      final byte target[], final int destLength[], final byte source[])
      throws java.io.IOException {
    GZIPInputStream gstr = null;
    try {
      gstr = new GZIPInputStream(new ByteArrayInputStream(source));

      // Output is read at most 16384 bytes at a time. target must already have room for all
      // inflated bytes beyond destLength[0].
      byte buf[] = new byte[16384];
      int countRead;
      int totalRead = 0;

      while ((countRead = gstr.read(buf)) != -1) {
        totalRead += countRead;

        // The check runs before each copy, so on overflow the chunks already copied stay in target
        // and destLength[0] counts them.
        if (countRead + destLength[0] > target.length)
          throw new IOException(
              "Buffer overflow: " +
              target.length + " < " + (destLength[0] + countRead));

        System.arraycopy(buf, 0, target, destLength[0], countRead);
        destLength[0] += countRead;
      }

    } finally {
      // Close errors are ignored so they cannot replace an exception thrown by the read loop.
      if (gstr != null)
        try {
          gstr.close();
        } catch (IOException eClose) {
          // Ignored
        }
    }
  }
  /**
   * gzip圧縮されたバイト配列からtrailerを読み取り、int整数値に変換して返す.
   * データがnullまたは4バイト未満の場合は-1を返す.
   *
   * @param data gzip圧縮されたバイト配列.
   *
   * @return trailerをint整数値に変換した値.
   */
  public static int readTrailerInt(final byte[] data){
    // A gzip stream ends with the uncompressed size modulo 2^32, stored little-endian. Sizes of
    // 2^31 or more come back negative. For example, trailer bytes 10 27 00 00 (hex) give 10000.
    if (data == null || data.length < 4) {
      return -1;
    }
    int size = 0;
    size |= data[data.length-1] & 0xff;
    size <<= 8;
    size |= data[data.length-2] & 0xff;
    size <<= 8;
    size |= data[data.length-3] & 0xff;
    size <<= 8;
    size |= data[data.length-4] & 0xff;
    return size;
  }
}
