/*
 * Holds session detail read from JSON; unknown fields are ignored and timestamps are kept as
 * strings.
 */
package ai.zennenor.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SessionResponse(
    String id,
    String sessionId,
    String agentId,
    Long workspaceId,
    String status,
    String createdAt,
    String expiresAt) {}
