/*
 * Answer to a stream start; consumeStream then opens the stream id it carries.
 */
package ai.zennenor.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record StreamHandshakeResponse(
    String streamId,
    String sessionId) {}
