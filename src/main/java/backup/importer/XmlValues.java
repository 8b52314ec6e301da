/*
 * Reads typed scalar values from a StAX XMLStreamReader positioned just before an element's text.
 * Each parse method first calls advance, which moves one event forward and reports whether that
 * event is character data. If it is not, or if the text fails to convert, the method returns null
 * instead of throwing. The two attribute readers read from the current element without moving the
 * reader.
 */
package backup.importer;

import annotations.NotNull;
import annotations.Nullable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static codec.Encodings.DECODER;

public class XmlValues {

    private static final Logger logger = LoggerFactory.getLogger(XmlValues.class);

    @Nullable
    public static Boolean parseBoolean(@NotNull final XMLStreamReader reader) throws XMLStreamException {
        if (advance(reader)) {
            return null;
        }
        final String text = reader.getText();
        // Only true or false in any letter case is accepted; e.g. "TRUE" gives true, while "yes"
        // or "1" give null rather than the false that Boolean.parseBoolean alone would return.
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            return null;
        }
        return Boolean.parseBoolean(text);
    }

    @Nullable
    public static String parseString(@NotNull final XMLStreamReader reader) throws XMLStreamException {
        if (advance(reader)) {
            return null;
        }
        // Returns the text of this one CHARACTERS event; a reader without coalescing may split
        // long text across several such events.
        return reader.getText();
    }

    @Nullable
    public static Integer parseInteger(@NotNull final XMLStreamReader reader) throws XMLStreamException {
        if (advance(reader)) {
            return null;
        }
        try {
            // Non-numeric or out-of-range text, e.g. "12a" or "3000000000", yields null.
            return Integer.parseInt(reader.getText());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public static Long parseLong(@NotNull final XMLStreamReader reader) throws XMLStreamException {
        if (advance(reader)) {
            return null;
        }
        try {
            return Long.parseLong(reader.getText());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public static byte[] parseBytes(@NotNull final XMLStreamReader reader) throws XMLStreamException {
        if (advance(reader)) {
            return null;
        }
        try {
            // Any exception from DECODER becomes null, so malformed text looks the same to callers
            // as missing text.
            return DECODER.decode(reader.getText());
        } catch (final Exception e) {
            return null;
        }
    }

    @Nullable
    public static Long parseLongAttribute(
            @SuppressWarnings("SameParameterValue") @NotNull final XMLStreamReader reader,
            @NotNull final String attributeName) {
        // A null namespace matches the attribute by its local name alone.
        final String attributeValue = reader.getAttributeValue(null, attributeName);
        if (attributeValue != null) {
            try {
                return Long.parseLong(attributeValue);
            } catch (final NumberFormatException e) {
                logger.debug("Could not parse '{}' attribute since it is no number: {}", attributeName, attributeValue);
            }
        }
        return null;
    }

    /**
     * Unlike parseLongAttribute, an unparseable value maps to Long.MAX_VALUE, while a missing
     * attribute still gives null.
     */
    @Nullable
    public static Long parseLongAttributeOrMax(
            @SuppressWarnings("SameParameterValue") @NotNull final XMLStreamReader reader,
            @NotNull final String attributeName) {
        final String attributeValue = reader.getAttributeValue(null, attributeName);
        if (attributeValue != null) {
            try {
                return Long.parseLong(attributeValue);
            } catch (final NumberFormatException e) {
                logger.debug("Could not parse '{}' attribute since it is no number: {}", attributeName, attributeValue);
                return Long.MAX_VALUE;
            }
        }
        return null;
    }

    // Moves to the next event; true if there is no character content to read.
    private static boolean advance(@NotNull final XMLStreamReader reader) throws XMLStreamException {
        // With no events left nothing is consumed, and every caller returns null.
        if (!reader.hasNext()) {
            return true;
        }
        // The event is consumed even when it is not text, so an empty element such as <a></a>
        // leaves the reader on its END_ELEMENT and the caller returns null.
        reader.next();
        return reader.getEventType() != XMLStreamConstants.CHARACTERS;
    }
}
