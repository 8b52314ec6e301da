package utils;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * Handed to every bucketed store on construction; the byte layouts themselves live in
 * {@link util.ByteUtils}.
 */
@LazySingleton
public class ByteUtil {
}
