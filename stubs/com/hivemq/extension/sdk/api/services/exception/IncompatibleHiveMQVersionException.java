/*
 * Stand-in for the extension SDK's exception of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.exception;

public class IncompatibleHiveMQVersionException extends RuntimeException {

    public static final IncompatibleHiveMQVersionException INSTANCE = new IncompatibleHiveMQVersionException();

    private IncompatibleHiveMQVersionException() {
        super("A node of the cluster runs a version that does not support this call", null, false, false);
    }
}
