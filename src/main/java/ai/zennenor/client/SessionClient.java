/*
 * Wraps one agent session around the parent client's HTTP helpers and sends each turn either as a
 * blocking execute call or as a stream. A streaming turn first posts the execute body to get a
 * stream id, then opens a server-sent event stream. The stream is split into frames at blank
 * lines, and each frame's event and data fields are parsed. The data goes to a handler chosen by
 * event name. Handlers feed the caller's callbacks and record the final response or an error in
 * two references, which the read loop checks after each frame.
 */
package ai.zennenor.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Agent-bound client for a single conversation session.
 *
 * <p>When streaming, a {@code delta} event carries one text token and
 * {@code completed} carries the full {@link AgentExecutionResponse}.</p>
 */
public final class SessionClient {
  /**
   * Performs every HTTP call, supplies the JSON mapper used by the stream handlers and opens the
   * event stream.
   */
  private final ZennenorClient parent;
  private final String agentId;
  private final String sessionId;
  /**
   * Returned as is by descriptor(); nothing here updates it, while details() fetches current data
   * from the server.
   */
  private final Optional<SessionResponse> initial;

  SessionClient(ZennenorClient parent, String agentId, String sessionId, Optional<SessionResponse> initial) {
    this.parent = parent;
    this.agentId = agentId;
    this.sessionId = sessionId;
    this.initial = initial;
  }

  /** The session id. */
  public String id() {
    return sessionId;
  }

  /** Descriptor supplied when this client was created, if any. */
  public Optional<SessionResponse> descriptor() {
    return initial;
  }

  /** Fetches the latest session detail. */
  public SessionResponse details() {
    return parent.getJson(sessionPath(), SessionResponse.class);
  }

  /** Fetches the full replay event list (raw shape). */
  public List<Map<String, Object>> events() {
    // The JSON array is read as raw maps, so each entry keeps whatever shape the server sends.
    return List.of(parent.getJson(sessionPath() + ClientProtocol.SEG_EVENTS, Map[].class));
  }

  /** Runs a blocking turn and returns the execution response. */
  public AgentExecutionResponse send(String message) {
    // Passes an empty attachment list, which buildExecuteBody leaves out of the request body.
    return send(message, List.of());
  }

  /** Runs a blocking turn with attachments. */
  public AgentExecutionResponse send(String message, List<String> attachmentIds) {
    return parent.postJson(executePath(), buildExecuteBody(message, attachmentIds), AgentExecutionResponse.class);
  }

  /** Starts a streaming turn and invokes callbacks for each event. */
  public AgentExecutionResponse sendStream(String message, StreamCallbacks callbacks) {
    return sendStream(message, List.of(), callbacks);
  }

  /** Starts a streaming turn with attachments. */
  public AgentExecutionResponse sendStream(String message, List<String> attachmentIds,
      StreamCallbacks callbacks) {
    // Makes two calls: the handshake POST returns the stream id, and only then is the stream
    // opened and read to its end on the calling thread.
    StreamHandshakeResponse handshake = parent.postJson(executePath() + ClientProtocol.SEG_STREAM,
        buildExecuteBody(message, attachmentIds), StreamHandshakeResponse.class);
    return consumeStream(handshake.streamId(), callbacks);
  }

  /** Marks the session closed. */
  public void close() {
    parent.putEmpty(sessionPath() + ClientProtocol.SEG_CLOSE);
  }

  /** Deletes the session. */
  public void deleteSession() {
    parent.deletePath(sessionPath());
  }

  /** Submits feedback for the session. */
  public void feedback(FeedbackRequest request) {
    parent.postJson(sessionPath() + ClientProtocol.SEG_FEEDBACK, request, Void.class);
  }

  /** Requests cancellation of a stream id. */
  public void cancelStream(String streamId) {
    // The stream id is URL-encoded before it goes into the path, and an empty map is posted as the
    // body.
    parent.postJson(executePath() + ClientProtocol.SEG_STREAM + "/" + ZennenorClient.urlEncode(streamId)
        + ClientProtocol.SEG_CANCEL, Map.of(), Void.class);
  }

  private Map<String, Object> buildExecuteBody(String message, List<String> attachmentIds) {
    Map<String, Object> body = new HashMap<>();
    body.put(ClientProtocol.FIELD_MESSAGE, message);
    body.put(ClientProtocol.FIELD_SESSION_ID, sessionId);
    // A null or empty list leaves the field out of the body instead of sending null or an empty
    // array.
    if (attachmentIds != null && !attachmentIds.isEmpty()) {
      body.put(ClientProtocol.FIELD_ATTACHMENT_IDS, attachmentIds);
    }
    return body;
  }

  private String sessionPath() {
    return ClientProtocol.agentPath(agentId, ClientProtocol.SEG_SESSIONS) + "/" + ZennenorClient.urlEncode(sessionId);
  }

  private String executePath() {
    return ClientProtocol.agentPath(agentId, ClientProtocol.SEG_EXECUTE);
  }

  /**
   * Blocks until one of these happens: a completed or paused event, an error event, a handler
   * failure, or the end of the stream. It then returns the terminal response or throws.
   */
  private AgentExecutionResponse consumeStream(String streamId, StreamCallbacks callbacks) {
    String path = executePath() + ClientProtocol.SEG_STREAM + "/" + ZennenorClient.urlEncode(streamId);
    HttpResponse<InputStream> response = parent.openSseStream(path);
    // Set by the handlers inside dispatchEvent and read by the loop; the first frame that sets
    // either reference stops reading.
    AtomicReference<AgentExecutionResponse> completed = new AtomicReference<>();
    AtomicReference<ZennenorClientException> error = new AtomicReference<>();

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(),
        StandardCharsets.UTF_8))) {
      StringBuilder buf = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // A blank line ends a frame. The buffer is cleared before the stop check so the next frame
        // starts empty.
        if (line.isEmpty()) {
          dispatchEvent(buf.toString(), callbacks, completed, error);
          buf.setLength(0);
          if (completed.get() != null || error.get() != null) {
            break;
          }
          continue;
        }
        buf.append(line).append('\n');
      }
      // A last frame with no blank line after it is still dispatched, so a completed event at the
      // very end of the stream still counts.
      if (completed.get() == null && error.get() == null && buf.length() > 0) {
        dispatchEvent(buf.toString(), callbacks, completed, error);
      }
    } catch (Exception ex) {
      // Only read failures arrive here, because handler failures are caught in dispatchEvent and
      // stored in error.
      throw new ZennenorClientException("Stream read failed: " + ex.getMessage(), ex);
    }

    if (error.get() != null) {
      // Rethrows the stored exception after any onError callback has already run.
      throw error.get();
    }
    if (completed.get() == null) {
      // Reached when the stream closes without a completed or paused event, even if deltas were
      // already delivered.
      throw new ZennenorClientException("Stream ended before completion event");
    }
    return completed.get();
  }

  private static final String SSE_FIELD_EVENT = "event:";
  private static final String SSE_FIELD_DATA = "data:";
  private static final String SSE_DEFAULT_EVENT = "message";

  /**
   * Handler for one SSE event kind. Each handler owns the payload-to-callback
   * mapping and the {@code completed}/{@code error} signaling; handlers are
   * registered by event name in {@link #buildStreamHandlers()}.
   */
  @FunctionalInterface
  private interface StreamEventHandler {
    void handle(
        String payload,
        StreamCallbacks callbacks,
        AtomicReference<AgentExecutionResponse> completed,
        AtomicReference<ZennenorClientException> error) throws Exception;
  }

  /**
   * Built once per client; the lambdas use the parent's mapper only when an event arrives.
   */
  private final Map<String, StreamEventHandler> streamHandlers = buildStreamHandlers();

  private record SseFrame(String event, String data) {}

  private void dispatchEvent(
      String raw,
      StreamCallbacks callbacks,
      AtomicReference<AgentExecutionResponse> completed,
      AtomicReference<ZennenorClientException> error) {
    SseFrame frame = parseFrame(raw);
    // Frames with no data lines, such as frames holding only comment lines, are dropped before the
    // lookup.
    if (frame.data().isEmpty()) {
      return;
    }
    StreamEventHandler handler = streamHandlers.get(frame.event());
    // Unknown event names are ignored, as are frames without an event line, which are looked up
    // under the default name.
    if (handler == null) {
      return;
    }
    try {
      handler.handle(frame.data(), callbacks, completed, error);
    } catch (Exception ex) {
      // Catches bad JSON and exceptions thrown by the caller's own callbacks; either one stops the
      // stream and is thrown from sendStream.
      error.set(new ZennenorClientException("event parse failed: " + ex.getMessage(), ex));
    }
  }

  private SseFrame parseFrame(String raw) {
    String eventName = SSE_DEFAULT_EVENT;
    StringBuilder data = new StringBuilder();
    // Example: "event: delta\ndata: {\"delta\":\"Hi\"}" gives event delta and data {"delta":"Hi"}.
    // Lines that are neither field are skipped, and a later event line replaces an earlier one.
    for (String line : raw.split("\n")) {
      if (line.startsWith(SSE_FIELD_EVENT)) {
        eventName = line.substring(SSE_FIELD_EVENT.length()).trim();
      } else if (line.startsWith(SSE_FIELD_DATA)) {
        String fragment = line.substring(SSE_FIELD_DATA.length());
        // Removes only one leading space, so "data:  x" keeps " x".
        if (fragment.startsWith(" ")) {
          fragment = fragment.substring(1);
        }
        // Data lines are joined with no separator, so "data: {\"a\"" followed by "data: :1}" gives
        // {"a":1}.
        data.append(fragment);
      }
    }
    return new SseFrame(eventName, data.toString());
  }

  private Map<String, StreamEventHandler> buildStreamHandlers() {
    Map<String, StreamEventHandler> handlers = new HashMap<>();
    handlers.put(ClientProtocol.EVENT_DELTA, (p, cb, done, err) -> handleDelta(p, cb));
    handlers.put(ClientProtocol.EVENT_MEDIA_PART, (p, cb, done, err) -> handleMediaPart(p, cb));
    // Completed and paused both end the stream, and either response becomes the return value of
    // sendStream.
    handlers.put(ClientProtocol.EVENT_COMPLETED, (p, cb, done, err) -> handleTerminal(p, cb.onCompleted, done));
    handlers.put(ClientProtocol.EVENT_PAUSED, (p, cb, done, err) -> handleTerminal(p, cb.onPaused, done));
    handlers.put(ClientProtocol.EVENT_ERROR, (p, cb, done, err) -> {
      // The raw payload becomes the message without being parsed, so a malformed error payload
      // cannot fail at this point.
      err.set(new ZennenorClientException("stream error: " + p));
      if (cb.onError != null) {
        cb.onError.accept(err.get());
      }
    });
    return handlers;
  }

  private void handleTerminal(String payload, Consumer<AgentExecutionResponse> callback,
      AtomicReference<AgentExecutionResponse> completed) throws Exception {
    AgentExecutionResponse response = parent.mapper().readValue(payload, AgentExecutionResponse.class);
    if (callback != null) {
      callback.accept(response);
    }
    // Set after the callback runs, so a callback that throws leaves completed empty and the
    // failure is reported as an error.
    completed.set(response);
  }

  private void handleDelta(String payload, StreamCallbacks callbacks) throws Exception {
    // With no delta callback the payload is never parsed, so malformed delta frames are ignored.
    if (callbacks.onDelta == null) {
      return;
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> parsed = parent.mapper().readValue(payload, Map.class);
    Object delta = parsed.get(ClientProtocol.PAYLOAD_DELTA);
    // A missing delta field, or one that is not a string, is skipped without any error.
    if (delta instanceof String s) {
      callbacks.onDelta.accept(s);
    }
  }

  private void handleMediaPart(String payload, StreamCallbacks callbacks) throws Exception {
    if (callbacks.onMediaPart == null) {
      return;
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> parsed = parent.mapper().readValue(payload, Map.class);
    Object mediaPart = parsed.get(ClientProtocol.PAYLOAD_MEDIA_PART);
    // Only an object value is passed on; a missing value or any other type is skipped.
    if (mediaPart instanceof Map<?, ?> m) {
      @SuppressWarnings("unchecked")
      Map<String, Object> typed = (Map<String, Object>) m;
      callbacks.onMediaPart.accept(typed);
    }
  }

  /** Callback set for {@link #sendStream(String, List, StreamCallbacks)}. */
  public static final class StreamCallbacks {
    /**
     * Package-private so the handlers can read them directly; a null field means no callback, and
     * each handler checks for null before calling it.
     */
    Consumer<String> onDelta;
    Consumer<Map<String, Object>> onMediaPart;
    Consumer<AgentExecutionResponse> onCompleted;
    Consumer<AgentExecutionResponse> onPaused;
    Consumer<ZennenorClientException> onError;

    /**
     * Each setter replaces any earlier handler and returns this so calls can be chained.
     */
    public StreamCallbacks onDelta(Consumer<String> handler) {
      this.onDelta = handler;
      return this;
    }

    public StreamCallbacks onMediaPart(Consumer<Map<String, Object>> handler) {
      this.onMediaPart = handler;
      return this;
    }

    public StreamCallbacks onCompleted(Consumer<AgentExecutionResponse> handler) {
      this.onCompleted = handler;
      return this;
    }

    public StreamCallbacks onPaused(Consumer<AgentExecutionResponse> handler) {
      this.onPaused = handler;
      return this;
    }

    public StreamCallbacks onError(Consumer<ZennenorClientException> handler) {
      this.onError = handler;
      return this;
    }

    public static StreamCallbacks create() {
      return new StreamCallbacks();
    }
  }
}
