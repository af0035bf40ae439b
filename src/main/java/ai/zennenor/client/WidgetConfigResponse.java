/*
 * Holds widget settings read from JSON; the agent id and public key are strings, and theme,
 * welcome and quick actions stay as raw maps.
 */
package ai.zennenor.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record WidgetConfigResponse(
    String agentId,
    String publicKey,
    Map<String, Object> theme,
    Map<String, Object> welcome,
    List<Map<String, Object>> quickActions) {}
