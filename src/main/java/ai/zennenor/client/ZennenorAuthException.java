/*
 * Unchecked error the send loop throws at once on HTTP 401 or 403, never retried.
 */
package ai.zennenor.client;

/** Authentication/authorization failure (HTTP 401/403). */
public class ZennenorAuthException extends ZennenorClientException {
  public ZennenorAuthException(String message) {
    super(message);
  }
}
