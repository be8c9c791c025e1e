package com.melrerel.internal.command;

/**
 * Marks a command that sets up a state.
 */
public interface InitCommand {
}
