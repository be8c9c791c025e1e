/*
 * Immutable key-value pair, visible only inside the model package.
 */
package com.melrerel.internal.model;

class Attribute<T> {

    final String key;
    final T value;

    Attribute(String key, T value) {
        this.key = key;
        this.value = value;
    }
}
