package ai.zennenor.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Response-quality feedback: a feedback type and an optional comment. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FeedbackRequest(FeedbackType type, String comment) {

  /** Type of user feedback. */
  public enum FeedbackType {
    /**
     * Jackson reads and writes these by constant name by default.
     */
    POSITIVE,
    NEGATIVE,
    REGENERATE,
    CORRECTION
  }
}
