package com.melrerel.push;

/**
 * How pushes are shown; Configuration keeps the choice from the options.
 */
public enum NotificationMode {
}
