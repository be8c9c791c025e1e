// Host-side stand-in (test scope) for the device's credential store, android.credentials.CredentialManager.
// Robolectric has a CredentialManager service object but nothing behind it, so its calls never answer.
// This shadow answers as a device without any password manager: reading finds no credential, and
// there is nowhere to save one. It keeps the requests it was asked, in order, for the tests.
// Registered for all tests in src/test/resources/robolectric.properties.
package de.vallador.host;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowCredentialManager {

  /** The GetCredentialRequest and CreateCredentialRequest objects asked for so far (tests clear it). */
  public static final List<Object> requests = new CopyOnWriteArrayList<>();

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    requests.add(request);
    // The cancellation signal and the request's options are ignored; the same error is always
    // posted through the executor, whatever the request asks.
    executor.execute(() -> callback.onError(new GetCredentialException(
        GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials saved on this device")));
  }

  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    requests.add(request);
    executor.execute(() -> callback.onError(new CreateCredentialException(
        CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No credential provider on this device")));
  }
}
