/*
 * Stand-in for Google's sign-in service on the device (Play services' accounts, its Credential
 * Manager provider with the account picker, and the legacy sign-in screen), which can't be had here.
 * It holds the device's Google accounts and which one is signed in, and computes every answer from
 * what it is given: the chosen account and the server client ID of the request. Its ID tokens are
 * unsigned JWT-shaped tokens whose payload holds aud, email and name. Its state is static, because
 * androidx builds a new provider object on every call.
 */
package playservices;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleServiceStandIn implements CredentialProvider {

    /** The open account picker: the request waiting for the user. */
    private static final class Picker {
        final String serverClientId;
        final Executor executor;
        final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback;

        Picker(String serverClientId, Executor executor,
               CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            this.serverClientId = serverClientId;
            this.executor = executor;
            this.callback = callback;
        }
    }

    private static final Map<String, String> accounts = new LinkedHashMap<>();
    private static String signedIn;
    private static Picker picker;

    /** androidx builds the provider named in the app's service meta-data through this constructor. */
    public GoogleServiceStandIn(Context context) {}

    /** A device with no accounts, none signed in and no picker open. */
    public static void reset() {
        accounts.clear();
        signedIn = null;
        picker = null;
    }

    public static void addAccount(String email, String displayName) { accounts.put(email, displayName); }

    /** The email of the account signed in, or null. */
    public static String signedInAccount() { return signedIn; }

    public static boolean isPickerOpen() { return picker != null; }

    /** The user picks an account in the open picker; with the picker closed nothing happens. */
    public static void choose(String email) {
        Picker open = picker;
        if (open == null) return;
        String name = nameOf(email);
        picker = null;
        signedIn = email;
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(idToken(open.serverClientId, email, name))
                .setDisplayName(name)
                .build();
        open.executor.execute(() -> open.callback.onResult(new GetCredentialResponse(credential)));
    }

    /** The user closes the open picker without choosing. */
    public static void dismiss() {
        Picker open = picker;
        if (open == null) return;
        picker = null;
        open.executor.execute(() -> open.callback.onError(new GetCredentialCancellationException()));
    }

    /**
     * What the legacy sign-in screen returns for the intent of GoogleSignInClient.getSignInIntent():
     * the chosen account, with an ID token for the options' server client ID when they ask for one,
     * or, with no account chosen (null or empty), the cancelled status.
     */
    public static Intent signInScreenResult(Intent signInIntent, String chosenEmail) {
        if (chosenEmail == null || chosenEmail.isEmpty()) {
            return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String name = nameOf(chosenEmail);
        GoogleSignInOptions options = optionsOf(signInIntent);
        signedIn = chosenEmail;
        return accountResult(chosenEmail, name,
                options.isIdTokenRequested() ? idToken(options.getServerClientId(), chosenEmail, name) : null);
    }

    /** The sign-in screen's result holding this account. */
    public static Intent accountResult(String email, String displayName, String idToken) {
        Parcel parcel = Parcel.obtain();
        try {
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            SafeParcelWriter.writeInt(parcel, 1, 3);
            SafeParcelWriter.writeString(parcel, 2, email, false);
            SafeParcelWriter.writeString(parcel, 3, idToken, false);
            SafeParcelWriter.writeString(parcel, 4, email, false);
            SafeParcelWriter.writeString(parcel, 5, displayName, false);
            SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
            SafeParcelWriter.writeString(parcel, 9, email, false);
            SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            parcel.setDataPosition(0);
            return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.CREATOR.createFromParcel(parcel));
        } finally {
            parcel.recycle();
        }
    }

    private static String nameOf(String email) {
        if (!accounts.containsKey(email)) throw new IllegalArgumentException("No account " + email + " on the device");
        return accounts.get(email);
    }

    /** The sign-in options that the intent's configuration (field 5 of its extra "config") carries. */
    private static GoogleSignInOptions optionsOf(Intent signInIntent) {
        Parcelable config = signInIntent.getBundleExtra("config").getParcelable("config");
        Parcel parcel = Parcel.obtain();
        try {
            config.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 5) {
                    return SafeParcelReader.createParcelable(parcel, header, GoogleSignInOptions.CREATOR);
                }
                SafeParcelReader.skipUnknownField(parcel, header);
            }
            throw new IllegalArgumentException("The sign-in intent carries no options");
        } finally {
            parcel.recycle();
        }
    }

    private static String idToken(String serverClientId, String email, String name) {
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", serverClientId)
                    .put("email", email)
                    .put("name", name);
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public boolean isAvailableOnDevice() { return true; }

    /**
     * A Google ID or Sign in with Google request opens the picker, which waits for the user; with
     * no account on the device, or no Google option in the request, there is no credential.
     */
    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String serverClientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) {
                serverClientId = ((GetGoogleIdOption) option).getServerClientId();
            } else if (option instanceof GetSignInWithGoogleOption) {
                serverClientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            }
        }
        if (serverClientId == null || accounts.isEmpty()) {
            executor.execute(() -> callback.onError(new NoCredentialException()));
            return;
        }
        Picker open = new Picker(serverClientId, executor, callback);
        picker = open;
        // Cancelling the request closes the picker with no answer.
        cancellationSignal.setOnCancelListener(() -> {
            if (picker == open) picker = null;
        });
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        signedIn = null;
        executor.execute(() -> callback.onResult(null));
    }

    /** Saving credentials is not part of sign-in; the stand-in has none to offer. */
    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }
}
