/*
 * Walks one agent through the library's main calls in order. It asks a one-off question, then runs
 * two turns in one session and a streamed third turn that prints each delta in brackets. It then
 * sends an uploaded text file, referenced by id, in a fourth turn, followed by a voice turn that
 * is authorised by a session token and bound to the same session. The voice part waits on a latch
 * released by either the completed or the error callback, so main goes on only once the voice turn
 * resolves or 10 seconds pass. The last line prints how many events the session has recorded.
 */
package ai.zennenor.examples;

import ai.zennenor.client.AgentClient;
import ai.zennenor.client.ChatAttachmentResponse;
import ai.zennenor.client.SessionClient;
import ai.zennenor.client.SessionTokenResponse;
import ai.zennenor.client.VoiceSession;
import ai.zennenor.client.ZennenorClient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Quickstart: a question, a session of turns, a streamed turn, an upload and a voice turn, against
 * {@code ZENNENOR_BASE_URL} (default: the stand-in from stubs/ on http://localhost:8080).
 */
public final class Quickstart {
  private Quickstart() {}

  /** Runs the quickstart; the environment gives the base URL, API key and workspace. */
  public static void main(String[] args) throws InterruptedException {
    String baseUrl = System.getenv().getOrDefault("ZENNENOR_BASE_URL", "http://localhost:8080");
    // Integer.parseInt throws NumberFormatException if the variable holds anything but a whole
    // number; the same id is reused for the voice session below.
    int workspaceId = Integer.parseInt(System.getenv().getOrDefault("ZENNENOR_WORKSPACE_ID", "1"));
    ZennenorClient client = ZennenorClient.builder()
        .baseUrl(baseUrl)
        .apiKey(System.getenv("ZENNENOR_API_KEY"))
        .workspaceId(workspaceId)
        .build();
    AgentClient agent = client.agent("quickstart-agent");

    System.out.println("ask:    " + agent.ask("What is the capital of France?").response());

    SessionClient session = agent.startSession();
    System.out.println("turn 1: " + session.send("My name is Ada.").response());
    System.out.println("turn 2: " + session.send("What is my name?").response());
    System.out.print("turn 3 (streamed):");
    session.sendStream("Tell me a short story.", SessionClient.StreamCallbacks.create()
        .onDelta(delta -> System.out.print(" [" + delta + "]")));
    System.out.println();

    byte[] list = "milk, eggs, bread".getBytes(StandardCharsets.UTF_8);
    // The returned id is what ties this upload to turn 4; "milk, eggs, bread" is 17 bytes of
    // UTF-8.
    ChatAttachmentResponse file = client.uploadAttachment(list, "shopping.txt", "text/plain");
    System.out.println("upload: " + file.filename() + ", " + file.sizeBytes() + " bytes");
    System.out.println("turn 4: " + session.send("Here is my list.", List.of(file.id())).response());

    // The token is minted for one end user with a five-minute lifetime, and the voice connection
    // is built from it rather than from the API key.
    SessionTokenResponse token = agent.mintSessionToken("end-user-1", Duration.ofMinutes(5));
    // A count of one, so whichever of onCompleted or onError fires first releases the wait below.
    CountDownLatch done = new CountDownLatch(1);
    VoiceSession voice = VoiceSession.builder()
        .baseUrl(baseUrl).agentId(agent.id()).token(token.token())
        .workspaceId(workspaceId).sessionId(session.id())
        .listener(new VoiceSession.Listener() {
          @Override public void onTranscript(String text) {
            System.out.println("voice transcript: " + text);
          }
          @Override public void onCompleted(Map<String, Object> payload) {
            System.out.println("voice reply:      " + payload.get("response"));
            System.out.println("voice completed:  " + payload);
            done.countDown();
          }
          @Override public void onError(String message) {
            System.out.println("voice error: " + message);
            done.countDown();
          }
        })
        .build();
    voice.open();
    // Audio travels as a base64 string; endOfSpeech then marks the end of the utterance so the
    // turn can be answered.
    voice.sendAudioChunk(Base64.getEncoder().encodeToString("Good morning".getBytes(StandardCharsets.UTF_8)));
    voice.endOfSpeech();
    // await returns false on timeout, and that is turned into an exception so a silent voice
    // channel neither hangs the example nor passes as success.
    if (!done.await(10, TimeUnit.SECONDS)) {
      throw new IllegalStateException("no answer to the voice turn");
    }
    voice.close();
    System.out.println("session " + session.id() + " holds " + session.events().size() + " events");
  }
}
