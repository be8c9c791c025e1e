// Host-side stand-in (test scope) for Google Play services' fused location provider, which needs the
// Play services app that a Robolectric device lacks (its client never gets a location). This shadow of
// LocationServices hands out a FusedLocationProviderClient that answers from the device's own
// LocationManager (under Robolectric its shadow; a test sets the device's location with
// ShadowLocationManager.simulateLocation): the last location is the newest last-known location of
// its providers, updates are that LocationManager's updates. Only the members the app calls are
// served. Registered for all tests in src/test/resources/robolectric.properties.
package de.vallador.host;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

  @Implementation
  protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, args) -> {
          String name = method.getName();
          // Here the last location is only the provider fix with the newest time, or null when no
          // provider has one, with no fusing of sources as the real client does.
          if (name.equals("getLastLocation") && args == null) {
            return Tasks.forResult(lastLocation(manager));
          }
          if (name.equals("requestLocationUpdates") && args.length == 3
              && args[1] instanceof LocationCallback && args[2] instanceof Looper) {
            LocationCallback callback = (LocationCallback) args[1];
            LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            listeners.put(callback, listener);
            // Each provider is subscribed on its own with no minimum distance, so unlike the fused
            // provider the callback gets every provider's fixes separately, one LocationResult per
            // fix.
            for (String provider : manager.getAllProviders()) {
              manager.requestLocationUpdates(provider, ((LocationRequest) args[0]).getIntervalMillis(), 0f,
                  listener, (Looper) args[2]);
            }
            return Tasks.forResult(null);
          }
          if (name.equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
            LocationListener listener = listeners.remove(args[0]);
            if (listener != null) {
              manager.removeUpdates(listener);
            }
            return Tasks.forResult(null);
          }
          switch (name) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "FusedLocationProviderClient (host stand-in)";
            default: throw new UnsupportedOperationException(name + " is not served by the host stand-in");
          }
        });
  }

  private static Location lastLocation(LocationManager manager) {
    Location newest = null;
    for (String provider : manager.getAllProviders()) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getTime() > newest.getTime())) {
        newest = location;
      }
    }
    return newest;
  }
}
