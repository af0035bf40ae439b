package ai.zennenor.client;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Agent-scoped client: session lifecycle, convenience messaging and Session Token minting.
 *
 * <p>Synchronous calls block until the transport completes and honor the client's default timeout.
 * Callers can wrap calls with {@code CompletableFuture.supplyAsync(..., executor)} for concurrency.
 */
public final class AgentClient {

  private final ZennenorClient parent;
  private final String agentId;

  AgentClient(ZennenorClient parent, String agentId) {
    this.parent = parent;
    this.agentId = agentId;
  }

  /** The agent identifier this client is scoped to. */
  public String id() {
    return agentId;
  }

  // ---------- Sessions ----------

  /** Start a fresh conversation session and return a handle bound to it. */
  public SessionClient startSession() {
    SessionResponse created = parent.postJson(path(ClientProtocol.SEG_SESSIONS), Map.of(), SessionResponse.class);
    // The creation response is kept with the handle; attached sessions carry Optional.empty()
    // instead.
    return new SessionClient(parent, agentId, created.sessionId(), Optional.of(created));
  }

  /** Gets a session handle for an existing session ID without creating a new one. */
  public SessionClient attachSession(String sessionId) {
    // No request is made here, so an unknown session ID only surfaces on the first call that uses
    // it.
    return new SessionClient(parent, agentId, sessionId, Optional.empty());
  }

  /** Lists the agent's sessions. */
  public List<SessionResponse> listSessions() {
    SessionResponse[] rows = parent.getJson(path(ClientProtocol.SEG_SESSIONS), SessionResponse[].class);
    // Returns an unmodifiable list; List.of rejects null elements.
    return List.of(rows);
  }

  // ---------- Convenience messaging ----------

  /**
   * Run a single message in an implicitly-created session (convenience over
   * {@link #startSession()} + {@link SessionClient#send(String)}). A multi-turn conversation
   * should reuse one {@link SessionClient} with {@link #startSession()} instead.
   */
  public AgentExecutionResponse ask(String message) {
    // Each call creates a new session, so no context carries over between calls.
    return startSession().send(message);
  }

  /** One-shot execute in a known session. */
  public AgentExecutionResponse ask(String message, String sessionId) {
    // Map.of rejects nulls, so a null message or sessionId throws NullPointerException before any
    // request is sent.
    return parent.postJson(
        path(ClientProtocol.SEG_EXECUTE),
        Map.of(ClientProtocol.FIELD_MESSAGE, message, ClientProtocol.FIELD_SESSION_ID, sessionId),
        AgentExecutionResponse.class);
  }

  // ---------- Session Token ----------

  /** Mint a Session Token for an end user. */
  public SessionTokenResponse mintSessionToken(String endUserId) {
    return parent.postJson(
        path(ClientProtocol.SEG_SESSION_TOKENS), Map.of(ClientProtocol.FIELD_END_USER_ID, endUserId), SessionTokenResponse.class);
  }

  /** Mint a Session Token with an explicit TTL. */
  public SessionTokenResponse mintSessionToken(String endUserId, Duration ttl) {
    // getSeconds() drops the fractional part: a 1500 ms TTL is sent as 1.
    return parent.postJson(
        path(ClientProtocol.SEG_SESSION_TOKENS),
        Map.of(ClientProtocol.FIELD_END_USER_ID, endUserId, ClientProtocol.FIELD_TTL_SECONDS, ttl.getSeconds()),
        SessionTokenResponse.class);
  }

  private String path(String suffix) {
    return ClientProtocol.agentPath(agentId, suffix);
  }
}
