package codec;

import java.util.Base64;

/**
 * Base64 decoder for the byte values of backup XML files.
 */
public final class Encodings {

    public static final Base64.Decoder DECODER = Base64.getDecoder();

    private Encodings() {
    }
}
