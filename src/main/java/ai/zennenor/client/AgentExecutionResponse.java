package ai.zennenor.client;

import ai.zennenor.client.content.ContentPart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/** Full (non-streaming) response from a send/execute call. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AgentExecutionResponse(
    String agentId,
    String executionId,
    String response,
    boolean successful,
    String errorMessage,
    String sessionId,
    String timestamp,
    Map<String, Object> metrics,
    List<ContentPart> responseParts,
    String sanitizedUserMessage,
    boolean outputRedacted,
    boolean paused,
    String runId,
    List<String> pendingToolCalls) {}
