package util;

import com.google.common.io.BaseEncoding;

/**
 * Base64 for ids and texts written into backup XML files.
 */
public final class Codecs {

    public static final BaseEncoding BASE64 = BaseEncoding.base64();

    private Codecs() {
    }
}
