/*
 * Pins down the client's HTTP rules against a JDK HttpServer whose answers are scripted per test.
 * Each request is logged as method plus raw path, with its headers, then answered with the next
 * queued Reply or dropped. A test queues replies, makes a client call and compares the request
 * log, which shows how many attempts the client made and on which paths. Covered are the auth
 * headers and 401, Retry-After on 429, retrying 5xx and dropped calls for GET only, the retry cap,
 * other 4xx and empty bodies, SSE parsing of a streamed turn, and decoding response parts by kind.
 */
package ai.zennenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.zennenor.client.content.ContentPart;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The transport's rules and the SSE and content-part parsing, against a scripted server. */
class TransportRulesTest {
  /** A scripted answer; a negative status drops the connection without answering. */
  private record Reply(int status, String body, Map<String, String> headers) {}

  /**
   * A minimal success envelope: the client reads an execution's fields from under "data".
   */
  private static final String EXECUTED = "{\"data\":{\"response\":\"done\",\"successful\":true}}";
  /**
   * Thread-safe collections, because the server calls the handler on its own threads; remove()
   * throws NoSuchElementException if a test makes more calls than it scripted.
   */
  private final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();
  private HttpServer server;

  @BeforeEach
  void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The raw path keeps the escaping the client used, so the stream test can check how the
      // stream id was encoded.
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
      requestHeaders.add(exchange.getRequestHeaders());
      // The request body is drained but never checked; only method, path and headers are recorded.
      exchange.getRequestBody().readAllBytes();
      Reply reply = replies.remove();
      // A negative status means no answer at all: the handler throws before sending headers, and
      // the client must treat that as a dropped call.
      if (reply.status() < 0) {
        throw new IOException("scripted drop");
      }
      reply.headers().forEach(exchange.getResponseHeaders()::add);
      byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
      // For HttpServer a length of -1 means no body, while 0 would mean chunked encoding, so an
      // empty scripted body is sent as -1.
      exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  /**
   * Builds a fresh client with the given retry limit; with 0 the number of logged requests equals
   * the number of calls.
   */
  private ZennenorClient client(int maxRetries) {
    return ZennenorClient.builder().baseUrl("http://127.0.0.1:" + server.getAddress().getPort())
        .apiKey("key-1").workspaceId(7).userAgent("rules-test/1").maxRetries(maxRetries).build();
  }

  private void reply(int status, String body) {
    replies.add(new Reply(status, body, Map.of()));
  }

  @Test
  void authFailureIsRaisedAfterOneCallThatCarriedTheHeaders() {
    reply(401, "{\"message\":\"bad key\"}");
    reply(200, EXECUTED);
    assertThrows(ZennenorAuthException.class, () -> client(2).widgetConfig("a"));
    assertEquals(List.of("GET /api/v1/widgets/a/config"), requests);
    Headers sent = requestHeaders.get(0);
    assertEquals("Bearer key-1", sent.getFirst("Authorization"));
    assertEquals("7", sent.getFirst("X-Workspace-ID"));
    assertEquals("rules-test/1", sent.getFirst("User-Agent"));
  }

  @Test
  void tooManyRequestsIsRetriedAfterRetryAfterSeconds() {
    // Retry-After of one second. ask is not a GET, so this shows that a 429 is retried where a 503
    // on ask is not.
    replies.add(new Reply(429, "", Map.of("Retry-After", "1")));
    reply(200, EXECUTED);
    long started = System.nanoTime();
    AgentExecutionResponse reply = client(2).agent("a").ask("hi", "s1");
    // Elapsed time of at least a second shows the client waited before its second request.
    assertTrue(System.nanoTime() - started >= 1_000_000_000L, "Retry-After not honoured");
    assertEquals("done", reply.response());
    assertEquals(2, requests.size());
  }

  @Test
  void serverErrorsAndDroppedCallsAreRetriedForGetOnly() {
    reply(503, "busy");
    reply(-1, "");
    // For one GET call: a 503, a dropped connection, then success, so with maxRetries 2 the call
    // succeeds on its third attempt.
    reply(200, "{\"data\":{\"agentId\":\"a\"}}");
    assertEquals("a", client(2).widgetConfig("a").agentId());
    assertEquals(3, requests.size());

    // The same two failures on ask raise after one request each, taking the log from three to
    // five.
    reply(503, "busy");
    assertThrows(ZennenorClientException.class, () -> client(2).agent("a").ask("hi", "s1"));
    reply(-1, "");
    assertThrows(ZennenorClientException.class, () -> client(2).agent("a").ask("hi", "s1"));
    assertEquals(5, requests.size());
  }

  @Test
  void retriesStopAtMaxRetries() {
    // maxRetries 1 allows two attempts. Both get 503, so the scripted 200 is never reached and the
    // error names the status.
    reply(503, "busy");
    reply(503, "busy");
    reply(200, "{\"data\":{\"agentId\":\"a\"}}");
    ZennenorClientException e = assertThrows(ZennenorClientException.class, () -> client(1).widgetConfig("a"));
    assertTrue(e.getMessage().contains("503"), e.getMessage());
    assertEquals(2, requests.size());
  }

  @Test
  void otherClientErrorsAndEmptyBodiesRaiseClientException() {
    reply(404, "{\"message\":\"no such agent\"}");
    ZennenorClientException notFound = assertThrows(ZennenorClientException.class, () -> client(2).widgetConfig("a"));
    // Comparing the exact class rules out a subclass such as ZennenorAuthException for a 404, and
    // the single request shows that a 404 is not retried.
    assertEquals(ZennenorClientException.class, notFound.getClass());
    assertEquals(1, requests.size());
    // A 200 with no body still counts as a failure and must say so in the message.
    reply(200, "");
    ZennenorClientException empty = assertThrows(ZennenorClientException.class, () -> client(2).widgetConfig("a"));
    assertTrue(empty.getMessage().contains("empty response body"), empty.getMessage());
  }

  /** Answers the handshake, then serves {@code frames} as the stream of a turn in session s1. */
  private AgentExecutionResponse stream(String frames, SessionClient.StreamCallbacks callbacks) {
    // The handshake answer. Its stream id contains a space, to check how the id is escaped in the
    // follow-up GET.
    reply(200, "{\"data\":{\"streamId\":\"st 1\",\"sessionId\":\"s1\"}}");
    // The whole event stream is served as one body with the SSE content type.
    replies.add(new Reply(200, frames, Map.of("Content-Type", "text/event-stream")));
    // maxRetries 0 and an attached session, so the log holds only the handshake POST and the
    // stream GET.
    return client(0).agent("a").attachSession("s1").sendStream("hi", callbacks);
  }

  @Test
  void streamJoinsDataLinesAndEndsAtCompleted() {
    StringBuilder deltas = new StringBuilder();
    // The frames test the parser in three ways. A line starting with a colon is a comment and is
    // skipped. The completed payload spans two data lines that must be joined to give "Hello". The
    // delta after completed is never delivered, because reading stops at completed.
    AgentExecutionResponse reply = stream("""
        event: delta
        data: {"delta":"Hel"}

        : keep-alive

        event: delta
        data: {"delta":"lo"}

        event: completed
        data: {"response":"Hel
        data: lo"}

        event: delta
        data: {"delta":"never read"}

        """, SessionClient.StreamCallbacks.create().onDelta(deltas::append));
    assertEquals("Hello", reply.response());
    assertEquals("Hello", deltas.toString());
    // The space in "st 1" must appear as "+" in the stream path.
    assertEquals(List.of("POST /api/v1/agents/a/execute/stream", "GET /api/v1/agents/a/execute/stream/st+1"), requests);
  }

  @Test
  void pausedFrameReturnsTheResponseThroughOnPaused() {
    List<AgentExecutionResponse> paused = new ArrayList<>();
    List<AgentExecutionResponse> completed = new ArrayList<>();
    // A paused frame ends the stream but goes only to onPaused, and the returned response reports
    // paused with the pending tool call.
    AgentExecutionResponse reply = stream("event: paused\ndata: {\"paused\":true,\"pendingToolCalls\":[\"lookup\"]}\n\n",
        SessionClient.StreamCallbacks.create().onPaused(paused::add).onCompleted(completed::add));
    assertTrue(reply.paused());
    assertEquals(List.of("lookup"), reply.pendingToolCalls());
    assertSame(reply, paused.get(0));
    assertEquals(List.of(), completed);
  }

  @Test
  void errorFrameOrAStreamWithoutEndThrows() {
    List<ZennenorClientException> errors = new ArrayList<>();
    // An error frame raises an exception carrying the server's message, and that same exception
    // object is first handed to onError.
    ZennenorClientException e = assertThrows(ZennenorClientException.class, () -> stream(
        "event: error\ndata: {\"message\":\"model down\"}\n\n", SessionClient.StreamCallbacks.create().onError(errors::add)));
    assertTrue(e.getMessage().contains("model down"), e.getMessage());
    assertSame(e, errors.get(0));

    // A body that ends after a delta, with no completed, paused or error frame, must also raise.
    ZennenorClientException cut = assertThrows(ZennenorClientException.class, () -> stream(
        "event: delta\ndata: {\"delta\":\"x\"}\n\n", SessionClient.StreamCallbacks.create()));
    assertTrue(cut.getMessage().contains("ended before completion"), cut.getMessage());
  }

  @Test
  void responsePartsAreReadByTheirKind() {
    // One part of each known kind, including nested objects (card media, button actions, carousel
    // cards, form fields); the divider's unknown "extra" field must be ignored.
    reply(200, """
        {"data":{"response":"parts","responseParts":[
          {"kind":"text","text":"Hi"},
          {"kind":"file","mime":"image/png","ref":{"attachmentId":"att-1"},"filename":"a.png","sizeBytes":3},
          {"kind":"choice","prompt":"Pick","choices":[{"id":"c1","label":"One"}],"allowMulti":true},
          {"kind":"card","title":"Card","media":{"kind":"file","filename":"m.png"},
           "buttons":[{"id":"b1","label":"Open","action":{"kind":"url","url":"https://example.org"}}]},
          {"kind":"carousel","cards":[{"kind":"card","title":"First"}]},
          {"kind":"form","prompt":"Contact","fields":[{"name":"email","kind":"email","required":true}]},
          {"kind":"cta","label":"Call us","action":{"kind":"phone","phone":"+100"}},
          {"kind":"divider","label":"later","extra":"ignored"}]}}
        """);
    List<ContentPart> parts = client(0).agent("a").ask("show", "s1").responseParts();
    assertEquals("Hi", assertInstanceOf(ContentPart.TextPart.class, parts.get(0)).text());
    assertEquals("att-1", assertInstanceOf(ContentPart.FilePart.class, parts.get(1)).ref().attachmentId());
    ContentPart.ChoicePart choice = assertInstanceOf(ContentPart.ChoicePart.class, parts.get(2));
    assertTrue(choice.allowMulti());
    assertEquals("One", choice.choices().get(0).label());
    ContentPart.CardPart card = assertInstanceOf(ContentPart.CardPart.class, parts.get(3));
    assertEquals("m.png", card.media().filename());
    assertEquals("https://example.org", card.buttons().get(0).action().url());
    assertEquals("First", assertInstanceOf(ContentPart.CarouselPart.class, parts.get(4)).cards().get(0).title());
    assertEquals("email", assertInstanceOf(ContentPart.FormPart.class, parts.get(5)).fields().get(0).kind());
    assertEquals("+100", assertInstanceOf(ContentPart.CtaPart.class, parts.get(6)).action().phone());
    assertEquals("later", assertInstanceOf(ContentPart.DividerPart.class, parts.get(7)).label());

    // A part of unknown kind fails the whole response with ZennenorClientException instead of
    // being skipped.
    reply(200, "{\"data\":{\"responseParts\":[{\"kind\":\"hologram\"}]}}");
    assertThrows(ZennenorClientException.class, () -> client(0).agent("a").ask("show", "s1"));
  }
}
