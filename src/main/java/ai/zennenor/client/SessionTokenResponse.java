/*
 * Holds a token and its expiry as strings read from JSON; unknown fields are ignored.
 */
package ai.zennenor.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SessionTokenResponse(
    String token,
    String expiresAt) {}
