/*
 * Receives the result of an alias lookup on the main thread; errors are dropped unless onError is
 * overridden.
 */
package com.melrerel;

/**
 * Answer of {@link Melrerel#getAliasFromServer}. One abstract method, so Kotlin callers can pass a
 * lambda; such callers ignore errors.
 */
public interface GetAliasCallback {

    void onSuccess(String alias);

    default void onError(String errorMessage) {
    }
}
