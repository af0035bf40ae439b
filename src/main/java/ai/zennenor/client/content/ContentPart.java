package ai.zennenor.client.content;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Canonical content parts.
 *
 * <p>The discriminator field is {@code "kind"}. {@link JsonIgnoreProperties} on each record
 * tolerates unknown fields.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
        // Each name is the exact "kind" value written on output and expected on input, so renaming
        // one stops older payloads from being read. A new record must be added both here and to
        // the permits clause, because the sealed list only constrains Java code and Jackson
        // resolves types only from this table. An unregistered or missing "kind" makes
        // deserialization throw by default, since ignoreUnknown covers extra fields but not type
        // ids. The "kind" fields of CtaAction and FormField are ordinary properties, not
        // discriminators, because those records do not implement ContentPart. The nested FilePart
        // in CardPart and the CardParts in CarouselPart also inherit this type info, so they carry
        // their own "kind".
        @JsonSubTypes.Type(value = ContentPart.TextPart.class,     name = "text"),
        @JsonSubTypes.Type(value = ContentPart.FilePart.class,     name = "file"),
        @JsonSubTypes.Type(value = ContentPart.ChoicePart.class,   name = "choice"),
        @JsonSubTypes.Type(value = ContentPart.CardPart.class,     name = "card"),
        @JsonSubTypes.Type(value = ContentPart.CarouselPart.class, name = "carousel"),
        @JsonSubTypes.Type(value = ContentPart.FormPart.class,     name = "form"),
        @JsonSubTypes.Type(value = ContentPart.CtaPart.class,      name = "cta"),
        @JsonSubTypes.Type(value = ContentPart.DividerPart.class,  name = "divider")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public sealed interface ContentPart permits ContentPart.TextPart, ContentPart.FilePart, ContentPart.ChoicePart,
        ContentPart.CardPart, ContentPart.CarouselPart, ContentPart.FormPart, ContentPart.CtaPart,
        ContentPart.DividerPart {

    /** Reference to an uploaded file. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record FileRef(String attachmentId, String url) {}

    /** Free-text content. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record TextPart(String text) implements ContentPart {}

    /** A file carried inline in the conversation. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record FilePart(
            String  mime,
            FileRef ref,
            String  filename,
            long    sizeBytes,
            String  previewable,
            String  transcript
    ) implements ContentPart {}

    /** A single pickable option. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Choice(String id, String label, String iconHint) {}

    /** A prompt with options to pick from. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record ChoicePart(
            String       prompt,
            List<Choice> choices,
            boolean      allowMulti,
            String       submitLabel
    ) implements ContentPart {}

    /** Action triggered by a call-to-action. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CtaAction(String kind, String url, String message, String phone, String email) {}

    /** A button on a card. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CtaButton(String id, String label, CtaAction action) {}

    /** A card with title, body, optional media and buttons. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CardPart(
            String                title,
            String                body,
            ContentPart.FilePart media,
            List<CtaButton>       buttons
    ) implements ContentPart {}

    /** A sequence of cards. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CarouselPart(List<CardPart> cards) implements ContentPart {}

    /** One field of a form. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record FormField(
            String       name,
            String       kind,
            String       label,
            String       placeholder,
            boolean      required,
            String       pattern,
            List<Choice> options
    ) {}

    /** A form with fields to fill in. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record FormPart(String prompt, List<FormField> fields, String submitLabel) implements ContentPart {}

    /** A single call-to-action. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CtaPart(String label, CtaAction action, String iconHint) implements ContentPart {}

    /** Divider between content groups. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record DividerPart(String label) implements ContentPart {}
}
