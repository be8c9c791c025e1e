/*
 * Holds the SDK's single instance and routes every public call through one path. execute() holds
 * commands back until start() has run, then applies each to a copy of the local Device and hands
 * it to a single-thread executor. On that thread send() builds the request, posts it, and folds
 * the server's DevicePayload back into the local Device through a Register command. Queries go
 * through ask(), which skips the local change and reports through mainHandler. start() must run
 * before anything is sent, since it creates the configuration, network client and request factory
 * that send() uses.
 */
package com.melrerel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrerel.internal.Configuration;
import com.melrerel.internal.api.DeviceApiRequestFactory;
import com.melrerel.internal.api.command.GetAlias;
import com.melrerel.internal.api.command.GetCustomAttributes;
import com.melrerel.internal.api.command.PushOptInOut;
import com.melrerel.internal.api.command.Register;
import com.melrerel.internal.api.command.SetCustom;
import com.melrerel.internal.command.Command;
import com.melrerel.internal.device.DeviceIdProducer;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.model.Device;
import com.melrerel.internal.network.NetworkClient;
import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.impl.HttpNetworkClient;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.network.response.Response;
import com.melrerel.internal.network.response.device.DevicePayload;
import com.melrerel.internal.network.response.device.DeviceResponseParser;
import com.melrerel.internal.util.NamedThreadsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The SDK's entry point. instance() answers at once, also before init: until then the state is
 * empty, commands wait and questions to the server fail. Commands change the local device state
 * at once and go to the device API one after the other on a background thread; every answer
 * brings the device as the server knows it, which is kept and brings alias and push state in line.
 * Callbacks run on the main thread.
 */
public class Melrerel {

    /**
     * Created eagerly, so instance() never returns null and commands given before init collect on
     * this object.
     */
    private static final Melrerel INSTANCE = new Melrerel();
    /**
     * Passed to onError when a server question is asked before start has run.
     */
    private static final String NOT_INITIALISED = "Melrerel is not initialised";

    private final Logger devLog = LoggerFactory.getDevLogger();
    /**
     * One thread, so sends run one at a time in the order they were submitted; the factory marks
     * the thread as daemon.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadsFactory("Melrerel"));
    /**
     * Every callback is posted here, so callers get results on the main thread even though the
     * work ran on the executor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's lock, since execute and start are both synchronized; start replays
     * the commands in the order given, after the Register, and then empties the list.
     */
    private final List<Command<Device>> pendingCommands = new ArrayList<>();

    /**
     * Assigned in start before ready becomes true; execute and ask only hand work to send after
     * they see ready, so send finds these three fields set.
     */
    private Configuration configuration;
    private NetworkClient networkClient;
    private NetworkRequestFactoryProducer requestFactoryProducer;
    /**
     * Local device state, replaced as a whole by applyLocally, which gives each command a copy
     * rather than the current object; null until the first command is applied.
     */
    private volatile Device device;
    /**
     * Last payload from a successful answer; written on the executor in send and read by
     * getDmcDeviceInfo from any thread, hence volatile.
     */
    private volatile DevicePayload devicePayload;
    /**
     * Set to true once in start and never reset; ask reads it without taking the lock.
     */
    private volatile boolean ready;

    private Melrerel() {
    }

    public static Melrerel instance() {
        return INSTANCE;
    }

    /**
     * Registers the device with the server named in the options, then sends the commands given
     * before.
     */
    public static void init(Context context, MelrerelOptions options) {
        // The application context is used both for the device id and for the Device built for the
        // Register command.
        INSTANCE.start(context.getApplicationContext(), options);
    }

    /**
     * Because execute takes the same lock, a command given on another thread during start waits
     * until the replay is done, so it is sent after the held-back commands.
     */
    private synchronized void start(Context context, MelrerelOptions options) {
        configuration = new Configuration(options);
        networkClient = new HttpNetworkClient(HttpsURLConnection.getDefaultSSLSocketFactory());
        requestFactoryProducer = new NetworkRequestFactoryProducer(new DeviceApiRequestFactory(
                configuration.baseUrl, configuration.sdkKey, DeviceIdProducer.getId(context)));
        // Must be set before the execute calls below; otherwise they would only add the Register
        // and the replayed commands back to pendingCommands.
        ready = true;
        // Register is submitted first, so the executor sends it before every held-back command.
        execute(new Register(Device.createDevice(context)));
        for (Command<Device> command : pendingCommands) {
            execute(command);
        }
        pendingCommands.clear();
    }

    public boolean isReady() {
        return ready;
    }

    public String getAlias() {
        // Read once into a local, so a replacement of the volatile field between the null check
        // and the field access cannot cause a null dereference.
        Device current = device;
        return current != null ? current.alias : null;
    }

    public boolean isPushEnabled() {
        Device current = device;
        // False while no device exists yet.
        return current != null && current.pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        execute(new PushOptInOut(pushEnabled));
    }

    public void setAttribute(String key, String value) {
        execute(new SetCustom.StringAttribute(key, value));
    }

    public void setAttribute(String key, int value) {
        execute(new SetCustom.NumericAttribute(key, value));
    }

    /**
     * A null value removes the attribute, on the device and on the server.
     */
    public void removeAttribute(String key) {
        execute(new SetCustom.StringAttribute(key, null));
    }

    /**
     * The named attributes that are set, as text; with fromServer false from the local state.
     */
    public void getCustomAttributes(boolean fromServer, List<String> keys, GetCustomAttributesCallback callback) {
        // The local path runs only when a device exists; otherwise the call falls through to the
        // server, which fails with NOT_INITIALISED before start. Example: keys [a, b] with only a
        // set gives {a=value}, so keys without a value are left out.
        if (!fromServer && device != null) {
            Map<String, String> attributes = new HashMap<>();
            for (String key : keys) {
                String value = device.getAttributeStringValue(key);
                if (value != null) {
                    attributes.put(key, value);
                }
            }
            // Posted even though the map is ready, so the callback always runs later and on the
            // main thread.
            mainHandler.post(() -> callback.onSuccess(attributes));
            return;
        }
        // The server may send more attributes than were asked for; only requested keys that are
        // present are kept, and attributes the server sent as JSON null are already absent from
        // the payload.
        ask(new GetCustomAttributes(keys), payload -> {
            Map<String, String> attributes = new HashMap<>();
            for (String key : keys) {
                if (payload.getAttributes().containsKey(key)) {
                    attributes.put(key, payload.getAttributes().get(key));
                }
            }
            callback.onSuccess(attributes);
        }, callback::onError);
    }

    /**
     * The alias the server holds; with fromServer false the local one.
     */
    public void getAliasFromServer(boolean fromServer, GetAliasCallback callback) {
        // Same local shortcut as getCustomAttributes: it needs a device, and the callback is still
        // posted to the main thread.
        if (!fromServer && device != null) {
            String alias = getAlias();
            mainHandler.post(() -> callback.onSuccess(alias));
            return;
        }
        // The alias is null when the server's payload has no alias or a JSON null there.
        ask(new GetAlias(), payload -> callback.onSuccess(payload.getAlias()), callback::onError);
    }

    /**
     * The fields of the device the server sent last (dmcUserId, udidHashed, alias, pushEnabled,
     * pushToken), or null before the first answer.
     */
    public Map<String, Object> getDmcDeviceInfo() {
        // Read once, so all five fields come from the same answer.
        DevicePayload payload = devicePayload;
        if (payload == null) {
            return null;
        }
        // A new map on each call, so a caller changing it does not touch SDK state.
        Map<String, Object> info = new HashMap<>();
        info.put("dmcUserId", payload.getDmcUserId());
        info.put("udidHashed", payload.getUdidHashed());
        info.put("alias", payload.getAlias());
        info.put("pushEnabled", payload.isPushEnabled());
        info.put("pushToken", payload.getPushToken());
        return info;
    }

    /**
     * Before start, the command is only stored and the local state is left alone until the replay.
     * After start, the local change comes first, so the getters reflect it at once, and then the
     * send is queued.
     */
    private synchronized void execute(Command<Device> command) {
        if (!ready) {
            pendingCommands.add(command);
            return;
        }
        applyLocally(command);
        executor.execute(() -> send(command));
    }

    private synchronized void applyLocally(Command<Device> command) {
        // A null device is passed as is, so the first command applied gets null.
        device = command.apply(device != null ? device.copy() : null);
    }

    private interface PayloadConsumer {
        void accept(DevicePayload payload);
    }

    private interface ErrorConsumer {
        void accept(String errorMessage);
    }

    /**
     * Uses the same executor as commands, so the answer comes after every command given earlier
     * has been sent.
     */
    private void ask(Command<Device> question, PayloadConsumer onSuccess, ErrorConsumer onError) {
        // Unlike commands, questions are not held back; they fail at once, still through the main
        // thread.
        if (!ready) {
            mainHandler.post(() -> onError.accept(NOT_INITIALISED));
            return;
        }
        executor.execute(() -> {
            // send() also merges a successful payload into the local device, just as it does for
            // commands.
            Response<DevicePayload> response = send(question);
            // A success without a payload counts as a failure.
            DevicePayload payload = response.isSuccess() ? response.getData().getPayload() : null;
            if (payload != null) {
                mainHandler.post(() -> onSuccess.accept(payload));
            } else {
                Exception error = response.getError();
                // Without an exception (a success with no payload) a fixed text is used; otherwise
                // the exception's message, or its toString when the message is null.
                String message = error == null ? "No device in the answer"
                        : error.getMessage() != null ? error.getMessage() : error.toString();
                mainHandler.post(() -> onError.accept(message));
            }
        });
    }

    /**
     * Runs on the executor, so requests reach the server in the order they were given.
     */
    private Response<DevicePayload> send(Command<Device> command) {
        // The producer returns the device API factory for every Command.
        NetworkRequest request = requestFactoryProducer.getNetworkRequestFactory(command).createNetworkRequest(command);
        Response<DevicePayload> response = networkClient.sendRequest(request, new DeviceResponseParser());
        DevicePayload payload = response.isSuccess() ? response.getData().getPayload() : null;
        if (payload != null) {
            // The payload is stored before the merge, so getDmcDeviceInfo already sees it.
            devicePayload = payload;
            // Starts from a copy of the current local device, so local fields are kept and only
            // alias, push state and push token take the server's values.
            Device fromServer = device.copy();
            fromServer.alias = payload.getAlias();
            fromServer.pushEnabled = payload.isPushEnabled();
            fromServer.setPushToken(payload.getPushToken());
            // Applied through applyLocally, so the replacement happens under the lock and the
            // command receives yet another copy.
            applyLocally(new Register(fromServer));
        } else {
            // On failure the local change made in execute stays in place; only this log line
            // records the failure.
            devLog.e(command.getType() + " failed", response.getError());
        }
        return response;
    }
}
