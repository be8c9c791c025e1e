package com.melrerel.internal.service;

/**
 * An extension the options can name; Configuration keeps the list.
 */
public interface MelrerelPlugin {
}
