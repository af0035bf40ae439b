/*
 * STAND-IN, not the real service. A small working replacement, on this machine, for the hosted
 * agent service that the client library talks to, so that the example and the tests can run. It
 * holds everything in memory; its "agent" echoes the message and names the attached files, and
 * its voice recogniser reads the audio bytes as UTF-8 text and "speaks" the reply's bytes.
 */
package ai.zennenor.stub;

import ai.zennenor.client.AgentExecutionResponse;
import ai.zennenor.client.ChatAttachmentResponse;
import ai.zennenor.client.FeedbackRequest;
import ai.zennenor.client.SessionResponse;
import ai.zennenor.client.SessionTokenResponse;
import ai.zennenor.client.StreamHandshakeResponse;
import ai.zennenor.client.WidgetConfigResponse;
import ai.zennenor.client.content.ContentPart;
import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.ConflictResponse;
import io.javalin.http.Context;
import io.javalin.http.NotFoundResponse;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.http.UploadedFile;
import io.javalin.websocket.WsMessageContext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the hosted agent service: REST, SSE and the voice WebSocket on one port. */
public final class StandInServer {
  private static final String AGENTS = "/api/v1/agents/";
  private static final String SESSION = AGENTS + "{agentId}/sessions/{sessionId}";
  private static final String STREAM = AGENTS + "{agentId}/execute/stream/{streamId}";
  private static final Duration SESSION_TTL = Duration.ofHours(1);
  private static final long DEFAULT_TOKEN_TTL_SECONDS = 3600;

  private final String apiKey;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, ChatAttachmentResponse> attachments = new ConcurrentHashMap<>();
  private final Map<String, Turn> streams = new ConcurrentHashMap<>();
  private final Set<String> cancelledStreams = ConcurrentHashMap.newKeySet();
  private final Map<String, Token> tokens = new ConcurrentHashMap<>();
  private final Map<String, Voice> voices = new ConcurrentHashMap<>();
  private Javalin app;

  /** A stand-in that accepts {@code apiKey} as its only API key. */
  public StandInServer(String apiKey) {
    this.apiKey = Objects.requireNonNull(apiKey, "apiKey");
  }

  /** Starts on localhost, port {@code ZENNENOR_STUB_PORT} (8080), key {@code ZENNENOR_API_KEY}. */
  public static void main(String[] args) throws InterruptedException {
    String key = System.getenv("ZENNENOR_API_KEY");
    if (key == null || key.isBlank()) {
      System.err.println("Set ZENNENOR_API_KEY to the API key the stand-in should accept.");
      System.exit(2);
    }
    int port = new StandInServer(key).start(Integer.parseInt(
        System.getenv().getOrDefault("ZENNENOR_STUB_PORT", "8080")));
    System.out.println("Stand-in agent service on http://localhost:" + port);
    Thread.currentThread().join();
  }

  /** Starts on 127.0.0.1 and returns the port; port 0 takes a free one. */
  public int start(int port) {
    app = Javalin.create(config -> config.showJavalinBanner = false);
    app.before(AGENTS + "*", ctx -> {
      if (!("Bearer " + apiKey).equals(ctx.header("Authorization"))) {
        throw new UnauthorizedResponse("missing or wrong API key");
      }
    });
    app.post(AGENTS + "chat/attachments", this::upload);
    app.post(AGENTS + "{agentId}/sessions", ctx -> ctx.json(data(
        newSession(ctx.pathParam("agentId"), ctx.headerAsClass("X-Workspace-ID", Long.class).getOrDefault(0L))
            .view())));
    app.get(AGENTS + "{agentId}/sessions", ctx -> ctx.json(data(sessions.values().stream()
        .filter(s -> s.agentId.equals(ctx.pathParam("agentId"))).map(Session::view).toList())));
    app.get(SESSION, ctx -> ctx.json(data(session(ctx).view())));
    app.get(SESSION + "/events", ctx -> ctx.json(data(session(ctx).events)));
    app.put(SESSION + "/close", ctx -> {
      Session s = session(ctx);
      s.status = "closed";
      s.events.add(event("close"));
      ctx.status(204);
    });
    app.delete(SESSION, ctx -> {
      sessions.remove(session(ctx).id);
      ctx.status(204);
    });
    app.post(SESSION + "/feedback", this::feedback);
    app.post(AGENTS + "{agentId}/execute", ctx -> ctx.json(data(turn(ctx).run(null))));
    app.post(AGENTS + "{agentId}/execute/stream", ctx -> {
      Turn turn = turn(ctx);
      String streamId = UUID.randomUUID().toString();
      streams.put(streamId, turn);
      ctx.json(data(new StreamHandshakeResponse(streamId, turn.session.id)));
    });
    app.get(STREAM, this::stream);
    app.post(STREAM + "/cancel", ctx -> {
      String streamId = ctx.pathParam("streamId");
      cancelledStreams.add(streamId);
      stream(ctx, streamId).session.events.add(event("cancel", "streamId", streamId));
      ctx.status(204);
    });
    app.post(AGENTS + "{agentId}/session-tokens", this::mintToken);
    app.get("/api/v1/widgets/{agentId}/config", ctx -> ctx.json(data(widget(ctx.pathParam("agentId")))));
    app.wsBeforeUpgrade("/ws/voice/{agentId}", ctx -> {
      Token token = ctx.queryParam("token") == null ? null : tokens.get(ctx.queryParam("token"));
      if (token == null || !token.agentId.equals(ctx.pathParam("agentId"))
          || token.expiresAt.isBefore(Instant.now())) {
        throw new UnauthorizedResponse("missing, unknown or expired session token");
      }
    });
    app.ws("/ws/voice/{agentId}", ws -> {
      ws.onMessage(this::voiceFrame);
      ws.onClose(ctx -> voices.remove(ctx.sessionId()));
    });
    app.start("127.0.0.1", port);
    return app.port();
  }

  /** Stops the server. */
  public void stop() {
    app.stop();
  }

  private void upload(Context ctx) throws Exception {
    UploadedFile file = ctx.uploadedFile("file");
    if (file == null) {
      throw new BadRequestResponse("multipart part 'file' is required");
    }
    byte[] content = file.content().readAllBytes();
    ChatAttachmentResponse stored = new ChatAttachmentResponse(
        UUID.randomUUID().toString(), file.filename(), file.contentType(), content.length);
    attachments.put(stored.id(), stored);
    ctx.json(data(stored));
  }

  private void feedback(Context ctx) {
    Session s = session(ctx);
    Map<?, ?> body = body(ctx);
    String type = String.valueOf(body.get("type"));
    if (Arrays.stream(FeedbackRequest.FeedbackType.values()).noneMatch(t -> t.name().equals(type))) {
      throw new BadRequestResponse("unknown feedback type: " + type);
    }
    s.events.add(event("feedback", "feedbackType", type, "comment", body.get("comment")));
    ctx.status(204);
  }

  private void stream(Context ctx) {
    String streamId = ctx.pathParam("streamId");
    Turn turn = stream(ctx, streamId);
    StringBuilder out = new StringBuilder();
    if (cancelledStreams.contains(streamId)) {
      frame(ctx, out, "error", Map.of("message", "stream " + streamId + " was cancelled"));
    } else {
      AgentExecutionResponse response = turn.run(streamId);
      for (String word : words(response.response())) {
        frame(ctx, out, "delta", Map.of("delta", word));
      }
      response.responseParts().stream().filter(ContentPart.FilePart.class::isInstance)
          .forEach(part -> frame(ctx, out, "media_part", Map.of("mediaPart", part)));
      frame(ctx, out, "completed", response);
    }
    ctx.contentType("text/event-stream").result(out.toString());
  }

  private void mintToken(Context ctx) {
    Map<?, ?> body = body(ctx);
    if (!(body.get("endUserId") instanceof String endUserId) || endUserId.isBlank()) {
      throw new BadRequestResponse("endUserId is required");
    }
    long ttl = body.get("ttlSeconds") instanceof Number n ? n.longValue() : DEFAULT_TOKEN_TTL_SECONDS;
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String token = "st_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    Instant expiresAt = Instant.now().plusSeconds(ttl);
    tokens.put(token, new Token(ctx.pathParam("agentId"), expiresAt));
    ctx.json(data(new SessionTokenResponse(token, expiresAt.toString())));
  }

  private static WidgetConfigResponse widget(String agentId) {
    return new WidgetConfigResponse(agentId, "pk_" + agentId,
        Map.of("title", agentId, "primaryColor", "#2f6fed"),
        Map.of("message", "Hi, this is " + agentId + ". Ask me anything."),
        List.of(Map.of("label", "Say hello", "message", "Hello " + agentId)));
  }

  private void voiceFrame(WsMessageContext ctx) {
    String agentId = ctx.pathParam("agentId");
    Voice voice = voices.computeIfAbsent(ctx.sessionId(), k -> new Voice());
    try {
      Map<?, ?> frame = ctx.messageAsClass(Map.class);
      switch (String.valueOf(frame.get("type"))) {
        case "set_session" -> {
          Object id = frame.get("sessionId");
          voice.session = id == null
              ? newSession(agentId, ctx.queryParamAsClass("workspaceId", Long.class).getOrDefault(0L))
              : findSession(agentId, String.valueOf(id));
        }
        case "audio_chunk" -> voice.audio.writeBytes(Base64.getDecoder().decode(String.valueOf(frame.get("data"))));
        case "end_of_speech" -> endOfSpeech(ctx, agentId, voice);
        case "cancel" -> voice.audio.reset();
        default -> ctx.send(Map.of("type", "error", "message", "unknown frame type: " + frame.get("type")));
      }
    } catch (Exception e) {
      ctx.send(Map.of("type", "error", "message", "bad frame: " + e.getMessage()));
    }
  }

  private void endOfSpeech(WsMessageContext ctx, String agentId, Voice voice) {
    if (voice.audio.size() == 0) {
      ctx.send(Map.of("type", "soft_error", "message", "no speech heard"));
      return;
    }
    if (voice.session == null) {
      throw new IllegalStateException("set_session must come first");
    }
    String transcript = voice.audio.toString(StandardCharsets.UTF_8);
    voice.audio.reset();
    ctx.send(Map.of("type", "transcript_started"));
    ctx.send(Map.of("type", "transcript", "text", transcript));
    String reply = reply(transcript, List.of());
    for (String word : words(reply)) {
      ctx.send(Map.of("type", "delta", "text", word));
    }
    ctx.send(Map.of("type", "audio_chunk",
        "data", Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8))));
    voice.session.events.add(event("voice_turn", "transcript", transcript, "response", reply));
    ctx.send(Map.of("type", "completed", "sessionId", voice.session.id, "transcript", transcript,
        "response", reply));
  }

  /** The stand-in's agent: an echo that names the attached files. */
  private static String reply(String message, List<ChatAttachmentResponse> files) {
    String reply = "You said: " + message.strip();
    if (!files.isEmpty()) {
      reply += " (attached: " + String.join(", ", files.stream()
          .map(f -> f.filename() + ", " + f.sizeBytes() + " bytes").toList()) + ")";
    }
    return reply;
  }

  /** The reply cut before each run of spaces, so the pieces joined give it back whole. */
  private static String[] words(String text) {
    return text.split("(?=\\s)");
  }

  private Turn turn(Context ctx) {
    Map<?, ?> body = body(ctx);
    if (!(body.get("message") instanceof String message) || message.isBlank()) {
      throw new BadRequestResponse("message is required");
    }
    Session session = findSession(ctx.pathParam("agentId"), String.valueOf(body.get("sessionId")));
    if (!"active".equals(session.status)) {
      throw new ConflictResponse("session " + session.id + " is " + session.status);
    }
    List<ChatAttachmentResponse> files = new ArrayList<>();
    if (body.get("attachmentIds") instanceof List<?> ids) {
      for (Object id : ids) {
        ChatAttachmentResponse file = attachments.get(String.valueOf(id));
        if (file == null) {
          throw new NotFoundResponse("unknown attachment " + id);
        }
        files.add(file);
      }
    }
    return new Turn(ctx.pathParam("agentId"), session, message, files);
  }

  private Session newSession(String agentId, long workspaceId) {
    Instant now = Instant.now();
    Session s = new Session(UUID.randomUUID().toString(), agentId, workspaceId, now.toString(),
        now.plus(SESSION_TTL).toString());
    sessions.put(s.id, s);
    return s;
  }

  private Session session(Context ctx) {
    return findSession(ctx.pathParam("agentId"), ctx.pathParam("sessionId"));
  }

  private Session findSession(String agentId, String sessionId) {
    Session s = sessions.get(sessionId);
    if (s == null || !s.agentId.equals(agentId)) {
      throw new NotFoundResponse("unknown session " + sessionId);
    }
    return s;
  }

  private Turn stream(Context ctx, String streamId) {
    Turn turn = streams.get(streamId);
    if (turn == null || !turn.agentId.equals(ctx.pathParam("agentId"))) {
      throw new NotFoundResponse("unknown stream " + streamId);
    }
    return turn;
  }

  private static void frame(Context ctx, StringBuilder out, String event, Object payload) {
    out.append("event: ").append(event).append('\n')
        .append("data: ").append(ctx.jsonMapper().toJsonString(payload, Object.class)).append("\n\n");
  }

  private static Map<?, ?> body(Context ctx) {
    try {
      return Objects.requireNonNull(ctx.bodyAsClass(Map.class));
    } catch (RuntimeException e) {
      throw new BadRequestResponse("the body must be a JSON object");
    }
  }

  private static Map<String, Object> data(Object value) {
    return Map.of("data", value);
  }

  /** A session event: its type, then key/value pairs (a null value is kept). */
  private static Map<String, Object> event(String type, Object... keyValues) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("type", type);
    event.put("at", Instant.now().toString());
    for (int i = 0; i < keyValues.length; i += 2) {
      event.put((String) keyValues[i], keyValues[i + 1]);
    }
    return event;
  }

  private static final class Session {
    final String id;
    final String agentId;
    final long workspaceId;
    final String createdAt;
    final String expiresAt;
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    volatile String status = "active";

    Session(String id, String agentId, long workspaceId, String createdAt, String expiresAt) {
      this.id = id;
      this.agentId = agentId;
      this.workspaceId = workspaceId;
      this.createdAt = createdAt;
      this.expiresAt = expiresAt;
    }

    SessionResponse view() {
      return new SessionResponse(id, id, agentId, workspaceId, status, createdAt, expiresAt);
    }
  }

  /** One user turn: computes the agent's answer and records both on the session. */
  private record Turn(String agentId, Session session, String message, List<ChatAttachmentResponse> files) {
    AgentExecutionResponse run(String runId) {
      String reply = reply(message, files);
      List<ContentPart> parts = new ArrayList<>();
      parts.add(new ContentPart.TextPart(reply));
      for (ChatAttachmentResponse f : files) {
        parts.add(new ContentPart.FilePart(f.mimeType(), new ContentPart.FileRef(f.id(), null),
            f.filename(), f.sizeBytes(), null, null));
      }
      AgentExecutionResponse response = new AgentExecutionResponse(agentId, UUID.randomUUID().toString(),
          reply, true, null, session.id, Instant.now().toString(), null,
          parts, message, false, false, runId, List.of());
      session.events.add(event("user_message", "text", message,
          "attachmentIds", files.stream().map(ChatAttachmentResponse::id).toList()));
      session.events.add(event("agent_reply", "text", reply, "executionId", response.executionId()));
      return response;
    }
  }

  private record Token(String agentId, Instant expiresAt) {}

  private static final class Voice {
    volatile Session session;
    final ByteArrayOutputStream audio = new ByteArrayOutputStream();
  }
}
