/*
 * Something that can produce a copy of itself through copy().
 */
package com.melrerel.internal.commandstore;

public interface Model {
    Model copy();
}
