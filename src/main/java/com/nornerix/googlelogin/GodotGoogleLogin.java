/*
 * Runs a Google sign-in for a Godot Android game and reports the outcome to Godot as signals. It
 * tries up to three methods in turn: Credential Manager with a Google ID option, then Credential
 * Manager with the Sign in with Google option, then the GoogleSignIn intent flow. Each attempt
 * captures the counter `percobaan` and the stage `tahap`. Every later callback, timer and focus
 * poll returns early when either value has changed, so a stale attempt cannot act after a newer
 * one starts or finishes. Window-focus polling and activity pause record whether a Google screen
 * appeared, and that decides whether a cancellation ends the login or moves on to the next method.
 * A short trace of stage:note entries builds up in `jejak`; it is attached to every failure and
 * can be read back through getJejak.
 */
package com.nornerix.googlelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetCustomCredentialOption;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Plugin login Google untuk Godot (Android).
 *
 * Urutan cara login (mesin tahap) — OTOMATIS, tanpa pilihan:
 *   TAHAP 1 CREDENTIAL_AKUN  : pop-up akun langsung (GetGoogleIdOption)
 *   TAHAP 2 CREDENTIAL_JELAJAH: layar Sign in with Google (GetSignInWithGoogleOption)
 *   TAHAP 3 LAMA             : cara lama (GoogleSignIn + Intent)
 *
 * Tiap tahap merekam JEJAK berbentuk "tahap:keterangan" supaya tim bisa
 * melihat alur yang terjadi kalau ada masalah.
 *
 * Sinyal Godot:
 *   - sign_in_success(token, email, nama_layar)
 *   - sign_in_failed(kode, jejak | pesan)   kode: GAGAL | BATAL | NO_ACTIVITY | TOKEN_RUSAK
 *   - sign_out_done
 */

public class GodotGoogleLogin extends GodotPlugin {

    // Jeda & pengaman (milidetik)
    // Jeda 1: untuk deteksi fokus hilang (pindah layar).
    private static final long JEDA_PERIKSA  =    500L; // tiap setengah detik
    private static final long JEDA_TAMPIL   = 25000L; // = 25 dtk tanpa fokus hilang → anggap pop-up tidak muncul
    // Jeda 2: berapa lama game boleh punya fokus lagi setelah pop-up sempat
    // tampil, sebelum dianggap pop-up tertutup tanpa hasil.
    private static final long JEDA_DIAM     =  6000L; // 6 dtk

    // Kode tahap (mesin)
    private static final int TAHAP_BELUM     = 0;
    /**
     * The stage numbers matter to lanjut: only stage 1 moves on to stage 2, and any other value
     * goes to the legacy flow. TAHAP_BELUM means no login is running, which onMainPause checks.
     */
    private static final int TAHAP_CRED_AKUN = 1;
    private static final int TAHAP_CRED_JELAJ= 2;
    private static final int TAHAP_LAMA      = 3;

    // Request code (dibuat sendiri untuk Intent cara lama)
    private static final int KODE_MINTA_LAMA = 47201;

    /**
     * Main-looper handler that runs the timers, the focus polls and, through eksekutorUtama, the
     * Credential Manager callbacks, so the shared fields below are changed on that one thread.
     */
    private final Handler utama;
    /**
     * Attempt counter, bumped on every signIn, every stage switch and every finish. For example,
     * stage 1 captures 1 as `nomor`; an error calls lanjut, which raises it to 2, so the stage-1
     * timer that still holds 1 does nothing.
     */
    private int percobaan = 0;
    private int tahap = TAHAP_BELUM;
    /**
     * Reset at the start of each stage and set by a focus poll or by onMainPause. It decides BATAL
     * versus fallback on cancellation and stops the 25 s timer from firing.
     */
    private boolean layarTampil = false;       // apakah jendela game sempat tertutup
    // Waktu (uptimeMillis) kapan game pertama kali dapat fokus lagi setelah
    // sempat hilang, saat pop-up Google aktif.
    private long fokusKembaliSejak = 0L;
    /**
     * Handle of the credential request in flight. It is cleared once that request has a result or
     * has been cancelled, so signIn and the focus poll only cancel a live request.
     */
    private CancellationSignal sinyalBatal = null;

    /**
     * Set by signIn before any stage starts, and used as the server client ID by all three
     * methods.
     */
    private String clientId = "";
    /**
     * Cleared on each signIn. Entries are added only while its length is under 300, so the last
     * entry added may push it slightly past 300 before it stops growing.
     */
    private final StringBuilder jejak = new StringBuilder();
    /**
     * Volatile so that getJejak, which may be called from a thread other than the main one, sees
     * the latest snapshot.
     */
    private volatile String jejakTerakhir = "";

    public GodotGoogleLogin(Godot godot) {
        super(godot);
        this.utama = new Handler(Looper.getMainLooper());
    }

    // ================= Util dasar =================

    private void catatJejak(int dari, String ket) {
        if (jejak.length() < 300) {
            jejak.append(dari).append(':').append(ket).append(' ');
            // The snapshot is refreshed after every entry, with the trailing space removed.
            jejakTerakhir = jejak.toString().trim();
        }
    }

    private Executor eksekutorUtama() {
        // Executor that posts each task to the main handler, so credential callbacks run on the
        // same thread as the timers.
        return utama::post;
    }

    private void kirim(String sinyal, Object... data) {
        // Signals are emitted on Godot's render thread, not on the Android main thread where this
        // plugin's logic runs.
        getGodot().runOnRenderThread(() -> emitSignal(sinyal, data));
    }

    /** True hanya saat fokus jendela game benar-benar hilang (pop-up Google muncul). */
    private boolean jendelaGameTertutup() {
        Activity act = getActivity();
        if (act == null) return false;
        // With no activity, or if the focus query throws, the game counts as still visible, so no
        // screen is wrongly recorded as shown.
        try { return !act.hasWindowFocus(); } catch (Exception e) { return false; }
    }

    // ================= Mesin tahap =================

    private void lanjut(int tahapSekarang) {
        // The counter is bumped first, which voids every callback, timer and poll of the stage
        // being left before the next stage captures its own number.
        percobaan++;
        if (tahapSekarang == TAHAP_CRED_AKUN) {
            mulaiCredential(TAHAP_CRED_JELAJ);
        } else {
            mulaiLama();
        }
    }

    private void mulaiCredential(final int tahapIni) {
        final Activity act = getActivity();
        // Fails at once with no fallback, because every method needs an activity.
        if (act == null) { selesaiGagal("NO_ACTIVITY", "Activity belum tersedia"); return; }

        tahap = tahapIni;
        layarTampil = false;
        // Per-stage state is reset so that focus seen during the previous stage does not count for
        // this one.
        fokusKembaliSejak = 0;
        final int nomor = percobaan;
        final CancellationSignal batal = new CancellationSignal();
        // The fresh cancellation handle is stored so that a new signIn or the quiet-focus check
        // can cancel this request.
        sinyalBatal = batal;

        try {
            GetCustomCredentialOption opsi;
            // Stage 1 offers all accounts on the device, not only ones that signed in before, and
            // turns auto-select off so the user always picks one.
            if (tahapIni == TAHAP_CRED_AKUN) {
                // Langsung pop-up akun
                opsi = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(clientId)
                    .setAutoSelectEnabled(false)
                    .build();
            } else {
                // Ke layar Sign in with Google
                opsi = new GetSignInWithGoogleOption.Builder(clientId).build();
            }

            GetCredentialRequest permintaan = new GetCredentialRequest.Builder()
                    .addCredentialOption(opsi).build();

            // The request runs asynchronously; both callbacks come back on the main thread through
            // eksekutorUtama.
            CredentialManager.create(act).getCredentialAsync(
                    act, permintaan, batal, eksekutorUtama(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse respon) {
                            // Ignore a result from an attempt that has already been replaced or
                            // finished.
                            if (nomor != percobaan || tahap != tahapIni) return;
                            sinyalBatal = null;
                            tangani(respon.getCredential(), tahapIni);
                        }
                        @Override
                        public void onError(GetCredentialException e) {
                            if (nomor != percobaan || tahap != tahapIni) return;
                            sinyalBatal = null;
                            // A cancellation ends the login only if a Google screen was actually
                            // seen. Any other error, or a cancellation with no screen shown, is
                            // recorded and the next stage starts; for example, a
                            // NoCredentialException in stage 1 adds "1:NoCredentialException" and
                            // starts stage 2.
                            if (e instanceof GetCredentialCancellationException && layarTampil) {
                                selesaiGagal("BATAL", "Dibatalkan");
                            } else {
                                catatJejak(tahapIni, e.getClass().getSimpleName()
                                    + (layarTampil ? "+tampil" : ""));
                                lanjut(tahapIni);
                            }
                        }
                    });
        } catch (Exception e) {
            // If building or launching the request throws at once, the flow advances immediately
            // and this stage sets up neither the timer nor focus polling.
            catatJejak(tahapIni, "exc_" + e.getClass().getSimpleName());
            lanjut(tahapIni);
            return;
        }

        // Pengaman 1: kalau JEDA_TAMPIL (25 dtk) tanpa sama sekali fokus
        // hilang (pop-up Google tidak pernah muncul),
        // anggap pop-up itu gagal dan lanjut ke tahap berikutnya.
        utama.postDelayed(() -> {
            if (nomor != percobaan || tahap != tahapIni) return;
            // If focus loss was ever seen, or is happening now, this one-shot timer does nothing,
            // and focus polling handles the rest.
            if (layarTampil || jendelaGameTertutup()) return;
            // Cancels the pending request. Its late callback is then ignored because lanjut bumps
            // the counter before that callback can run on the main thread.
            try { batal.cancel(); } catch (Exception ignored) {}
            sinyalBatal = null;
            catatJejak(tahapIni, "tidak_tampil");
            lanjut(tahapIni);
        }, JEDA_TAMPIL);

        // Pantau fokus jendela game selama tahap ini berjalan
        periksaFokus(nomor, tahapIni);
    }

    private void mulaiLama() {
        final Activity act = getActivity();
        if (act == null) { selesaiGagal("NO_ACTIVITY", "Activity belum tersedia"); return; }

        // Focus is not polled in this stage, because the sign-in intent is expected to take focus
        // away from the game.
        tahap = TAHAP_LAMA;
        layarTampil = false;
        try {
            final GoogleSignInClient klien =
                    GoogleSignIn.getClient(act, opsiLama());
            final int nomor = percobaan;   // kunci nomor percobaan
            // Signs the legacy client out first so that the sign-in intent asks for an account
            // again. The intent is only launched if this attempt is still current when sign-out
            // completes.
            klien.signOut().addOnCompleteListener(selesai -> {
                if (nomor != percobaan || tahap != TAHAP_LAMA) return; // sudah beralih, batalkan
                try {
                    // The result comes back through onMainActivityResult, matched by
                    // KODE_MINTA_LAMA.
                    act.startActivityForResult(klien.getSignInIntent(), KODE_MINTA_LAMA);
                } catch (Exception e) {
                    selesaiGagal("GAGAL", String.valueOf(e.getMessage()));
                }
            });
        } catch (Exception e) {
            selesaiGagal("GAGAL", String.valueOf(e.getMessage()));
        }
    }

    private GoogleSignInOptions opsiLama() {
        // Asks for an ID token for clientId and for the email address, which become the token and
        // email arguments of sign_in_success.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
    }

    /**
     * Memeriksa fokus jendela game tiap JEDA_PERIKSA selama tahap masih sama:
     *  1. Tandai layarTampil saat fokus hilang (pop-up Google muncul).
     *  2. Pada tahap credential (1 dan 2): kalau game sudah punya fokus lagi
     *     selama JEDA_DIAM setelah pop-up tampil tanpa hasil, batalkan dan
     *     pindah ke cara lama.
     */
    private void periksaFokus(final int nomor, final int tahapIni) {
        // Reschedules itself every 500 ms until the counter or the stage changes, or until it
        // switches to the legacy flow.
        utama.postDelayed(() -> {
            if (nomor != percobaan || tahap != tahapIni) return;

            boolean gelap = jendelaGameTertutup();

            // Tandai kalau jendela sempat hilang (pop-up Google muncul)
            if (!layarTampil && gelap) {
                layarTampil = true;
                catatJejak(tahapIni, "fokus_pindah");
            }

            // Deteksi 2: hanya pada tahap credential, BUKAN saat Cara Lama
            // (tahap 3). Saat Cara Lama, fokus jendela game memang hilang
            // karena Intent Google, itu normal.
            if (layarTampil && (tahapIni == TAHAP_CRED_AKUN || tahapIni == TAHAP_CRED_JELAJ)) {
                if (gelap) {
                    // Losing focus again resets the quiet period, so only an unbroken stretch with
                    // focus counts.
                    fokusKembaliSejak = 0;
                } else {
                    long sekarang = SystemClock.uptimeMillis();
                    // Zero means the quiet period has not started; uptimeMillis is monotonic and
                    // well above zero while the device is running.
                    if (fokusKembaliSejak == 0) {
                        fokusKembaliSejak = sekarang;
                    } else if (sekarang - fokusKembaliSejak >= JEDA_DIAM) {
                        CancellationSignal s = sinyalBatal;
                        if (s != null) {
                            try { s.cancel(); } catch (Exception ignored) {}
                            sinyalBatal = null;
                        }
                        catatJejak(tahapIni, "diam_tertutup");
                        fokusKembaliSejak = 0;
                        // Bumping the counter before mulaiLama voids this stage's callback and
                        // timer. Even from stage 1 the flow goes straight to the legacy method and
                        // skips stage 2.
                        percobaan++;
                        mulaiLama();
                        return;
                    }
                }
            }

            periksaFokus(nomor, tahapIni);
        }, JEDA_PERIKSA);
    }

    // ================= Hasil akhir =================

    private void selesaiGagal(String kode, String pesan) {
        // Records the code in the trace, for example "1:NoCredentialException
        // 2:GetCredentialCancellationException 2:BATAL".
        catatJejak(tahap, kode);
        jejakTerakhir = jejak.toString().trim();
        // Going back to TAHAP_BELUM stops onMainPause from marking screens and makes the next
        // signIn start from stage 1; bumping the counter voids anything still pending.
        tahap = TAHAP_BELUM;
        percobaan++;
        // The message sent is the trace, then " | ", then the reason.
        kirim("sign_in_failed", kode, (jejakTerakhir + " | " + pesan).trim());
    }

    private void selesaiOk(String token, String email, String nama) {
        catatJejak(tahap, "ok");
        jejakTerakhir = jejak.toString().trim();
        tahap = TAHAP_BELUM;
        percobaan++;
        // A null email or name is sent as an empty string; the token is sent unchanged.
        kirim("sign_in_success", token, email == null ? "" : email, nama == null ? "" : nama);
    }

    private void tangani(Credential kr, int tahapIni) {
        // Only a Google ID token custom credential is accepted. Any other credential type, or a
        // token that fails to parse, moves on to the next stage instead of failing.
        if (kr instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(kr.getType())) {
            try {
                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(
                        ((CustomCredential) kr).getData());
                // The credential's id is sent as the email argument.
                selesaiOk(g.getIdToken(), g.getId(), g.getDisplayName());
            } catch (Exception e) {
                catatJejak(tahapIni, "token_" + e.getClass().getSimpleName());
                lanjut(tahapIni);
            }
        } else {
            catatJejak(tahapIni, "kredensial_lain");
            lanjut(tahapIni);
        }
    }

    // =====================================================
    // API untuk GDScript / C#  (lihat catatan di atas)
    // =====================================================

    /** Mulai login; hasil datang lewat sinyal. */
    @UsedByGodot
    public void signIn(final String webClientId) {
        if (getActivity() == null) {
            // Without an activity the failure is reported straight away and no login state is
            // touched.
            kirim("sign_in_failed", "NO_ACTIVITY", "Activity belum tersedia"); return;
        }
        runOnUiThread(() -> {
            // Cancels any request still pending; its callback will be ignored because the counter
            // is bumped below.
            CancellationSignal lama = sinyalBatal;
            if (lama != null) {
                try { lama.cancel(); } catch (Exception ignored) {}
                sinyalBatal = null;
            }
            // Must be read before any state is reset: a credential stage that never finished sends
            // this call straight to the legacy flow, and the trace then starts with "1:macet" or
            // "2:macet".
            boolean sedangCredential = (tahap == TAHAP_CRED_AKUN || tahap == TAHAP_CRED_JELAJ);
            percobaan++;
            clientId = webClientId;
            jejak.setLength(0);
            jejakTerakhir = "";

            if (sedangCredential) {
                // Tahap credential sebelumnya belum selesai → langsung pakai cara lama.
                catatJejak(tahap, "macet");
                mulaiLama();
            } else {
                mulaiCredential(TAHAP_CRED_AKUN);
            }
        });
    }

    /** Keluar. Hasil datang lewat sinyal sign_out_done. */
    @UsedByGodot
    public void signOut() {
        final Activity act = getActivity();
        // With no activity there is nothing to clear, so completion is reported at once.
        if (act == null) { kirim("sign_out_done"); return; }
        runOnUiThread(() -> {
            try {
                // Legacy sign-out runs without waiting for its result.
                GoogleSignIn.getClient(act, new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN).build()).signOut();
            } catch (Exception ignored) {}
            try {
                // sign_out_done is emitted on success, on error and when the call throws, so the
                // caller always gets it.
                CredentialManager.create(act).clearCredentialStateAsync(
                    new ClearCredentialStateRequest(), new CancellationSignal(),
                    eksekutorUtama(),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void v) { kirim("sign_out_done"); }
                        @Override public void onError(ClearCredentialException e) { kirim("sign_out_done"); }
                    });
            } catch (Exception e) { kirim("sign_out_done"); }
        });
    }

    /** Jejak percobaan terakhir untuk dicatat tim (jika perlu). */
    @UsedByGodot
    public String getJejak() {
        // Returns the trace as of the last entry or finish, even after the attempt has ended.
        return jejakTerakhir;
    }

    @Override
    public String getPluginName() { return "GodotGoogleLogin"; }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Argument counts must match the kirim calls: three strings for success, two for failure,
        // none for sign-out.
        Set<SignalInfo> s = new HashSet<>();
        s.add(new SignalInfo("sign_in_success", String.class, String.class, String.class));
        s.add(new SignalInfo("sign_in_failed", String.class, String.class));
        s.add(new SignalInfo("sign_out_done"));
        return s;
    }

    // ================= Siklus hidup Activity =================

    // Saat login berjalan dan Activity di-pause, anggap layar Google sudah
    // tampil; catat "pause" kalau sebelumnya belum tercatat tampil.
    @Override
    public void onMainPause() {
        super.onMainPause();
        if (tahap != TAHAP_BELUM) {                     // sedang login
            if (!layarTampil) catatJejak(tahap, "pause");
            // A pause during login counts as a shown Google screen, so a later cancellation ends
            // the login as BATAL instead of moving on to the next stage.
            layarTampil = true;
        }
    }

    @Override
    public void onMainActivityResult(int kodeRequest, int kodeResult, Intent intent) {
        super.onMainActivityResult(kodeRequest, kodeResult, intent);
        // Ignores other request codes, and any result that arrives after the legacy stage is no
        // longer active, for example after a new signIn or a finish.
        if (kodeRequest != KODE_MINTA_LAMA || tahap != TAHAP_LAMA) return;
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled.
            GoogleSignInAccount akun = GoogleSignIn.getSignedInAccountFromIntent(intent)
                    .getResult(ApiException.class);
            String token = akun == null ? null : akun.getIdToken();
            // A missing or empty ID token fails with TOKEN_RUSAK instead of reporting success.
            if (token != null && !token.isEmpty()) {
                selesaiOk(token, akun.getEmail(), akun.getDisplayName());
            } else {
                selesaiGagal("TOKEN_RUSAK", "Token kosong");
            }
        } catch (ApiException e) {
            int kode = e.getStatusCode();
            // The cancel status maps to BATAL; any other status maps to GAGAL with a message such
            // as "kode 10".
            selesaiGagal(kode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? "BATAL" : "GAGAL",
                kode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? "Dibatalkan" : "kode " + kode);
        } catch (Exception e) {
            selesaiGagal("GAGAL", String.valueOf(e.getMessage()));
        }
    }
}
