/*
 * Base of every command: subclasses give the state change and the action name. Each instance gets
 * a random id when created; the id is kept for that instance and, as a serialized field, also when
 * the command is serialized.
 */
package com.melrerel.internal.command;

import com.melrerel.internal.network.Networkable;

import java.io.Serializable;
import java.util.UUID;

/**
 * A change of a state T. Each command has its own id, which the request carries as requestId,
 * and a type that names its action in the request.
 */
public abstract class Command<T> implements Networkable, Serializable {

    private final String id = UUID.randomUUID().toString();

    public abstract T apply(T state);

    protected abstract String getCommandType();

    public String getType() {
        return getCommandType();
    }

    public boolean alreadyAppliedToState(T state) {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }
}
