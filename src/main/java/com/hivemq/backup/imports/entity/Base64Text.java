/*
 * Turns Base64 text from backup XML into UTF-8 strings; null passes through, and decodeIf leaves
 * text unchanged when it is not encoded.
 */
package com.hivemq.backup.imports.entity;

import annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64 texts of backup XML files.
 */
final class Base64Text {

    private Base64Text() {
    }

    static @Nullable String decode(final @Nullable String text) {
        if (text == null) {
            return null;
        }
        // Trimmed first because the basic decoder throws IllegalArgumentException on whitespace;
        // e.g. "aGk=\n" decodes to "hi".
        return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }

    static @Nullable String decodeIf(final boolean encoded, final @Nullable String text) {
        return encoded ? decode(text) : text;
    }
}
