/*
 * Registers regions loaded from the server as Play Services geofences and reports progress to a
 * caller's callback as status strings. Each static entry point builds a new instance, which sets
 * up a fused location provider, a geofencing client and a broadcast PendingIntent, and then has
 * Dagger inject the executor and the geofencing processor. Starting begins location updates and
 * loads regions on the executor. When the load succeeds, existing geofences are removed, up to 100
 * new ones are registered, and the region list, version and update time are cached in shared
 * preferences. Stopping ends location updates, removes the geofences and resets that cache.
 */
package com.melrerel.internal.geo.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melrerel.MelrerelOptions;
import com.melrerel.internal.Configuration;
import com.melrerel.internal.device.GeofencingProcessor;
import com.melrerel.internal.di.ConfigurationModule;
import com.melrerel.internal.di.ContextModule;
import com.melrerel.internal.di.DaggerGeofenceComponent;
import com.melrerel.internal.di.NetworkModule;
import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.geo.Region;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.network.exception.NoNetworkException;
import com.melrerel.internal.network.response.Response;
import com.melrerel.internal.network.response.region.RegionsPayload;
import com.melrerel.internal.util.ResultCallback;
import com.melrerel.internal.util.SharedPreferenceUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

public class MappGeofencingClient {
    private FusedLocationProvider locationProvider;
    private GeofencingClient geofencingClient;
    /**
     * The same PendingIntent is passed to both addGeofences and removeGeofences. Every instance
     * builds an equal one (request code 102, same receiver), so a fresh instance can remove
     * geofences that an earlier instance registered.
     */
    private PendingIntent geofencePendingIntent;
    private final Logger devLog;
    private SharedPreferenceUtil sharedPreferenceUtil;

    /**
     * The callback may be null. Every status report goes through reportGeofenceStatus, which skips
     * the call in that case.
     */
    private ResultCallback<String> callback;

    @Inject
    EventBus eventBus;
    @Inject
    ScheduledExecutorService executorService;
    @Inject
    GeofencingProcessor geofencingProcessor;


    /**
     * init must run before the Dagger build, because getConfiguration reads sharedPreferenceUtil
     * and init is what assigns it. Reversing the order would make getConfiguration dereference a
     * null field.
     */
    private MappGeofencingClient(Context applicationContext) {
        devLog = LoggerFactory.getDevLogger();
        init(applicationContext.getApplicationContext());
        DaggerGeofenceComponent.builder()
                .contextModule(new ContextModule(applicationContext))
                .configurationModule(new ConfigurationModule(getConfiguration()))
                .build().inject(this);
    }
    /**
     * The callback is set after construction, so the static entry points set it before calling
     * start or stop. Any status produced inside the constructor could not reach it.
     */
    private void setCallback(ResultCallback<String> callback) {
        this.callback = callback;
    }

    private void init(Context context) {
        devLog.d("MappGeofencingClient created!");

        this.locationProvider = new FusedLocationProvider(context)
                .setInterval(10)
                .setFastestInterval(5);
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);

        // Above API level R a mutability flag must be given. MUTABLE lets Play Services fill the
        // geofence transition extras into the intent it delivers; older versions use
        // UPDATE_CURRENT instead.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 102, intent,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        sharedPreferenceUtil = SharedPreferenceUtil.getInstance();
        // This build also supplies a NetworkModule, which the constructor's second build does not.
        // Both read the configuration only after sharedPreferenceUtil has been assigned just
        // above.
        DaggerGeofenceComponent.builder()
                .contextModule(new ContextModule(context))
                .networkModule(new NetworkModule())
                .configurationModule(new ConfigurationModule(getConfiguration()))
                .build().inject(this);


    }

    /**
     * Returns once the load task is submitted. The region result and its status arrive later from
     * the executor thread or from the geofencing Task listeners.
     */
    private void start() {
        devLog.d("Starting client...");
        locationProvider.startLocationUpdates();
        getRegions();
    }

    /**
     * Any exception thrown while stopping updates or clearing regions is reported as
     * GEOFENCE_ERROR_STOPPING. The removeGeofences Task is not observed, so STOPPED_OK is sent as
     * soon as the removal request has been issued.
     */
    private void stop() {
        try{
            locationProvider.stopLocationUpdates();
            clearAllMonitoredRegions();
            if (callback != null) {
                callback.onResult("GEOFENCE_STOPPED_OK");
            }
        }catch (Exception e){
            reportGeofenceStatus("GEOFENCE_ERROR_STOPPING");
        }

    }

    //region static access methods
    public static void startGeofencing(Context context, ResultCallback<String> callback) {
        MappGeofencingClient client = new MappGeofencingClient(context);
        client.setCallback(callback);
        client.start();
    }

    /**
     * A new instance is built here as well. Because the PendingIntent is equal,
     * clearAllMonitoredRegions still removes geofences registered by the instance that started
     * them.
     */
    public static void stopGeofencing(Context context, ResultCallback<String> callback) {
        MappGeofencingClient client = new MappGeofencingClient(context);
        client.setCallback(callback);
        client.stop();
    }

    /**
     * No callback is set, so every status from this refresh is dropped. Location updates are not
     * started either; only the regions are reloaded.
     */
    public static void updateRegions(Context context) {
        MappGeofencingClient client = new MappGeofencingClient(context);
        client.getRegions();
    }
    //endregion

    private void getRegions() {
        devLog.d("Getting location...");
        final Runnable task = () -> {
                // Runs on the injected executor, so the processor's network call stays off the
                // caller's thread.
                Response response = geofencingProcessor.loadGeofenceRegions();
                if (response.isSuccess()) {
                    //first remove all existing regions from Android region monitoring service
                    geofencingClient.removeGeofences(geofencePendingIntent);

                    //then get new regions from server response (convert to native geofence and monitor)
                    RegionsPayload regionsPayload = null;
                    if (response.getData() != null) {
                        regionsPayload = (RegionsPayload) response.getData().getPayload();
                    }
                    if (regionsPayload != null) {
                        monitorRegions( regionsPayload.getRegions(),regionsPayload.getVersion());
                    }
                } else {
                    // A missing connection gets its own status. Every other failure, including a
                    // null error, maps to FAILED_GETTING_REGIONS.
                    if (response.getError() instanceof NoNetworkException) {
                        reportGeofenceStatus("GEOFENCE_NO_INTERNET_CONNECTION");
                        devLog.e(response.getError());
                    } else {
                        reportGeofenceStatus("GEOFENCE_FAILED_GETTING_REGIONS");
                        String msg = response.getError() != null ? response.getError().getMessage() : "Unknown error";
                        devLog.e(response.getError(),"Get Region failed",msg);
                    }
                }
            };

        executorService.submit(task);
    }

    /**
     * The cached timestamp is wall-clock time in epoch milliseconds, taken when registration
     * succeeded rather than when the regions were fetched.
     */
    private void updateGeoRegionsData(List<Region> regionsList, int regionsVersion) {
        sharedPreferenceUtil.setRegionsList(regionsList);
        sharedPreferenceUtil.setRegionsVersion(regionsVersion);
        //also update most recent regions updated time
        Date currentTime = Calendar.getInstance().getTime();
        sharedPreferenceUtil.setRegionUpdatedDate(currentTime.getTime());
    }

    //region Geofence Helper
    private GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, an enter event fires right away for any geofence the device
        // is already inside when it is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private void monitorRegions(List<Region> regions, int version) {
        devLog.i("monitor regions start");
        List<Geofence> geofences = new ArrayList<>();

        List<Region> fresh_regions = regions;
        final List<Region> regionsToStore = new ArrayList<>();

        // A null or empty list returns without registering anything, without touching the cache
        // and without reporting a status.
        if (fresh_regions == null || fresh_regions.isEmpty()) {
            return;
        }
        // at most 100 regions are monitored
        if (fresh_regions.size() > 100) {
            fresh_regions = fresh_regions.subList(0, 100);

            regionsToStore.addAll(fresh_regions.subList(0, 100));
        } else {
            // regionsToStore is a new list, so the success listener stores the regions as they
            // were at this point.
            regionsToStore.addAll(fresh_regions);
        }


        //convert the Region to Geofence object and add it to list
        for (Region region : fresh_regions) {
            // Regions whose toGeofence returns null are left out of monitoring but are still
            // cached. Three regions with one null geofence register 2 geofences and store 3
            // regions.
            Geofence geofence = region.toGeofence();
            if (geofence != null) geofences.add(geofence);
        }

        //fill geofencingClient
        geofencingClient
                .addGeofences(getGeofencingRequest(geofences), geofencePendingIntent)
                .addOnSuccessListener(task -> {
                    sharedPreferenceUtil.setGeofenceStarted(true);
                    //update cache
                    updateGeoRegionsData(regionsToStore, version);

                    reportGeofenceStatus("GEOFENCE_STARTED_OK");
                    devLog.d("geofences added!", Arrays.toString(geofences.toArray()));
                })
                .addOnFailureListener(exception -> {
                    // Only ApiException carries a geofence status code to map. Any other exception
                    // becomes GENERAL_ERROR.
                    if (exception instanceof ApiException) {
                        resolveGeofenceFailure((ApiException) exception);
                    } else {
                        reportGeofenceStatus("GEOFENCE_GENERAL_ERROR");
                        devLog.e("GEOFENCE ERROR: " + exception);
                    }
                });
    }

    private void resolveGeofenceFailure(ApiException exception) {
        // Each known GeofenceStatusCodes value maps to its own status string, and any other code
        // falls back to GENERAL_ERROR with the exception message logged.
        switch (exception.getStatusCode()) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                reportGeofenceStatus("GEOFENCE_LOCATION_NOT_ACCURATE");
                devLog.e("GEOFENCE ERROR: Location is disabled or Improved Location Accuracy is disabled.");
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                reportGeofenceStatus("GEOFENCE_TOO_MANY_GEOFENCES");
                devLog.e("GEOFENCE ERROR: Your app has registered more than 100 geofences.");
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                reportGeofenceStatus("GEOFENCE_TOO_MANY_PENDING_INTENTS");
                devLog.e("GEOFENCE ERROR: You have provided more than 5 different PendingIntents");
                break;
            case GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION:
                reportGeofenceStatus("GEOFENCE_LOCATION_PERMISSIONS_NOT_GRANTED");
                devLog.e("GEOFENCE ERROR: Required location permissions are not granted!");
                break;
            case GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT:
                reportGeofenceStatus("GEOFENCE_TOO_MANY_GEOFENCE_CALLS");
                devLog.e("GEOFENCE ERROR: Your app has been adding Geofences too frequently.");
                break;
            default:
                reportGeofenceStatus("GEOFENCE_GENERAL_ERROR");
                devLog.e("GEOFENCE ERROR: " + exception.getMessage());
                break;
        }
    }

    /**
     * Resets the cache to a null list, version 0, updated date -1 and started false. The removal
     * Task itself is not awaited.
     */
    private void clearAllMonitoredRegions() {
        geofencingClient.removeGeofences(geofencePendingIntent);
        sharedPreferenceUtil.setRegionsList(null);
        sharedPreferenceUtil.setRegionsVersion(0);
        sharedPreferenceUtil.setRegionUpdatedDate(-1);
        sharedPreferenceUtil.setGeofenceStarted(false);
    }
    //endregion

    private Configuration getConfiguration() {

        MelrerelOptions melrerelOptions = sharedPreferenceUtil.resolveOptionsFromPreviousRegistration();
        return  melrerelOptions != null? new Configuration(melrerelOptions) :null;
    }

    private void reportGeofenceStatus(String status) {
        if (this.callback != null) {
            this.callback.onResult(status);
        }
    }

}
