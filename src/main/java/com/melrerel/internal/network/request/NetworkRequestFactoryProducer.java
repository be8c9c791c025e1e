/*
 * Picks the request factory for a networkable from its class: every Command gets the one device
 * factory given at construction, and anything else is rejected.
 */
package com.melrerel.internal.network.request;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.network.Networkable;

/**
 * Hands out the request factory for a networkable: device commands go to the device API factory.
 */
public class NetworkRequestFactoryProducer {

    private final NetworkRequestFactory<? extends Command<?>> deviceRequestFactory;

    public NetworkRequestFactoryProducer(NetworkRequestFactory<? extends Command<?>> deviceRequestFactory) {
        this.deviceRequestFactory = deviceRequestFactory;
    }

    @SuppressWarnings("unchecked")
    public <T extends Networkable> NetworkRequestFactory<T> getNetworkRequestFactory(T networkable) {
        // Any Command, whatever its state type, gets the device factory; the unchecked cast
        // assumes that factory accepts it.
        if (networkable instanceof Command) {
            return (NetworkRequestFactory<T>) deviceRequestFactory;
        }
        // Other networkables fail at once with the class name in the message.
        throw new IllegalArgumentException("No request factory for " + networkable.getClass().getName());
    }
}
