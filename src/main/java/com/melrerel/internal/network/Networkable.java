/*
 * Anything with an id that can be turned into a network request.
 */
package com.melrerel.internal.network;

/**
 * Something sent to the server; its id becomes the requestId of the action.
 */
public interface Networkable {
    String getId();
}
