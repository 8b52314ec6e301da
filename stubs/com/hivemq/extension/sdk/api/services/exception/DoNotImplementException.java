/*
 * Stand-in for the extension SDK's exception of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.exception;

/**
 * Thrown when an extension hands in its own implementation of a type that only the node may
 * implement.
 */
public class DoNotImplementException extends RuntimeException {

    public DoNotImplementException(final String typeName) {
        super(typeName + " must not be implemented by an extension");
    }
}
