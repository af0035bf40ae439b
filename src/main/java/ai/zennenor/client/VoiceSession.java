package ai.zennenor.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Realtime voice WebSocket session.
 *
 * <p>The default transport uses {@code java.net.http.WebSocket}. Tests can
 * pass a custom {@link Transport} so the SDK can be exercised without a
 * real socket. Outbound frames are {@code audio_chunk} / {@code end_of_speech} /
 * {@code cancel}; inbound events include {@code transcript} / {@code delta} /
 * {@code audio_chunk} / {@code completed} / {@code error}.</p>
 */
public final class VoiceSession {
  /** Lifecycle hooks fired by the voice transport. */
  public interface Listener {
    default void onOpen() {}
    default void onTranscriptStarted() {}
    default void onTranscript(String text) {}
    default void onDelta(String text) {}
    default void onAudioChunk(String base64) {}
    default void onCompleted(Map<String, Object> payload) {}
    default void onError(String message) {}
    default void onClose() {}
  }

  /** Transport abstraction so tests can inject a fake. */
  public interface Transport {
    void connect(String url, Events events);
    void send(String message);
    void close();

    interface Events {
      void onOpen();
      void onText(String message);
      void onClose();
      void onError(String message);
    }
  }

  private final String baseUrl;
  private final String agentId;
  private final String token;
  private final long workspaceId;
  private final String sessionId;
  private final Listener listener;
  private final Transport transport;
  private final ObjectMapper mapper;
  private final Map<String, Consumer<Map<String, Object>>> eventHandlers;

  private VoiceSession(Builder builder) {
    this.baseUrl = stripTrailingSlash(Objects.requireNonNull(builder.baseUrl, "baseUrl"));
    this.agentId = Objects.requireNonNull(builder.agentId, "agentId");
    this.token = Objects.requireNonNull(builder.token, "token");
    // workspaceId defaults to 0 and sessionId may stay null. A null sessionId sends set_session
    // with no sessionId key.
    this.workspaceId = builder.workspaceId;
    this.sessionId = builder.sessionId;
    // A no-op listener replaces null, so no listener callback needs a null check.
    this.listener = builder.listener == null ? new Listener() {} : builder.listener;
    this.transport = builder.transport == null ? new JdkWebSocketTransport() : builder.transport;
    this.mapper = new ObjectMapper();
    this.eventHandlers = buildEventHandlers(this.listener);
  }

  /** Returns a new builder for a voice session. */
  public static Builder builder() {
    return new Builder();
  }

  /** Opens the voice transport and immediately follows up with a set_session frame. */
  public void open() {
    // set_session goes out before listener.onOpen, so it is always the first frame, ahead of
    // anything the listener sends.
    transport.connect(url(), new Transport.Events() {
      @Override public void onOpen() {
        send(ClientProtocol.VOICE_SET_SESSION, mapOf(ClientProtocol.FIELD_SESSION_ID, sessionId));
        listener.onOpen();
      }
      @Override public void onText(String message) {
        dispatch(message);
      }
      @Override public void onClose() {
        listener.onClose();
      }
      @Override public void onError(String message) {
        listener.onError(message);
      }
    });
  }

  /** Sends a base-64 audio chunk. */
  public void sendAudioChunk(String base64) {
    send(ClientProtocol.VOICE_AUDIO_CHUNK, mapOf(ClientProtocol.FIELD_DATA, base64));
  }

  /** Signals the end of the user's turn. */
  public void endOfSpeech() {
    send(ClientProtocol.VOICE_END_OF_SPEECH, Map.of());
  }

  /** Cancels the active turn. */
  public void cancel() {
    send(ClientProtocol.VOICE_CANCEL, Map.of());
  }

  /** Closes the underlying transport. */
  public void close() {
    transport.close();
  }

  private String url() {
    String ws = baseUrl.replaceFirst("^http", "ws");
    return ws + ClientProtocol.voicePath(agentId) + "?" + ClientProtocol.VOICE_QUERY_TOKEN + "="
        + ZennenorClient.urlEncode(token) + "&" + ClientProtocol.VOICE_QUERY_WORKSPACE_ID + "=" + workspaceId;
  }

  /**
   * "type" is inserted first and stays first in the JSON. A "type" key in payload would overwrite
   * its value.
   */
  private void send(String type, Map<String, Object> payload) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put(ClientProtocol.FIELD_TYPE, type);
    payload.forEach(body::put);
    transport.send(serialize(body));
  }

  private void dispatch(String raw) {
    Map<String, Object> event;
    try {
      event = mapper.readValue(raw, Map.class);
    } catch (Exception malformed) {
      // Surface a listener.onError instead of silently swallowing the payload.
      listener.onError("malformed voice frame: " + malformed.getMessage());
      return;
    }
    // A missing type becomes the string "null". That and any other unknown type are ignored.
    Consumer<Map<String, Object>> handler = eventHandlers.get(String.valueOf(event.get(ClientProtocol.FIELD_TYPE)));
    if (handler != null) {
      handler.accept(event);
    }
  }

  private Map<String, Consumer<Map<String, Object>>> buildEventHandlers(Listener l) {
    Map<String, Consumer<Map<String, Object>>> handlers = new LinkedHashMap<>();
    handlers.put(ClientProtocol.VOICE_EVT_TRANSCRIPT_STARTED, e -> l.onTranscriptStarted());
    handlers.put(ClientProtocol.VOICE_EVT_TRANSCRIPT, e -> l.onTranscript(text(e, ClientProtocol.FIELD_TEXT)));
    handlers.put(ClientProtocol.VOICE_EVT_DELTA, e -> l.onDelta(text(e, ClientProtocol.FIELD_TEXT)));
    handlers.put(ClientProtocol.VOICE_EVT_AUDIO_CHUNK, e -> l.onAudioChunk(text(e, ClientProtocol.FIELD_DATA)));
    handlers.put(ClientProtocol.VOICE_EVT_COMPLETED, l::onCompleted);
    handlers.put(ClientProtocol.VOICE_EVT_ERROR, e -> l.onError(text(e, ClientProtocol.FIELD_ERROR_MESSAGE)));
    // Both error kinds and transport errors share onError, so the listener cannot tell them apart.
    handlers.put(ClientProtocol.VOICE_EVT_SOFT_ERROR, e -> l.onError(text(e, ClientProtocol.FIELD_ERROR_MESSAGE)));
    return handlers;
  }

  private String serialize(Map<String, Object> body) {
    try {
      return mapper.writeValueAsString(body);
    } catch (Exception cause) {
      throw new ZennenorClientException("Failed to serialize voice frame", cause);
    }
  }

  /**
   * A missing or null value yields "". Non-strings are converted with String.valueOf.
   */
  private static String text(Map<String, Object> event, String key) {
    return Optional.ofNullable(event.get(key)).map(String::valueOf).orElse("");
  }

  /**
   * A null value leaves the map empty, so the key is omitted instead of being sent as null.
   */
  private static Map<String, Object> mapOf(String key, Object value) {
    Map<String, Object> map = new LinkedHashMap<>();
    if (value != null) {
      map.put(key, value);
    }
    return map;
  }

  private static String stripTrailingSlash(String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  /** JDK-backed WebSocket transport. */
  private static final class JdkWebSocketTransport implements Transport {
    private final HttpClient http = HttpClient.newHttpClient();
    private final StringBuilder buffer = new StringBuilder();
    // Serialize outbound sends through a single in-flight chain. The
    // java.net.http.WebSocket API rejects overlapping sendText calls with an
    // IllegalStateException, so sends are queued rather than blocking the caller.
    private final AtomicReference<CompletableFuture<WebSocket>> sendChain =
        new AtomicReference<>(CompletableFuture.completedFuture(null));
    private volatile WebSocket socket;

    @Override
    public void connect(String url, Events events) {
      WebSocket.Listener wsListener = new WebSocket.Listener() {
        @Override public CompletionStage<?> onText(
            WebSocket ws,
            CharSequence data,
            boolean last) {
          // Fragments are collected until last is true, so the listener only ever sees whole
          // messages.
          buffer.append(data);
          if (last) {
            String message = buffer.toString();
            buffer.setLength(0);
            events.onText(message);
          }
          // The JDK socket delivers nothing more until more messages are requested. Without this
          // the session stops after the first fragment.
          ws.request(1);
          return null;
        }

        @Override public CompletionStage<?> onClose(
            WebSocket ws,
            int statusCode,
            String reason) {
          events.onClose();
          return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
          events.onError(error.getMessage());
        }
      };
      // This blocks until the handshake finishes, and a failed handshake throws from join. socket
      // is assigned before events.onOpen so that the set_session send is not dropped.
      this.socket = http.newWebSocketBuilder()
          .buildAsync(URI.create(url), wsListener)
          .join();
      events.onOpen();
    }

    @Override
    public synchronized void send(String message) {
      WebSocket ws = this.socket;
      // Sends before connect finishes are silently discarded.
      if (ws == null) {
        return;
      }
      // Each send waits for the previous one. exceptionally lets later sends go ahead after a
      // failure. Send results are never awaited, so failures are not reported. send is
      // synchronized because the update function attaches the send, so it must run only once.
      sendChain.updateAndGet(prev -> prev
          .exceptionally(error -> ws)
          .thenCompose(ignored -> ws.sendText(message, true)));
    }

    @Override
    public void close() {
      if (socket != null) {
        // This only sends the close frame. onClose fires later, when the server replies.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "client closed");
      }
    }
  }

  /** Builder for {@link VoiceSession}. */
  public static final class Builder {
    private String baseUrl;
    private String agentId;
    private String token;
    private long workspaceId;
    private String sessionId;
    private Listener listener;
    private Transport transport;

    public Builder baseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
      return this;
    }

    public Builder agentId(String agentId) {
      this.agentId = agentId;
      return this;
    }

    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public Builder workspaceId(long workspaceId) {
      this.workspaceId = workspaceId;
      return this;
    }

    public Builder sessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    public Builder listener(Listener listener) {
      this.listener = listener;
      return this;
    }

    public Builder transport(Transport transport) {
      this.transport = transport;
      return this;
    }

    public VoiceSession build() {
      return new VoiceSession(this);
    }
  }
}
