package ai.zennenor.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** multipart/form-data bodies (RFC 7578), built in memory. */
final class MultipartBody {
  private MultipartBody() {}

  private static final String CRLF = "\r\n";

  /** A body holding one file part named {@code fieldName}, closed by the final boundary. */
  static byte[] singleFile(String boundary, String fieldName, String filename, String mimeType, byte[] content) {
    String head = "--" + boundary + CRLF
        + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"" + CRLF
        + "Content-Type: " + mimeType + CRLF
        + CRLF;
    String tail = CRLF + "--" + boundary + "--" + CRLF;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
    out.writeBytes(content);
    out.writeBytes(tail.getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /** The Content-Type header value that names {@code boundary}. */
  static String contentTypeHeader(String boundary) {
    return "multipart/form-data; boundary=" + boundary;
  }
}
