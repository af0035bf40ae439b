/*
 * Checks how VoiceSession builds its URL and handles frames without a network, by injecting a
 * FakeTransport. The fake records outgoing messages and keeps the Events it was given, so the test
 * can push server frames in through them. connect fires onOpen at once, so open() runs the whole
 * handshake synchronously inside the call.
 */
package ai.zennenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** VoiceSession's frames through a fake transport. */
class VoiceSessionTest {
  /** Records what the session sends; the test plays the server through {@link #events}. */
  private static final class FakeTransport implements VoiceSession.Transport {
    /**
     * Test listeners may also append here, so the list shows the order of sends relative to their
     * callbacks.
     */
    final List<String> sent = new ArrayList<>();
    String url;
    Events events;

    @Override public void connect(String url, Events events) {
      this.url = url;
      this.events = events;
      events.onOpen();
    }

    @Override public void send(String message) {
      sent.add(message);
    }

    @Override public void close() {
      events.onClose();
    }
  }

  private static VoiceSession.Builder builder(FakeTransport transport, VoiceSession.Listener listener) {
    return VoiceSession.builder().baseUrl("https://voice.example/").agentId("front desk").token("t/1")
        .workspaceId(9).transport(transport).listener(listener);
  }

  @Test
  void setSessionIsSentFirstAndOmitsAMissingSessionId() {
    FakeTransport anonymous = new FakeTransport();
    builder(anonymous, new VoiceSession.Listener() {
      @Override public void onOpen() {
        anonymous.sent.add("listener opened");
      }
    }).build().open();
    // https becomes wss, the trailing slash goes, the space in the agent id becomes "+" and the
    // slash in the token becomes %2F.
    assertEquals("wss://voice.example/ws/voice/front+desk?token=t%2F1&workspaceId=9", anonymous.url);
    // set_session is sent before the listener's onOpen runs, and with no session id the key is
    // left out rather than sent as null.
    assertEquals(List.of("{\"type\":\"set_session\"}", "listener opened"), anonymous.sent);

    FakeTransport bound = new FakeTransport();
    // A null listener must be accepted.
    builder(bound, null).sessionId("s-1").build().open();
    assertEquals("{\"type\":\"set_session\",\"sessionId\":\"s-1\"}", bound.sent.get(0));
  }

  @Test
  void errorsAndMalformedFramesReachOnError() {
    FakeTransport transport = new FakeTransport();
    List<String> heard = new ArrayList<>();
    builder(transport, new VoiceSession.Listener() {
      @Override public void onTranscript(String text) {
        heard.add("transcript " + text);
      }
      @Override public void onError(String message) {
        heard.add("error " + message);
      }
    }).build().open();
    transport.events.onText("{\"type\":\"transcript\",\"text\":\"hi\"}");
    transport.events.onText("not json");
    transport.events.onText("{\"type\":\"mystery\"}");
    transport.events.onText("{\"type\":\"soft_error\",\"message\":\"too quiet\"}");
    transport.events.onText("{\"type\":\"error\",\"message\":\"no model\"}");
    // Only the "mystery" frame produces nothing. The non-JSON frame, soft_error, error and the
    // transport error each reach onError, giving five entries with the transcript.
    transport.events.onError("socket reset");
    assertEquals(5, heard.size(), heard.toString());
    assertEquals("transcript hi", heard.get(0));
    assertTrue(heard.get(1).startsWith("error malformed voice frame"), heard.get(1));
    assertEquals(List.of("error too quiet", "error no model", "error socket reset"), heard.subList(2, 5));
  }
}
