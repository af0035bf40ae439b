package ai.zennenor.client;

/** Unchecked exception for the Zennenor client SDK. */
public class ZennenorClientException extends RuntimeException {
  /**
   * Unchecked, so SDK calls declare no throws; base of ZennenorAuthException.
   */
  public ZennenorClientException(String message) {
    super(message);
  }

  public ZennenorClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
