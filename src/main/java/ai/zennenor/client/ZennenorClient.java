/*
 * Turns package-internal path calls into authenticated JSON requests over one HTTP client and one
 * JSON mapper. Every request starts from baseRequest, which joins the base URL with a path and
 * adds bearer auth, the workspace header, a JSON Accept, the user agent and the default timeout.
 * The send loop runs the request, fails fast on 401/403, retries 429 for any method and 5xx or
 * transport errors only for idempotent methods, then parses the body, unwrapping a top-level data
 * envelope. openSseStream skips that loop and hands the raw streaming response to the caller. All
 * fields are final and set once in the constructor.
 */
package ai.zennenor.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Entry point for the Zennenor Java client.
 *
 * <p>Build once with a base URL, API key and workspace ID, then use {@link #agent(String)} to get an
 * {@link AgentClient}. The client reuses a single JDK {@link HttpClient}.
 *
 * <pre>{@code
 * ZennenorClient client = ZennenorClient.builder()
 *     .baseUrl("https://api.example")
 *     .apiKey(System.getenv("ZENNENOR_API_KEY"))
 *     .workspaceId(1)
 *     .build();
 * AgentExecutionResponse reply = client.agent("my-agent").ask("Hello");
 * }</pre>
 */
public final class ZennenorClient {

  /**
   * Header and media-type names used by baseRequest, the upload and the stream call; the default
   * user agent applies only when the builder sets none.
   */
  static final String HEADER_AUTHORIZATION = "Authorization";
  static final String HEADER_WORKSPACE_ID = "X-Workspace-ID";
  static final String HEADER_ACCEPT = "Accept";
  static final String HEADER_CONTENT_TYPE = "Content-Type";
  static final String HEADER_USER_AGENT = "User-Agent";
  static final String MIME_JSON = "application/json";
  static final String MIME_EVENT_STREAM = "text/event-stream";
  static final String DEFAULT_USER_AGENT = "zennenor-java-client/0.1.0-beta.2";

  private final String baseUrl;
  private final String apiKey;
  /**
   * Workspace ID rendered once as the decimal string sent on every request.
   */
  private final String workspaceHeader;
  private final HttpClient http;
  private final ObjectMapper mapper;
  private final Duration defaultTimeout;
  /**
   * Count of retries after the first attempt, so send makes at most maxRetries + 1 sends: the
   * builder default of 2 means up to three, and 0 means one.
   */
  private final int maxRetries;
  private final String userAgent;

  private ZennenorClient(Builder builder) {
    this.baseUrl = stripTrailingSlash(Objects.requireNonNull(builder.baseUrl, "baseUrl"));
    this.apiKey = Objects.requireNonNull(builder.apiKey, "apiKey");
    this.workspaceHeader = Integer.toString(builder.workspaceId);
    // 30 seconds when unset; used as the per-request timeout and, for a client built here, as the
    // connect timeout too.
    this.defaultTimeout = builder.defaultTimeout != null ? builder.defaultTimeout : Duration.ofSeconds(30);
    this.maxRetries = builder.maxRetries;
    this.userAgent = builder.userAgent != null ? builder.userAgent : DEFAULT_USER_AGENT;
    // A caller-supplied HttpClient is used as given, so its own connect timeout applies instead of
    // defaultTimeout.
    this.http = builder.httpClient != null
        ? builder.httpClient
        : HttpClient.newBuilder().connectTimeout(defaultTimeout).build();
    // Registers java.time support and writes dates as ISO strings instead of numeric timestamps.
    this.mapper = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .setPropertyNamingStrategy(PropertyNamingStrategies.LOWER_CAMEL_CASE);
  }

  /** Create an agent-scoped client. */
  public AgentClient agent(String agentId) {
    return new AgentClient(this, agentId);
  }

  /** Fetch the public widget config for an agent. */
  public WidgetConfigResponse widgetConfig(String agentId) {
    return getJson(ClientProtocol.widgetPath(agentId, ClientProtocol.SEG_CONFIG), WidgetConfigResponse.class);
  }

  /**
   * Upload a chat attachment as a multipart request, returning the reference to pass to a
   * subsequent execute/stream call.
   */
  public ChatAttachmentResponse uploadAttachment(byte[] content, String filename, String mimeType) {
    // A random UUID in the boundary keeps it from plausibly appearing inside the file bytes, where
    // it would end the part early.
    String boundary = "ZennenorBoundary" + UUID.randomUUID();
    byte[] body = MultipartBody.singleFile(boundary, ClientProtocol.FIELD_FILE, filename, mimeType, content);
    HttpRequest request = baseRequest(ClientProtocol.CHAT_ATTACHMENTS_PATH)
        .header(HEADER_CONTENT_TYPE, MultipartBody.contentTypeHeader(boundary))
        .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        .build();
    // The upload is a POST, so send retries it only on 429, not on 5xx or transport errors.
    return send(request, ChatAttachmentResponse.class);
  }

  // ---------- Transport primitives used by AgentClient / SessionClient ----------

  <T> T postJson(String path, Object body, Class<T> responseType) {
    // writeValueAsString throws a checked exception that becomes a ZennenorClientException naming
    // the path; anything send throws is already unchecked and passes through unchanged.
    try {
      String payload = mapper.writeValueAsString(body);
      HttpRequest request = baseRequest(path)
          .header(HEADER_CONTENT_TYPE, MIME_JSON)
          .POST(HttpRequest.BodyPublishers.ofString(payload))
          .build();
      return send(request, responseType);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ZennenorClientException("POST " + path + " failed: " + e.getMessage(), e);
    }
  }

  <T> T getJson(String path, Class<T> responseType) {
    // GET counts as idempotent, so send also retries it on 5xx and transport failures.
    HttpRequest request = baseRequest(path).GET().build();
    return send(request, responseType);
  }

  void putEmpty(String path) {
    HttpRequest request = baseRequest(path).PUT(HttpRequest.BodyPublishers.noBody()).build();
    // Void.class makes parse return null without reading the body, so an empty reply succeeds.
    send(request, Void.class);
  }

  void deletePath(String path) {
    HttpRequest request = baseRequest(path).DELETE().build();
    send(request, Void.class);
  }

  /** Opens a server-sent events stream for the given path. */
  HttpResponse<InputStream> openSseStream(String path) {
    HttpRequest request = baseRequest(path)
        .header(HEADER_ACCEPT, MIME_EVENT_STREAM)
        .GET()
        .build();
    // One attempt only: no retry, and a 401 or 403 gives a plain ZennenorClientException, not the
    // auth subtype.
    try {
      HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
      if (response.statusCode() >= 400) {
        // The body is closed before throwing because the caller never receives this response and
        // could not release it.
        response.body().close();
        throw new ZennenorClientException("HTTP " + response.statusCode() + " opening stream " + path);
      }
      // On success the caller owns the InputStream and must close it.
      return response;
    } catch (RuntimeException e) {
      throw e;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so code further up can still see it.
      Thread.currentThread().interrupt();
      throw new ZennenorClientException("Interrupted during request", e);
    } catch (Exception e) {
      throw new ZennenorClientException("Stream open failed: " + e.getMessage(), e);
    }
  }

  ObjectMapper mapper() {
    return mapper;
  }

  /**
   * Each call starts a fresh builder; callers add the method, body and any extra headers.
   */
  private HttpRequest.Builder baseRequest(String path) {
    return HttpRequest.newBuilder()
        .uri(URI.create(baseUrl + path))
        .timeout(defaultTimeout)
        .header(HEADER_AUTHORIZATION, ClientProtocol.BEARER_PREFIX + apiKey)
        .header(HEADER_WORKSPACE_ID, workspaceHeader)
        .header(HEADER_ACCEPT, MIME_JSON)
        .header(HEADER_USER_AGENT, userAgent);
  }

  private <T> T send(HttpRequest request, Class<T> responseType) {
    // Read once, since the same built request is sent again on every retry.
    boolean idempotent = isIdempotent(request.method());
    // Exits only by return or throw; attempt counts the retries already made.
    for (int attempt = 0; ; attempt++) {
      try {
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // Checked before the retry test, so auth failures never retry.
        if (status == 401 || status == 403) {
          throw new ZennenorAuthException("HTTP " + status + ": " + response.body());
        }
        // Retry on 429 for any method, and on 5xx only for idempotent methods.
        boolean retryStatus = status == 429 || (isServerError(status) && idempotent);
        // With maxRetries 2, a 429 on attempts 0 and 1 sleeps and loops; a third 429 falls through
        // to the status-error throw.
        if (retryStatus && attempt < maxRetries) {
          sleep(backoffMillis(attempt, response));
          continue;
        }
        if (status >= 400) {
          throw new ZennenorClientException("HTTP " + status + ": " + response.body());
        }
        // Any status below 400, 3xx included, reaches parse.
        return parse(response, responseType);
      } catch (ZennenorClientException e) {
        // Keeps the status, auth and parse errors raised above, and backoff interrupts, away from
        // the generic catch that would retry them.
        throw e;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ZennenorClientException("Interrupted during request", e);
      } catch (Exception e) {
        // Transport failures such as IOException retry only for idempotent methods; with no
        // response, backoff uses the exponential schedule.
        if (idempotent && attempt < maxRetries) {
          sleep(backoffMillis(attempt, null));
          continue;
        }
        throw new ZennenorClientException("Request failed: " + e.getMessage(), e);
      }
    }
  }

  /**
   * POST and any method not listed count as non-idempotent.
   */
  private static boolean isIdempotent(String method) {
    return switch (method) {
      case "GET", "HEAD", "PUT", "DELETE", "OPTIONS" -> true;
      default -> false;
    };
  }

  private static boolean isServerError(int status) {
    return status >= 500 && status < 600;
  }

  private <T> T parse(HttpResponse<String> response, Class<T> responseType) {
    if (responseType == Void.class) {
      return null;
    }
    String body = response.body();
    // For a non-Void type a null or blank body is an error rather than a null result.
    if (body == null || body.isBlank()) {
      throw new ZennenorClientException("empty response body");
    }
    try {
      return unwrap(body, responseType);
    } catch (Exception e) {
      // Raised inside send's try as ZennenorClientException, so parse failures are rethrown and
      // never retried.
      throw new ZennenorClientException("Failed to parse response: " + e.getMessage(), e);
    }
  }

  private static long backoffMillis(int attempt, HttpResponse<String> response) {
    // Retry-After is honored only as whole seconds: a value of 3 sleeps 3000 ms with no jitter,
    // while an HTTP-date fails parseSeconds and falls back to the schedule below.
    if (response != null) {
      Long retryAfter = response.headers()
          .firstValue(ClientProtocol.HEADER_RETRY_AFTER)
          .map(ZennenorClient::parseSeconds)
          .orElse(null);
      if (retryAfter != null) {
        return retryAfter * 1000L;
      }
    }
    // Doubles from 250 ms and caps at 5 s: attempt 0 gives 250, 1 gives 500, 2 gives 1000, and 5
    // would give 8000, capped to 5000; then 0 to 99 ms of jitter are added.
    long base = Math.min(5_000L, 250L * (1L << attempt));
    // Small random jitter so concurrent clients do not retry in lockstep.
    return base + ThreadLocalRandom.current().nextInt(100);
  }

  /**
   * Returns null instead of throwing, so a malformed header just disables the Retry-After path.
   */
  private static Long parseSeconds(String value) {
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * An interrupt during backoff ends the request with an exception instead of trying again.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new ZennenorClientException("Interrupted while backing off", ie);
    }
  }

  /** Unwrap a top-level {@code data} envelope when present. */
  private <T> T unwrap(String json, Class<T> responseType) throws Exception {
    // {"data":{"id":"x"}} maps the inner object; an array, or an object with no data key, maps as
    // is.
    JsonNode root = mapper.readTree(json);
    JsonNode payload = root.isObject() && root.has(ClientProtocol.FIELD_DATA_ENVELOPE)
        ? root.get(ClientProtocol.FIELD_DATA_ENVELOPE)
        : root;
    return mapper.treeToValue(payload, responseType);
  }

  private static String stripTrailingSlash(String s) {
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == '/') {
      end--;
    }
    return s.substring(0, end);
  }

  /**
   * UTF-8 form encoding for use as one path segment; a '/' inside an ID becomes %2F and cannot add
   * a path level.
   */
  static String urlEncode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /** Start building a client. */
  public static Builder builder() {
    return new Builder();
  }

  /** Fluent builder for {@link ZennenorClient}. */
  public static final class Builder {
    private String baseUrl;
    private String apiKey;
    private int workspaceId;
    private Duration defaultTimeout;
    /**
     * Reference fields left null take their defaults in the constructor.
     */
    private int maxRetries = 2;
    private String userAgent;
    private HttpClient httpClient;

    public Builder baseUrl(String value) {
      this.baseUrl = value;
      return this;
    }

    public Builder apiKey(String value) {
      this.apiKey = value;
      return this;
    }

    public Builder workspaceId(int value) {
      this.workspaceId = value;
      return this;
    }

    public Builder defaultTimeout(Duration value) {
      this.defaultTimeout = value;
      return this;
    }

    public Builder maxRetries(int value) {
      this.maxRetries = value;
      return this;
    }

    public Builder userAgent(String value) {
      this.userAgent = value;
      return this;
    }

    public Builder httpClient(HttpClient value) {
      this.httpClient = value;
      return this;
    }

    /**
     * Validation and defaulting run in the constructor, so build throws NullPointerException when
     * baseUrl or apiKey is unset.
     */
    public ZennenorClient build() {
      return new ZennenorClient(this);
    }
  }
}
