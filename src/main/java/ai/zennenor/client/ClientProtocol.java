package ai.zennenor.client;

/** Endpoint paths, header and event names, named once. */
final class ClientProtocol {
  private ClientProtocol() {}

  // Base paths.
  static final String AGENTS_BASE = "/api/v1/agents/";
  /**
   * Bases end with '/' and segments start with '/', so base + encoded ID + segment gives one
   * separator each, e.g. "/api/v1/agents/a1/config".
   */
  static final String WIDGETS_BASE = "/api/v1/widgets/";

  // Endpoint segments (appended to a base path).
  static final String SEG_SESSIONS = "/sessions";
  static final String SEG_EXECUTE = "/execute";
  static final String SEG_STREAM = "/stream";
  static final String SEG_CANCEL = "/cancel";
  static final String SEG_FEEDBACK = "/feedback";
  static final String SEG_CLOSE = "/close";
  static final String SEG_EVENTS = "/events";
  static final String SEG_SESSION_TOKENS = "/session-tokens";
  static final String SEG_CONFIG = "/config";
  /**
   * A full path, not a segment: it is used as-is, with no agent ID.
   */
  static final String CHAT_ATTACHMENTS_PATH = "/api/v1/agents/chat/attachments";

  // HTTP header names.
  static final String HEADER_RETRY_AFTER = "Retry-After";
  /**
   * The trailing space separates the scheme from the API key in the Authorization header.
   */
  static final String BEARER_PREFIX = "Bearer ";

  // JSON request-body field names.
  static final String FIELD_MESSAGE = "message";
  static final String FIELD_SESSION_ID = "sessionId";
  static final String FIELD_ATTACHMENT_IDS = "attachmentIds";
  static final String FIELD_END_USER_ID = "endUserId";
  static final String FIELD_TTL_SECONDS = "ttlSeconds";

  // Response envelope key and multipart file field name.
  static final String FIELD_DATA_ENVELOPE = "data";
  static final String FIELD_FILE = "file";

  // ChatStreamEvent.type discriminators.
  static final String EVENT_DELTA = "delta";
  static final String EVENT_MEDIA_PART = "media_part";
  static final String EVENT_COMPLETED = "completed";
  static final String EVENT_PAUSED = "paused";
  static final String EVENT_ERROR = "error";

  // ChatStreamEvent.payload keys paired with the discriminators above.
  static final String PAYLOAD_DELTA = "delta";
  static final String PAYLOAD_MEDIA_PART = "mediaPart";

  // Voice WebSocket (/ws/voice/{agentId}) protocol constants.
  static final String VOICE_WS_BASE = "/ws/voice/";
  // Query parameter that carries the Session Token.
  static final String VOICE_QUERY_TOKEN = "token";
  static final String VOICE_QUERY_WORKSPACE_ID = "workspaceId";
  // Client -> server control/audio frame types.
  static final String VOICE_SET_SESSION = "set_session";
  /**
   * The same string as VOICE_EVT_AUDIO_CHUNK; only the frame direction tells them apart.
   */
  static final String VOICE_AUDIO_CHUNK = "audio_chunk";
  static final String VOICE_END_OF_SPEECH = "end_of_speech";
  static final String VOICE_CANCEL = "cancel";
  // Server -> client response frame types.
  static final String VOICE_EVT_TRANSCRIPT_STARTED = "transcript_started";
  static final String VOICE_EVT_TRANSCRIPT = "transcript";
  static final String VOICE_EVT_DELTA = "delta";
  static final String VOICE_EVT_AUDIO_CHUNK = "audio_chunk";
  static final String VOICE_EVT_COMPLETED = "completed";
  static final String VOICE_EVT_ERROR = "error";
  static final String VOICE_EVT_SOFT_ERROR = "soft_error";
  // Wire-frame JSON type/payload keys.
  static final String FIELD_TYPE = "type";
  /**
   * The same "data" string as FIELD_DATA_ENVELOPE but used for voice frame payloads, so keep the
   * two separate when changing either.
   */
  static final String FIELD_DATA = "data";
  static final String FIELD_TEXT = "text";
  /**
   * The same string as FIELD_MESSAGE; this one is read from voice error frames.
   */
  static final String FIELD_ERROR_MESSAGE = "message";

  /** Path to an agent-scoped endpoint, e.g. {@code agentPath("a1", SEG_CONFIG)}. */
  static String agentPath(String agentId, String suffix) {
    // The ID is form-encoded, so '/' becomes %2F and the ID stays a single path segment.
    return AGENTS_BASE + ZennenorClient.urlEncode(agentId) + suffix;
  }

  /** Path to a widget-scoped endpoint, e.g. {@code widgetPath("a1", SEG_CONFIG)}. */
  static String widgetPath(String agentId, String suffix) {
    return WIDGETS_BASE + ZennenorClient.urlEncode(agentId) + suffix;
  }

  /** Path to {@code /ws/voice/{agentId}}, e.g. {@code voicePath("a1")}. */
  static String voicePath(String agentId) {
    return VOICE_WS_BASE + ZennenorClient.urlEncode(agentId);
  }
}
