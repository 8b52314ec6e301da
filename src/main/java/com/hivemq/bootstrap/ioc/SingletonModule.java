package com.hivemq.bootstrap.ioc;

import com.google.inject.AbstractModule;

import java.util.Objects;

/**
 * A module that is installed once however often it is installed: two modules with equal keys are
 * equal, and Guice skips a module equal to one it already installed.
 */
public abstract class SingletonModule<T> extends AbstractModule {

    private final T key;

    protected SingletonModule(final T key) {
        this.key = key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SingletonModule && Objects.equals(key, ((SingletonModule<?>) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
