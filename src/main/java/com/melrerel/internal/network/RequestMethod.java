/*
 * The verbs a NetworkRequest may use; GET is the Builder default.
 */
package com.melrerel.internal.network;

/**
 * name() is the HTTP verb.
 */
public enum RequestMethod {
    GET, POST, PUT, DELETE
}
