package ai.zennenor.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of uploading a chat attachment.
 *
 * @param id identifier to reference in a subsequent execute/stream call
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ChatAttachmentResponse(String id, String filename, String mimeType, long sizeBytes) {}
