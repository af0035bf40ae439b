/*
 * Runs each public job of the client against a StandInServer started once on a free port. The jobs
 * covered are configuration, one-off asks, multi-turn sessions, attaching, listing, details and
 * events, streaming and cancel, close and delete, feedback, session tokens, widget config, uploads
 * and voice. One shared ZennenorClient, keyed and bound to workspace 7, serves every test. Tests
 * keep apart by using a random agent id each, because the server's sessions outlive a single test
 * and are listed per agent. Most assertions read the session's event log back, whose type order
 * records what the server did for each call.
 */
package ai.zennenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.zennenor.client.content.ContentPart;
import ai.zennenor.stub.StandInServer;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test per job of the library, through the real client against the stand-in server. */
class JobsTest {
  /**
   * The only key the server accepts; the shared client uses it, while one test builds a client
   * with a different key to provoke an auth failure.
   */
  private static final String KEY = "test-key";
  private static StandInServer server;
  private static String baseUrl;
  private static ZennenorClient client;

  @BeforeAll
  static void start() {
    server = new StandInServer(KEY);
    // start(0) lets the server take a free port and returns it, so a busy 8080 does not break the
    // run.
    baseUrl = "http://localhost:" + server.start(0);
    client = ZennenorClient.builder().baseUrl(baseUrl).apiKey(KEY).workspaceId(7).build();
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  /** A fresh agent id per test, so that listings hold only that test's sessions. */
  private static AgentClient agent() {
    // The UUID keeps ids apart across tests, since the server's session map is never cleared
    // between them.
    return client.agent("agent-" + UUID.randomUUID());
  }

  private static List<Object> eventTypes(SessionClient session) {
    // Only the type is kept, so assertions compare the order of recorded steps and not the
    // per-event timestamps.
    return session.events().stream().map(e -> e.get("type")).toList();
  }

  @Test
  void configuredClientSendsKeyAndWorkspace() {
    // The trailing slash on the base URL and the extra options must all be accepted. A session
    // started under workspace 42 must come back carrying 42, which shows the X-Workspace-ID header
    // was sent.
    ZennenorClient own = ZennenorClient.builder().baseUrl(baseUrl + "/").apiKey(KEY).workspaceId(42)
        .defaultTimeout(Duration.ofSeconds(5)).maxRetries(0).userAgent("jobs-test/1")
        .httpClient(HttpClient.newHttpClient()).build();
    assertEquals(42L, own.agent("a").startSession().descriptor().orElseThrow().workspaceId());
    // The server's before-filter answers a wrong bearer key with 401, which the client must raise
    // as ZennenorAuthException.
    ZennenorClient wrongKey = ZennenorClient.builder().baseUrl(baseUrl).apiKey("wrong").build();
    assertThrows(ZennenorAuthException.class, () -> wrongKey.agent("a").startSession());
  }

  @Test
  void askRunsOneTurnInAFreshSession() {
    AgentClient agent = agent();
    // Without a session id, ask must open a session, so listing this agent's sessions then yields
    // exactly that one id.
    AgentExecutionResponse reply = agent.ask("How tall is Everest?");
    assertTrue(reply.successful());
    assertTrue(reply.response().contains("How tall is Everest?"), reply.response());
    assertEquals(List.of(reply.sessionId()), agent.listSessions().stream().map(SessionResponse::id).toList());
  }

  @Test
  void askInAKnownSessionRecordsTheTurnThere() {
    AgentClient agent = agent();
    SessionClient session = agent.startSession();
    // With a session id, ask must reuse that session, so the question becomes the session's first
    // event.
    assertEquals(session.id(), agent.ask("Remember 42", session.id()).sessionId());
    assertEquals("Remember 42", session.events().get(0).get("text"));
  }

  @Test
  void sessionHoldsSeveralTurns() {
    SessionClient session = agent().startSession();
    // descriptor() is present for a session this client started and empty for one attached by id,
    // as the next test checks.
    assertEquals(session.id(), session.descriptor().orElseThrow().sessionId());
    assertTrue(session.send("I am Ada").response().contains("I am Ada"));
    assertTrue(session.send("Who am I?").response().contains("Who am I?"));
    // Each send records a user_message and then an agent_reply, so two turns give four events in
    // that order.
    assertEquals(List.of("user_message", "agent_reply", "user_message", "agent_reply"), eventTypes(session));
  }

  @Test
  void attachedSessionContinuesTheSameConversation() {
    AgentClient agent = agent();
    String id = agent.startSession().id();
    SessionClient resumed = agent.attachSession(id);
    assertEquals(Optional.empty(), resumed.descriptor());
    assertEquals(id, resumed.send("Back again").sessionId());
    // The session had no events before, so one turn through the attached handle gives exactly two.
    assertEquals(2, resumed.events().size());
  }

  @Test
  void listSessionsHoldsThatAgentsSessionsOnly() {
    AgentClient agent = agent();
    Set<String> started = Set.of(agent.startSession().id(), agent.startSession().id());
    // A session for a different random agent, which must not show up in the first agent's listing.
    agent().startSession();
    assertEquals(started, agent.listSessions().stream().map(SessionResponse::id).collect(Collectors.toSet()));
  }

  @Test
  void detailsAndEventsDescribeTheSession() {
    AgentClient agent = agent();
    SessionClient session = agent.startSession();
    session.send("Hello");
    SessionResponse details = session.details();
    assertEquals(session.id(), details.id());
    assertEquals(agent.id(), details.agentId());
    // "active" is a session's status until close is called.
    assertEquals("active", details.status());
    assertEquals(List.of("user_message", "agent_reply"), eventTypes(session));
    assertEquals("Hello", session.events().get(0).get("text"));
  }

  @Test
  void streamedTurnDeliversDeltasMediaThenTheResponse() {
    SessionClient session = agent().startSession();
    // Uploading first makes the streamed turn's response carry a FilePart, and the server sends
    // that part as exactly one media_part frame.
    ChatAttachmentResponse file = client.uploadAttachment(new byte[] {1, 2, 3}, "pic.png", "image/png");
    StringBuilder deltas = new StringBuilder();
    List<Map<String, Object>> media = new ArrayList<>();
    List<AgentExecutionResponse> completed = new ArrayList<>();
    AgentExecutionResponse reply = session.sendStream("Describe this picture", List.of(file.id()),
        SessionClient.StreamCallbacks.create().onDelta(deltas::append).onMediaPart(media::add)
            .onCompleted(completed::add));
    assertTrue(reply.response().contains("Describe this picture"), reply.response());
    // The server cuts the reply before each run of whitespace, e.g. "You", " said:", " Describe"…,
    // so the deltas appended in order must rebuild the final response exactly.
    assertEquals(reply.response(), deltas.toString());
    assertEquals(1, media.size());
    assertEquals("pic.png", media.get(0).get("filename"));
    // onCompleted must get the very object sendStream returns.
    assertSame(reply, completed.get(0));
  }

  @Test
  void cancelStreamRecordsTheCancelAndRejectsUnknownIds() {
    SessionClient session = agent().startSession();
    // The server sets the completed response's runId to the stream id. The stream has already been
    // read when cancel is sent, yet the server still records the cancel.
    String streamId = session.sendStream("Long answer", SessionClient.StreamCallbacks.create()).runId();
    session.cancelStream(streamId);
    Map<String, Object> last = session.events().get(session.events().size() - 1);
    assertEquals("cancel", last.get("type"));
    assertEquals(streamId, last.get("streamId"));
    // An id the server never issued gives 404, which must surface as ZennenorClientException.
    assertThrows(ZennenorClientException.class, () -> session.cancelStream("no-such-stream"));
  }

  @Test
  void closeStopsTurnsAndDeleteRemovesTheSession() {
    SessionClient session = agent().startSession();
    session.close();
    // After close the session can still be read, with status "closed", but a new turn is refused
    // with 409 and must raise.
    assertEquals("closed", session.details().status());
    assertThrows(ZennenorClientException.class, () -> session.send("Too late"));
    session.deleteSession();
    // Deletion removes the session, so even details now fails.
    assertThrows(ZennenorClientException.class, session::details);
  }

  @Test
  void feedbackIsRecordedOnTheSession() {
    SessionClient session = agent().startSession();
    session.send("Tell me a joke");
    session.feedback(new FeedbackRequest(FeedbackRequest.FeedbackType.NEGATIVE, "not funny"));
    // Index 2, because the send before it recorded user_message at 0 and agent_reply at 1.
    Map<String, Object> last = session.events().get(2);
    assertEquals("feedback", last.get("type"));
    // The feedback type is sent by enum name; the server rejects any type that is not a
    // FeedbackType name.
    assertEquals("NEGATIVE", last.get("feedbackType"));
    assertEquals("not funny", last.get("comment"));
  }

  @Test
  void sessionTokensAreMintedWithDefaultOrGivenTtl() {
    AgentClient agent = agent();
    SessionTokenResponse hour = agent.mintSessionToken("user-1");
    SessionTokenResponse short90 = agent.mintSessionToken("user-1", Duration.ofSeconds(90));
    // Each mint draws 24 fresh random bytes, so two tokens for the same user differ.
    assertTrue(!hour.token().isBlank() && !hour.token().equals(short90.token()));
    long hourLeft = Duration.between(Instant.now(), Instant.parse(hour.expiresAt())).getSeconds();
    long shortLeft = Duration.between(Instant.now(), Instant.parse(short90.expiresAt())).getSeconds();
    // Without a TTL the server uses 3600 seconds. The lower bounds leave up to 10 seconds of
    // slack, on top of getSeconds truncating, for the time taken between minting and checking.
    assertTrue(hourLeft > 3500 && hourLeft <= 3600, "default TTL left " + hourLeft);
    assertTrue(shortLeft > 80 && shortLeft <= 90, "90 s TTL left " + shortLeft);
  }

  @Test
  void widgetConfigIsReadForTheAgent() {
    // No session is needed: against this server the config is derived from the id alone, e.g.
    // support-bot gives public key pk_support-bot.
    WidgetConfigResponse config = client.widgetConfig("support-bot");
    assertEquals("support-bot", config.agentId());
    assertTrue(config.publicKey().contains("support-bot"));
    assertTrue(!config.theme().isEmpty() && !config.quickActions().isEmpty());
  }

  @Test
  void uploadedAttachmentIsUsedInATurn() {
    byte[] content = "milk, eggs".getBytes(StandardCharsets.UTF_8);
    ChatAttachmentResponse file = client.uploadAttachment(content, "list.txt", "text/plain");
    assertEquals("list.txt", file.filename());
    // sizeBytes is the byte length, 10 for "milk, eggs".
    assertEquals(content.length, file.sizeBytes());
    AgentExecutionResponse reply = agent().startSession().send("Read my list", List.of(file.id()));
    assertTrue(reply.response().contains("list.txt"), reply.response());
    // Part 0 is the reply text and attached files follow in attachment order, so the one file sits
    // at index 1.
    ContentPart.FilePart part = (ContentPart.FilePart) reply.responseParts().get(1);
    assertEquals(file.id(), part.ref().attachmentId());
    assertEquals(content.length, part.sizeBytes());
  }

  @Test
  void voiceTurnRunsOverTheWebSocket() throws Exception {
    AgentClient agent = agent();
    SessionClient session = agent.startSession();
    BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    VoiceSession voice = VoiceSession.builder().baseUrl(baseUrl).agentId(agent.id())
        .token(agent.mintSessionToken("caller").token()).workspaceId(7).sessionId(session.id())
        .listener(new VoiceSession.Listener() {
          @Override public void onOpen() { heard.add("open"); }
          @Override public void onTranscriptStarted() { heard.add("started"); }
          @Override public void onTranscript(String text) { heard.add("transcript " + text); }
          @Override public void onDelta(String text) { heard.add("delta " + text); }
          @Override public void onAudioChunk(String base64) {
            heard.add("audio " + new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
          }
          @Override public void onCompleted(Map<String, Object> payload) { heard.add("completed " + payload.get("response")); }
          @Override public void onError(String message) { heard.add("error"); }
          @Override public void onClose() { heard.add("close"); }
        })
        .build();
    voice.open();
    // Deliberate misuse comes first. end_of_speech with nothing buffered gives a soft_error.
    // cancel then wipes the buffered "dropped" chunk, so the next end_of_speech gives a second
    // one. That is why two errors follow open. Only "Good " + "night" stays buffered for the real
    // turn.
    voice.endOfSpeech();
    voice.sendAudioChunk(base64("dropped"));
    voice.cancel();
    voice.endOfSpeech();
    voice.sendAudioChunk(base64("Good "));
    voice.sendAudioChunk(base64("night"));
    voice.endOfSpeech();
    List<String> got = new ArrayList<>();
    // Collects frames until one starts with "completed". poll gives null after 5 quiet seconds,
    // and startsWith on that null fails the test with NullPointerException instead of waiting
    // forever.
    while (got.isEmpty() || !got.get(got.size() - 1).startsWith("completed")) {
      got.add(heard.poll(5, TimeUnit.SECONDS));
    }
    // Chunks sent from several threads at once each go out once; thread t sends its own letter.
    Thread[] senders = new Thread[8];
    // The expected content is 500 copies of each letter a to h, in letter order, 4000 characters
    // in all.
    StringBuilder sent = new StringBuilder();
    for (int t = 0; t < senders.length; t++) {
      String letter = String.valueOf((char) ('a' + t));
      sent.append(letter.repeat(500));
      senders[t] = new Thread(() -> {
        for (int i = 0; i < 500; i++) {
          // Each chunk is the base64 of a single byte.
          voice.sendAudioChunk(base64(letter));
        }
      });
      senders[t].start();
    }
    for (Thread sender : senders) {
      sender.join();
    }
    // Sent only after every sender thread has joined.
    voice.endOfSpeech();
    String frame = heard.poll(5, TimeUnit.SECONDS);
    // Skips transcript_started and any other frames ahead of the transcript.
    while (!frame.startsWith("transcript ")) {
      frame = heard.poll(5, TimeUnit.SECONDS);
    }
    char[] letters = frame.substring("transcript ".length()).toCharArray();
    Arrays.sort(letters);
    // Sorting undoes the interleaving between threads, so only the counts are compared; a lost or
    // doubled chunk changes the sorted string.
    assertEquals(sent.toString(), new String(letters));
    while (!frame.startsWith("completed")) {
      frame = heard.poll(5, TimeUnit.SECONDS);
    }
    voice.close();
    // Closing must raise exactly one onClose, and it must be the next thing heard after the
    // completed frame.
    assertEquals("close", heard.poll(5, TimeUnit.SECONDS));

    // The expected order is open, the two errors from the misuse, transcript_started, then the
    // transcript of the two buffered chunks.
    assertEquals(List.of("open", "error", "error", "started", "transcript Good night"), got.subList(0, 5));
    String reply = got.get(got.size() - 1).substring("completed ".length());
    assertTrue(reply.contains("Good night"), reply);
    // The server sends the reply's own UTF-8 bytes as audio, so the decoded chunk just before
    // completed equals the reply text.
    assertEquals("audio " + reply, got.get(got.size() - 2));
    // Every frame between the transcript and the audio chunk is a delta, and joined they must
    // rebuild the reply.
    assertEquals(reply, got.subList(5, got.size() - 2).stream()
        .map(line -> line.substring("delta ".length())).collect(Collectors.joining()));
    // set_session bound the voice turn to this session, and no text turn was sent, so voice_turn
    // is its first event.
    assertEquals("voice_turn", eventTypes(session).get(0));
  }

  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}
