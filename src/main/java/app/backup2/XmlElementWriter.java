/*
 * Static helpers that put one element per line through a StAX XMLStreamWriter, each time writing
 * tabs, the start tag, the text, the end tag and a newline. Every element overload ends in
 * writeRaw. Byte arrays, and strings passed to writeTextElement, are Base64 encoded with Guava's
 * standard alphabet, while any other object goes in as String.valueOf. The user-properties writer
 * nests name and value two levels below its own indent. needsBase64 lets a caller test a string
 * before choosing between plain text and Base64.
 */
package app.backup2;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.io.BaseEncoding;

import events.EventPayload;
import events.NameValue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the elements of the backup XML files: one element a line, indented by tabs. Byte values
 * and texts that XML can not carry as they are go as Base64. A null value writes no element.
 */
public final class XmlElementWriter {

    /**
     * Guava's standard Base64 alphabet with padding; BaseEncoding instances are immutable, so one
     * shared instance serves every call.
     */
    public static final BaseEncoding base64 = BaseEncoding.base64();
    /**
     * A second name for the very same encoder instance.
     */
    public static final BaseEncoding BASE64 = base64;

    private XmlElementWriter() {
    }

    /**
     * Writes level tab characters as text; zero or a negative level writes none.
     */
    public static void indent(final @NotNull XMLStreamWriter writer, final int level) throws XMLStreamException {
        for (int i = 0; i < level; i++) {
            writer.writeCharacters("\t");
        }
    }

    public static void writeIndent(final @NotNull XMLStreamWriter writer, final int level) throws XMLStreamException {
        indent(writer, level);
    }

    /**
     * Writes the value's text as it is.
     */
    public static void writeElement(final @NotNull XMLStreamWriter writer, final @Nullable Object value,
                                    final @NotNull String name, final int level) throws XMLStreamException {
        // Returning before indent means a null value leaves no stray tabs or blank line in the
        // output.
        if (value == null) {
            return;
        }
        // An Integer 42 becomes "42"; the stream writer escapes characters such as & and <, but
        // nothing is Base64 encoded here.
        writeRaw(writer, String.valueOf(value), name, level);
    }

    /**
     * Writes the bytes as Base64.
     */
    public static void writeElement(final @NotNull XMLStreamWriter writer, final @Nullable byte[] value,
                                    final @NotNull String name, final int level) throws XMLStreamException {
        if (value == null) {
            return;
        }
        // For example, the bytes 1, 2, 3 become "AQID".
        writeRaw(writer, base64.encode(value), name, level);
    }

    /**
     * Writes the text's UTF-8 bytes as Base64.
     */
    public static void writeTextElement(final @NotNull XMLStreamWriter writer, final @Nullable String value,
                                        final @NotNull String name, final int level) throws XMLStreamException {
        if (value == null) {
            return;
        }
        // Encoding the UTF-8 bytes carries any character, even ones XML forbids; for example, "hi"
        // becomes "aGk=".
        writeRaw(writer, base64.encode(value.getBytes(StandardCharsets.UTF_8)), name, level);
    }

    public static void writeBase64Element(final @NotNull XMLStreamWriter writer, final @Nullable String value,
                                          final @NotNull String name, final int level) throws XMLStreamException {
        writeTextElement(writer, value, name, level);
    }

    /**
     * Writes the user properties as a "user-properties" element holding one "user-property" (name
     * and value, both Base64) each.
     */
    public static void writeElement(final @NotNull XMLStreamWriter writer, final @Nullable EventPayload userProperties,
                                    final int level) throws XMLStreamException {
        // A null payload or an empty list writes nothing, not even an empty user-properties
        // element.
        if (userProperties == null || userProperties.getEventIds().isEmpty()) {
            return;
        }
        indent(writer, level);
        writer.writeStartElement("user-properties");
        // The newline after the start tag puts each child on its own line: properties at level +
        // 1, their fields at level + 2.
        writer.writeCharacters("\n");
        for (final NameValue property : userProperties.getEventIds()) {
            indent(writer, level + 1);
            writer.writeStartElement("user-property");
            writer.writeCharacters("\n");
            writeTextElement(writer, property.getName(), "name", level + 2);
            writeTextElement(writer, property.getValue(), "value", level + 2);
            // Indents the closing tag to the same level as its start tag.
            indent(writer, level + 1);
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }
        indent(writer, level);
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    public static void writeProperties(final @NotNull XMLStreamWriter writer, final @Nullable EventPayload userProperties,
                                       final int level) throws XMLStreamException {
        writeElement(writer, userProperties, level);
    }

    /**
     * Writes one "subscription-identifier" element per identifier.
     */
    public static void writeProperties(final @NotNull XMLStreamWriter writer, final @Nullable List<Integer> subscriptionIdentifiers,
                                       final int level) throws XMLStreamException {
        // Null writes nothing; otherwise each identifier becomes a sibling element at the same
        // level through the Object overload, which also skips a null identifier inside the list.
        if (subscriptionIdentifiers == null) {
            return;
        }
        for (final Integer identifier : subscriptionIdentifiers) {
            writeElement(writer, identifier, "subscription-identifier", level);
        }
    }

    public static void writeElement(final @NotNull XMLStreamWriter writer, final @Nullable List<Integer> subscriptionIdentifiers,
                                    final int level) throws XMLStreamException {
        writeProperties(writer, subscriptionIdentifiers, level);
    }

    /**
     * True if the text can not be written into XML as it is: characters XML 1.0 does not allow,
     * other control characters, or white space at its ends (which a reader may drop).
     */
    public static boolean needsBase64(final @Nullable String text) {
        // Null and empty strings never need encoding.
        if (text == null || text.isEmpty()) {
            return false;
        }
        // For example, " a" or "a\n" needs Base64 because of the white space at one end.
        if (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1))) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Flags C0 controls below 0x20 (tab, newline and carriage return included), C1
            // controls 0x7F to 0x9F, and the noncharacters 0xFFFE and 0xFFFF.
            if (c < 0x20 || (c >= 0x7F && c <= 0x9F) || c == 0xFFFE || c == 0xFFFF) {
                return true;
            }
            // A high surrogate must be followed by a low one, and i++ then skips the pair's second
            // half. A low surrogate reached here was not consumed by a pair, so it stands alone
            // and is rejected.
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) {
                    return true;
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every element writer ends here: the caller's indent, then the element, then a newline, which
     * keeps one element per line.
     */
    private static void writeRaw(final @NotNull XMLStreamWriter writer, final @NotNull String text,
                                 final @NotNull String name, final int level) throws XMLStreamException {
        indent(writer, level);
        writer.writeStartElement(name);
        writer.writeCharacters(text);
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }
}
