/*
 * Builds the NetworkRequest for one networkable of type T.
 */
package com.melrerel.internal.network.request;

import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.Networkable;

public interface NetworkRequestFactory<T extends Networkable> {
    NetworkRequest createNetworkRequest(T networkable);
}
