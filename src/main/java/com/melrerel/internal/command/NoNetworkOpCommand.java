package com.melrerel.internal.command;

/**
 * Marks a command that only changes the local state.
 */
public interface NoNetworkOpCommand {
}
