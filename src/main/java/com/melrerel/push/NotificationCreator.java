package com.melrerel.push;

/**
 * Builds the notifications for incoming pushes; the options may name a custom one.
 */
public interface NotificationCreator {
}
