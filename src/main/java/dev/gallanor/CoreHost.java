/*
 * Answers core's asynchronous app calls on Android and returns each result to core through the
 * native complete call. onApp routes each call by its type prefix to one of three single-thread
 * executors, so calls of one kind run in order. answer() holds every result until started() has
 * supplied core's handle, and drops results once closing() has run. "secure." calls seal values on
 * disk: device values under a Keystore AES-GCM key, and user values under a random AES key wrapped
 * with RSA-OAEP by a master key pair whose private half is sealed under an authentication-bound
 * Keystore RSA key. "listen." calls pair loopback requests with waiting calls through Listen
 * objects, and sync answers text collation at once.
 */
package dev.gallanor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.icu.text.Collator;
import android.icu.text.RuleBasedCollator;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.security.keystore.UserNotAuthenticatedException;
import android.system.Os;

import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;

import dev.invar.Host;
import dev.invar.Keeps;
import dev.invar.Loopback;
import dev.invar.MainActivity;
import dev.invar.Picks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android's side of core's app calls: values sealed with the Android Keystore, picked and kept
 * files, loopback listeners and text collation.
 *
 * <p>Core calls {@link #onApp} and gets its answer back through {@link #complete}.
 */
final class CoreHost {

    /**
     * Written as the first header byte of master.priv and checked there. In user values it is
     * checked as the second header byte, and since it equals 1, a first byte of 1 marks the format
     * opened by decryptUserV1.
     */
    private static final byte VERSION = 1;
    /**
     * First header byte of user values whose AES key is wrapped under the master public key; those
     * are opened by decryptUserV2 with the master private key, without another prompt per value.
     */
    private static final byte VERSION_ENVELOPE = 2;
    /**
     * Additional authenticated data for the GCM seal over the master private key's PKCS#8 bytes;
     * ensureMasterPublic and openMasterPrivate must pass the same bytes or opening fails
     * authentication.
     */
    private static final byte[] MASTER_AAD =
            "stillfail-master/1".getBytes(StandardCharsets.UTF_8);
    /**
     * One OAEP spec (SHA-256 digest, MGF1 with SHA-1) for every RSA wrap and unwrap in this class;
     * changing it would leave keys wrapped earlier unopenable.
     */
    private static final OAEPParameterSpec OAEP =
            new OAEPParameterSpec("SHA-256", "", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    /** The answer to {@code "listen.next"} once a listener has ended. */
    private static final String END = "{\"end\":true}";
    /** Keystore alias of the AES key that seals device values. */
    private static final String ALIAS = "dev.gallanor.core.secure";
    /** Keystore aliases of the former app's keys. */
    private static final String FORMER_DEVICE = "stillfail-sealed-device";
    /**
     * Alias of the former app's person key; user values found only at the former path are
     * unwrapped with it by decryptUserV1.
     */
    private static final String FORMER_PERSON = "stillfail-sealed-person";
    /** Keystore alias of the RSA key, bound to the user's authentication, that wraps user values. */
    private static final String PERSON = "dev.gallanor.core.person";

    /**
     * Runs "secure." and every other unrouted call, and the self-test; a call blocked on the
     * user's prompt holds up only this queue.
     */
    private static final ExecutorService calls;
    /**
     * Runs "listen." calls, one at a time in arrival order.
     */
    private static final ExecutorService listenCalls;
    /**
     * Shared by "picked." and "kept." calls, so those two kinds run in order relative to each
     * other.
     */
    private static final ExecutorService pickedCalls;

    static {
        // What core reads about this device, set before any core thread exists.
        try {
            // The model is overwritten on every start, while the locale and device name use
            // overwrite false, so values already in the environment win.
            Os.setenv("MBUI_DEVICE_MODEL",
                    Build.MANUFACTURER + " " + Build.MODEL, true);
            Os.setenv("MBUI_LOCALE", Locale.getDefault().toLanguageTag(), false);
            // The name the user gave this device in the system settings; one of only whitespace counts as none.
            final Context app = StillfailApp.app;
            // Without an application context there is no name, and the name variable is left
            // unset.
            final String name = app == null ? null
                    : Settings.Global.getString(app.getContentResolver(), "device_name");
            // The check begins true only for a non-null name, and the loop walks whole code points
            // until the first one that is not whitespace. For " Den tablet " it ends false, so
            // "Den tablet" is set trimmed; for "  " it stays true and nothing is set.
            boolean blank = name != null;
            for (int i = 0; blank && i < name.length();
                    i += Character.charCount(name.codePointAt(i))) {
                blank = Character.isWhitespace(name.codePointAt(i));
            }
            if (name != null && !blank) {
                Os.setenv("MBUI_DEVICE_NAME", name.trim(), false);
            }
        } catch (Exception e) {
            // Any failure here is only logged, so the libraries below still load.
            Host.log("device model: " + e);
        }
        // Initialised only once per process; a loader set up elsewhere first is left in place.
        if (!NativeLoader.isInitialized()) {
            NativeLoader.init(new SystemDelegate());
        }
        System.loadLibrary("");
        // Loaded before any executor exists, so the native methods at the end of this class are
        // bound before any call can reach them.
        System.loadLibrary("invar_android");
        // A single thread per executor keeps calls of one kind in order.
        calls = Executors.newSingleThreadExecutor(
                factory("mbui-core-calls", android.os.Process.THREAD_PRIORITY_DEFAULT));
        listenCalls = Executors.newSingleThreadExecutor(
                factory("mbui-core-listen", android.os.Process.THREAD_PRIORITY_BACKGROUND));
        pickedCalls = Executors.newSingleThreadExecutor(
                factory("mbui-core-picked", android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * Set once by closing() and read under this object's lock in answer() and listen().
     */
    private boolean closed;
    /** Open listeners by their loopback id. */
    private final Map<Integer, Listen> listens = new ConcurrentHashMap<>();
    /**
     * Stays 0 until started(); answer() waits while it is 0.
     */
    private long handle;
    private final String dataDir;

    public CoreHost(final String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The AAD for user values, built from the key name. sealUserV2 and both user decrypts call it,
     * so a value copied to another key's file fails GCM authentication.
     */
    private static byte[] aad(final String key) {
        return ("" + key + "").getBytes(StandardCharsets.UTF_8);
    }

    /** Hands an answer to core, waiting until core has started; dropped once closing. */
    private void answer(final long call, final String value, final String error, final byte[] bytes) {
        // Waits on this object's monitor, which started() and closing() notify.
        synchronized (this) {
            while (handle == 0L && !closed) {
                try {
                    wait();
                } catch (final InterruptedException e) {
                    // An interrupted wait drops the answer without completing the call.
                    return;
                }
            }
            if (closed) {
                return;
            }
            // Completed while still holding the lock, so closing() cannot set closed between the
            // check above and this call.
            complete(handle, call, value, error, bytes);
        }
    }

    /** Shows the system's biometric or device credential prompt and waits for its outcome. */
    private static BiometricPrompt.CryptoObject ask(final String reason, final BiometricPrompt.CryptoObject crypto) throws SecureException, InterruptedException {
        // Must run on a worker thread: the prompt is posted to the main thread and this method
        // then blocks on the latch, so calling it from the main thread would wait forever.
        final MainActivity activity = Host.activity();
        if (activity == null || !Host.isResumed()) {
            // No prompt from the background.
            throw new SecureException("not_in_front");
        }
        // Counted down exactly once, by whichever callback or the catch below runs first.
        final CountDownLatch done = new CountDownLatch(1);
        // Holds a SecureException on failure, the result's CryptoObject, or Boolean.TRUE when the
        // result carries none.
        final Object[] got = new Object[1];
        final CancellationSignal cancel = new CancellationSignal();
        Host.mainHandler().post(() -> {
                    final BiometricPrompt.Builder prompt = new BiometricPrompt.Builder(activity)
                            .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
                    if (!reason.isEmpty()) {
                       prompt.setDescription(reason);
                    }
                    // Strong biometrics or the device PIN, pattern or password, the same kinds the
                    // person key is bound to.
                    prompt.setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                    final BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(final int code, final CharSequence message) {
                            final String error;
                            // System cancels, user cancels and the negative button all become
                            // "user_cancelled"; no enrolled biometrics or no device credential
                            // become "no_device_lock".
                            switch (code) {
                                case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                                case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                                case BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON:
                                    error = "user_cancelled";
                                    break;
                                case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                                case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL:
                                    error = "no_device_lock";
                                    break;
                                default:
                                    // Any other code keeps the system's message after the
                                    // "biometric_error: " prefix.
                                    error = "biometric_error: " + message;
                            }
                            got[0] = new SecureException(error);
                            done.countDown();
                        }

                        @Override
                        public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                            // TRUE marks success when there is no crypto object, as for
                            // secure.ask, which passes null.
                            got[0] = result.getCryptoObject() != null ? result.getCryptoObject() : Boolean.TRUE;
                            done.countDown();
                        }
                    };
                    // An exception from building or starting the prompt is turned into an error
                    // and counts down the latch, so the waiting thread is released.
                    try {
                        if (crypto != null) {
                            prompt.build().authenticate(crypto, cancel, activity.getMainExecutor(), callback);
                        } else {
                            prompt.build().authenticate(cancel, activity.getMainExecutor(), callback);
                        }
                    } catch (final RuntimeException e) {
                        got[0] = new SecureException("biometric_error: " + e.getMessage());
                        done.countDown();
                    }
                });
        // No timeout: this returns only after a callback or the catch has counted down; an
        // interrupt throws InterruptedException to the caller.
        done.await();
        // Anything other than a SecureException counts as success.
        final Object result = got[0];
        if (result instanceof SecureException) {
            throw (SecureException) result;
        }
        // Without a crypto object in the result, the one asked with is given back.
        return result instanceof BiometricPrompt.CryptoObject ? (BiometricPrompt.CryptoObject) result : crypto;
    }

    /** The bytes of an asset shipped with the app, or null where there is none. */
    public static byte[] asset(final String name) {
        // Reads in 64 KiB chunks until read returns -1 (or 0); any failure, including a missing
        // asset, gives null.
        try (InputStream in = StillfailApp.app.getAssets().open(name)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (final Exception e) {
            return null;
        }
    }

    public static Context context() {
        return StillfailApp.app;
    }

    /** Core's data directory, "core", taking over the former app's "stillfail-core" where there is no "core" yet. */
    public static String dataDir() {
        // The former directory is renamed only when "core" does not exist yet; a failed rename is
        // logged, mkdirs then creates an empty "core", and the old files stay under their old
        // name.
        final File in = StillfailApp.app.getFilesDir();
        final File dir = new File(in, "core");
        final File old = new File(in, "stillfail-core");
        if (!dir.exists() && old.isDirectory()) {
            Host.log("core: oldapp.example's Android app's files taken "
                    + (old.renameTo(dir) ? "as they are" : "FAILED"));
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private byte[] decryptUserV1(final byte[] sealed, final String aad, final String person, final String reason) throws SecureException, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Layout after two header bytes: a two-byte big-endian length, the wrapped AES key, a
        // 12-byte IV, then ciphertext with its 16-byte tag. With a 2048-bit person key the wrapped
        // key is 256 bytes (length 0x0100), so the IV starts at offset 260 and the ciphertext at
        // 272.
        final ByteBuffer buf = ByteBuffer.wrap(sealed, 2, sealed.length - 2);
        // The mask reads the length as unsigned, so lengths above 32767 do not turn negative.
        final byte[] wrapped = new byte[buf.getShort() & 0xffff];
        buf.get(wrapped);
        final byte[] iv = new byte[12];
        buf.get(iv);
        final byte[] data = new byte[buf.remaining()];
        buf.get(data);
        // Shows the system prompt; the unwrapped key never leaves this method.
        final byte[] key = unwrapWithPerson(person, wrapped, reason);
        try {
            final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(aad(aad));
            return c.doFinal(data);
        } finally {
            // The AES key is zeroed whether decryption succeeded or threw.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Same layout as decryptUserV1, but the AES key is unwrapped with the already opened master
     * private key, so no prompt is shown here.
     */
    private byte[] decryptUserV2(final byte[] sealed, final String aad, final PrivateKey master) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final ByteBuffer buf = ByteBuffer.wrap(sealed, 2, sealed.length - 2);
        final byte[] wrapped = new byte[buf.getShort() & 0xffff];
        buf.get(wrapped);
        final byte[] iv = new byte[12];
        buf.get(iv);
        final byte[] data = new byte[buf.remaining()];
        buf.get(data);
        final Cipher c1 = Cipher.getInstance("RSA/ECB/OAEPPadding");
        c1.init(Cipher.DECRYPT_MODE, master, OAEP);
        final byte[] key;
        try {
            // A wrong master key shows up as bad OAEP padding; mapping it to
            // KeyPermanentlyInvalidatedException makes errorText answer "key_invalidated".
            key = c1.doFinal(wrapped);
        } catch (final BadPaddingException e) {
            // Wrapped with a master key that has since been replaced.
            throw new KeyPermanentlyInvalidatedException("sealed to an earlier master key");
        }
        try {
            final Cipher c2 = Cipher.getInstance("AES/GCM/NoPadding");
            c2.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            c2.updateAAD(aad(aad));
            return c2.doFinal(data);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    // The public half of the RSA master pair, made anew (with its private half sealed under the
    // person key) when the person key was new or either file is missing.
    private synchronized PublicKey ensureMasterPublic() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Called first because a person key made anew cannot open a master.priv sealed under the
        // old one, so a fresh master pair must follow.
        final boolean regenerated = personKeyEnsure();
        final File pub = masterPubFile();
        final File priv = masterPrivFile();
        // Both files are needed: a master.pub whose private half is missing would seal values that
        // nothing could open.
        if (!regenerated && pub.exists() && priv.exists()) {
            final byte[] x509 = Files.readAllBytes(pub.toPath());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit master pair, so each wrapped value key written by sealUserV2 is 256 bytes.
        generator.initialize(2048);
        final KeyPair generated = generator.generateKeyPair();
        final byte[] pubBytes = generated.getPublic().getEncoded();
        final byte[] privBytes = generated.getPrivate().getEncoded();
        // A random AES-256 key sealing the master private key; it is zeroed in the finally block.
        final byte[] mbk = new byte[32];
        try {
            new SecureRandom().nextBytes(mbk);
            // The person key's public half is parsed from its encoding into a plain RSA key, and
            // only the public half is used, so wrapping needs no authentication.
            final PublicKey personPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(personKey().getEncoded()));
            final Cipher wrapCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            wrapCipher.init(Cipher.ENCRYPT_MODE, personPublic, OAEP);
            final byte[] wrappedMbk = wrapCipher.doFinal(mbk);
            final byte[] gcmIV = new byte[12];
            new SecureRandom().nextBytes(gcmIV);
            final Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mbk, "AES"), new GCMParameterSpec(128, gcmIV));
            gcm.updateAAD(MASTER_AAD);
            final ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            // Header VERSION then 1, the pair openMasterPrivate checks before parsing.
            envelope.write(new byte[]{VERSION, 1});
            // The length goes in as two bytes; 256 for a 2048-bit person key fits.
            envelope.write(ByteBuffer.allocate(2).putShort((short) wrappedMbk.length).array());
            envelope.write(wrappedMbk);
            envelope.write(gcmIV);
            envelope.write(gcm.doFinal(privBytes));
            // master.priv is written before master.pub, so if writing stops between them the
            // existence check above finds a missing file and makes a new pair.
            keep(priv, envelope.toByteArray());
            keep(pub, pubBytes);
            return generated.getPublic();
        } finally {
            Arrays.fill(mbk, (byte) 0);
            // The private key bytes and the AES key are zeroed even when wrapping or writing
            // fails; the public bytes are not secret.
            Arrays.fill(privBytes, (byte) 0);
        }
    }

    /**
     * Turns a failure into the error text sent to core. A SecureException gives its code, an
     * invalidated key gives "key_invalidated", and anything else gives class and message, so
     * IOException("disk full") becomes "IOException: disk full".
     */
    private static String errorText(final Throwable error) {
        if (error instanceof SecureException) {
            return ((SecureException) error).code;
        }
        if (error instanceof KeyPermanentlyInvalidatedException) {
            return "key_invalidated";
        }
        return error.getClass().getSimpleName() + ": " + (error.getMessage() != null ? error.getMessage() : "");
    }

    /** Named daemon threads of the given priority. */
    private static ThreadFactory factory(final String name, final int priority) {
        // The priority is set inside the new thread because setThreadPriority applies to the
        // calling thread.
        return runnable -> {
            final Thread t = new Thread(() -> {
                android.os.Process.setThreadPriority(priority);
                runnable.run(); }, name);
            // Daemon threads do not keep the process's VM from exiting.
            t.setDaemon(true);
            return t;
        };
    }

    /** Where the former app kept the value of a key. */
    public static File former(final String key) {
        // Builds a file name from the key's UTF-8 bytes: ASCII letters and digits, '-' and '_' are
        // kept as they are, and every other byte goes through the format call.
        final StringBuilder safe = new StringBuilder();
        for (final byte b : key.getBytes(StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xff);
            if (c < 0x80 && Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                safe.append(c);
            } else {
                safe.append(String.format("", b & 0xff));
            }
        }
        // The former app kept one file per key in the "stillfail-sealed" directory under the app's
        // files directory.
        return new File(new File(context().getFilesDir(), "stillfail-sealed"),
                safe.toString());
    }

    /** The former app's device value of a key, or null where there is none it can open. */
    private static byte[] formerDevice(final String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Null for a missing file, a wrong header or a missing former key; a value that fails GCM
        // authentication throws instead.
        final File file = former(key);
        if (!file.exists()) {
            return null;
        }
        final byte[] blob = Files.readAllBytes(file.toPath());
        // Two header bytes, a 12 byte nonce, then ciphertext and 16 byte tag.
        if (blob.length < 14 + 16 || blob[0] != 1 || blob[1] != 0) {
            return null;
        }
        final Key formerKey = keystore().getKey(FORMER_DEVICE, null);
        if (!(formerKey instanceof SecretKey)) {
            return null;
        }
        final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read in place at offset 2, 12 bytes long.
        c.init(Cipher.DECRYPT_MODE, (SecretKey) formerKey, new GCMParameterSpec(128, blob, 2, 12));
        // The AAD is built from the key name, as the former app sealed it.
        c.updateAAD(("" + key + "").getBytes(StandardCharsets.UTF_8));
        // Ciphertext and tag start at offset 14.
        return c.doFinal(blob, 2 + 12, blob.length - (2 + 12));
    }

    /** The former app's device key, made where it is missing. */
    private static SecretKey formerDeviceKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // Returns the existing key when present; only the self-test calls this, to write a value
        // in the former format.
        final Key existing = keystore().getKey(FORMER_DEVICE, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        final KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(FORMER_DEVICE, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Names the per-key files under "secure" and "secure-user" from the key's UTF-8 bytes; set,
     * get and delete must all name files through it to find the same file.
     */
    private static String hex(final byte[] bytes) {
        final StringBuilder out = new StringBuilder();
        for (final byte b : bytes) {
            out.append(String.format("", b & 0xff));
        }
        return out.toString();
    }

    /** Makes a key in StrongBox where the device has it, else in the regular keystore. */
    private static <T> T inStrongBox(final Make<T> make) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // StrongBox is tried only where the device declares it; only StrongBoxUnavailableException
        // falls back, and other failures propagate.
        if (context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            try {
                return make.make(true);
            } catch (final StrongBoxUnavailableException e) {
                // Falls back to the regular keystore.
            }
        }
        return make.make(false);
    }

    /** Writes a file whole: into a temporary file beside it, synced, then renamed over it. */
    private static void keep(final File destination, final byte[] data) throws IOException {
        // If the directory cannot be made, the failure goes to PushRouter.failState, and if that
        // returns, nothing is written.
        final File directory = destination.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            PushRouter.failState("no directory for it");
            return;
        }
        // The temporary file sits in the same directory, so the rename stays within one file
        // system and readers see either the old or the new content.
        final File temp = new File(directory, destination.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            // Synced before the rename, so the renamed file has its data on disk.
            out.getFD().sync();
        }
        // A failed rename leaves the old file and reports through PushRouter.failState.
        if (!temp.renameTo(destination)) {
            PushRouter.failState("not written");
        }
    }

    private static KeyStore keystore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // A fresh handle loaded on each call; load(null) is required before the Android Keystore
        // can be used.
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * The JSON argument must hold "file"; every failure, including bad JSON, is answered as an
     * error of the form "type: message".
     */
    private void onPicked(final byte[] argument, final String type, final long call) {
        try {
            final JSONObject object = new JSONObject(new String(argument, StandardCharsets.UTF_8));
            final int file = object.getInt("file");
            switch (type) {
                case "picked.release":
                    Picks.release(file);
                    answer(call, "{}", null, null);
                    return;
                case "picked.read":
                    // Answers "{}" with the bytes of the range from start to end.
                    answer(call, "{}", null, Picks.read(file, object.getLong("start"), object.getLong("end")));
                    return;
                case "picked.hash":
                    // The hash string from Picks goes into the JSON as it is.
                    answer(call, "{\"sha256\":\"" + Picks.hash(file) + "\"}", null, null);
                    return;
                default:
                    answer(call, null, "unsupported", null);
            }
        } catch (final Throwable e) {
            if (tracing()) {
                // Built only when tracing; nothing prints it here.
                final String trace = "core app call " + type + " -> error " + errorText(e);
            }
            answer(call, null, type + ": " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), null);
        }
    }

    /**
     * "kept.stage" writes the call's data bytes into the station directory; "kept.read" returns a
     * range of a kept file.
     */
    private void onKept(final byte[] argument, final String type, final long call, final byte[] data) {
        try {
            final JSONObject object = new JSONObject(new String(argument, StandardCharsets.UTF_8));
            if (type.equals("kept.stage")) {
                answer(call, stage(object.getString("name"), object.getLong("offset"), data), null, null);
                return;
            }
            if (!type.equals("kept.read")) {
                answer(call, null, "unsupported", null);
                return;
            }
            final byte[] read = Keeps.read(object.getString(""), object.getLong("start"), object.getLong("end"));
            // A missing kept file is answered as none, not as an error.
            if (read == null) {
                answer(call, "{\"none\":true}", null, null);
                return;
            }
            answer(call, "{}", null, read);
        } catch (final Throwable e) {
            if (tracing()) {
                // Built only when tracing; nothing prints it here.
                final String trace = "core app call " + type + " -> error " + errorText(e);
            }
            answer(call, null, type + ": " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), null);
        }
    }

    /**
     * Unlike picked and kept calls, failures here are answered through errorText, without the type
     * prefix.
     */
    private void onListen(final long call, final String type, final byte[] argument, final byte[] data) {
        try {
            listen(call, type, new JSONObject(new String(argument, StandardCharsets.UTF_8)), data);
        } catch (final Throwable e) {
            if (tracing()) {
                // Built only when tracing; nothing prints it here.
                final String trace = "core app call " + type + " -> error " + errorText(e);
            }
            answer(call, null, errorText(e), null);
        }
    }

    /**
     * Turns secure() into exactly one answer. Unsupported gives "unsupported", refusals and
     * invalidated keys give their codes, and anything else gives "type: message", so a failed read
     * gives "secure.get: ..." and the like.
     */
    private void onSecure(final String type, final byte[] argument, final byte[] data, final long call) {
        String json = null;
        byte[] bytes;
        String error;
        try {
            final Answer answer;
            if (type.startsWith("secure.")) {
                answer = secure(type, new JSONObject(new String(argument, StandardCharsets.UTF_8)), data);
            } else {
                answer = null;
            }
            // Null comes from a call that is not "secure." or from secure() returning null after a
            // PushRouter report returned.
            if (answer == null) {
                throw new Unsupported();
            }
            json = answer.json;
            bytes = answer.bytes;
            error = null;
        } catch (final Unsupported e) {
            bytes = null;
            error = "unsupported";
        } catch (final SecureException | KeyPermanentlyInvalidatedException e) {
            error = errorText(e);
            bytes = null;
        } catch (final Throwable e) {
            error = type + ": " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            bytes = null;
        }
        if (tracing()) {
            // Built only when tracing; nothing prints it here.
            final String trace = "core app call " + type + " -> "
                    + (error != null ? "error " + error
                    : json + (bytes != null ? " +" + bytes.length + " bytes" : ""));
        }
        // Every path reaches this single answer, whether it succeeded or failed.
        answer(call, json, error, bytes);
    }

    private void listen(final long call, final String type, final JSONObject argument, final byte[] body)
            throws IOException, JSONException {
        if (tracing()) {
            // Built only when tracing; nothing prints it here.
            final String trace = "core app call " + type + " " + String.valueOf(argument);
        }
        // A missing id reads as 0, which the respond and close cases treat as no listener.
        final int lid = argument.optInt("", 0);
        switch (type) {
            case "listen.open":
                // Without host and port nothing is opened, and the failure is reported through
                // PushRouter.
                if (!argument.has("port") || !argument.has("host")) {
                    PushRouter.failArgument("listen.open: port and host");
                    return;
                }
                // The Listen exists before Loopback.open, because the callback may deliver a
                // request before open returns.
                final Listen listen = new Listen();
                final int open = Loopback.open(argument.getString("host"), argument.getInt("port"),
                        asked -> took(listen, asked));
                // Set under the listener's lock, which took() also holds, so a concurrent end
                // removes the right map entry.
                synchronized (listen) {
                    listen.lid = open;
                }
                final boolean closing;
                // The check and the put share this object's lock with closing(), so either
                // closing() runs after the put and closeListens finds the listener, or this path
                // sees closed and closes it itself.
                synchronized (this) {
                    if (!(closing = closed)) {
                        listens.put(open, listen);
                    }
                }
                if (closing) {
                    // Closed while opening: the listener is not kept.
                    Loopback.close(open);
                    return;
                }
                // The answer carries the new id and the port the listener is bound to.
                answer(call, "" + open + ",\"port\":" + Loopback.port(open) + "}", null, null);
                return;
            case "listen.next":
                // An unknown id or an ended listener is answered with END.
                final Listen wait = listens.get(lid);
                Loopback.Asked queued = null;
                if (wait != null) {
                    synchronized (wait) {
                        if (!wait.ended) {
                            // Polled under the listener's lock, so took() cannot queue a request
                            // between the poll and adding the waiting call.
                            queued = wait.requests.poll();
                            if (queued == null) {
                                // Answered by took() when a request comes in or the listener ends.
                                wait.waiting.add(call);
                                return;
                            }
                        }
                    }
                }
                if (queued == null) {
                    answer(call, END, null, null);
                    return;
                }
                // Answered outside the lock, because answer() may block until core has started.
                answer(call, queued.json(), null, queued.body);
                return;
            case "listen.respond":
                // Only pairs whose first two items are strings are kept; any other entry is
                // dropped without an error.
                final ArrayList<String[]> headers = new ArrayList<>();
                final JSONArray sent = argument.optJSONArray("headers");
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    final JSONArray pair = sent.optJSONArray(i);
                    if (pair != null && pair.length() >= 2
                            && pair.opt(0) instanceof String && pair.opt(1) instanceof String) {
                        headers.add(new String[]{pair.getString(0), pair.getString(1)});
                    }
                }
                // Responds only with a listener id and a request number; status defaults to 502.
                // The call is answered "{}" either way.
                if (lid != 0 && argument.has("request")) {
                    Loopback.respond(lid, argument.getLong("request"),
                            argument.optInt("status", 502), headers, body);
                }
                answer(call, "{}", null, null);
                return;
            case "listen.close":
                // Id 0 closes nothing, yet the call is still answered.
                if (lid != 0) {
                    Loopback.close(lid);
                }
                answer(call, "{}", null, null);
                return;
            default:
                answer(call, null, "unsupported", null);
        }
    }

    /** Whether the device is protected by a PIN, pattern or password. */
    private static boolean locked() {
        // Checked before every prompt for user values, because the person key requires a device
        // credential or strong biometric.
        final KeyguardManager keyguard =
                (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    private File masterPrivFile() {
        // Master files live in "secure-user" beside the user values, under names that the per-key
        // names never take.
        return new File(new File(dataDir, "secure-user"), "master.priv");
    }

    private File masterPubFile() {
        return new File(new File(dataDir, "secure-user"), "master.pub");
    }

    // The master private key: its AES key unwrapped with the person key after the user's
    // authentication, then AES-GCM with MASTER_AAD over the PKCS#8 bytes.
    private PrivateKey openMasterPrivate(final String reason) throws SecureException, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Without master.priv no v2 value can be opened, so the call answers "key_invalidated".
        final File file = masterPrivFile();
        if (!file.exists()) {
            throw new KeyPermanentlyInvalidatedException("no master key");
        }
        final byte[] sealed = Files.readAllBytes(file.toPath());
        // A header other than VERSION then 1 is reported through PushRouter.failArgument; if that
        // returns, the result is null.
        if (sealed.length <= 2 || sealed[0] != VERSION || sealed[1] != 1) {
            PushRouter.failArgument("master.priv: not a sealed value");
            return null;
        }
        final ByteBuffer buf = ByteBuffer.wrap(sealed, 2, sealed.length - 2);
        final byte[] wrapped = new byte[buf.getShort() & 0xffff];
        buf.get(wrapped);
        final byte[] iv = new byte[12];
        buf.get(iv);
        final byte[] data = new byte[buf.remaining()];
        buf.get(data);
        // Shows the system prompt once; the caller then opens any number of v2 values with the
        // master key.
        final byte[] mbk = unwrapWithPerson(PERSON, wrapped, reason);
        byte[] pkcs8 = null;
        try {
            final Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mbk, "AES"), new GCMParameterSpec(128, iv));
            gcm.updateAAD(MASTER_AAD);
            pkcs8 = gcm.doFinal(data);
            // Both the AES key and the decrypted PKCS#8 bytes are zeroed whether parsing succeeds
            // or not.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } finally {
            Arrays.fill(mbk, (byte) 0);
            if (pkcs8 != null) {
                Arrays.fill(pkcs8, (byte) 0);
            }
        }
    }

    // The person key's public half; the key is made again where it was permanently invalidated or missing.

    private static synchronized PublicKey personKey() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        // Initialising a decrypt cipher probes the key without using it: an invalidated key is
        // deleted and made anew, while a key that only awaits authentication is kept.
        final KeyStore store = keystore();
        final Certificate existing = store.getCertificate(PERSON);
        if (existing != null) {
            try {
                final Cipher c1 = Cipher.getInstance("RSA/ECB/OAEPPadding");
                c1.init(Cipher.DECRYPT_MODE, (PrivateKey) store.getKey(PERSON, null), OAEP);
                return existing.getPublicKey();
            } catch (final KeyPermanentlyInvalidatedException e) {
                store.deleteEntry(PERSON);
            } catch (final UserNotAuthenticatedException e) {
                // Valid, only waiting for the user's authentication.
                return existing.getPublicKey();
            }
        }
        // Reached when there is no entry or the old one was deleted; StrongBox is preferred.
        return inStrongBox(CoreHost::newPersonKey);
    }

    /** A new RSA person key, usable only right after the user's biometric or device credential authentication. */
    private static PublicKey newPersonKey(final boolean strongBox) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Fixed RSA-OAEP with SHA-256 for a 2048-bit key; these settings must match the OAEP spec
        // used for every unwrap.
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(PERSON, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false)
                .setIsStrongBoxBacked(strongBox);
        // A timeout of 0 requires authentication for every use, so each unwrap goes through a
        // CryptoObject in the prompt.
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(builder.build());
        return generator.generateKeyPair().getPublic();
    }

    /** Whether the person key had to be made anew. */
    private static boolean personKeyEnsure() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        // Takes the same class lock as the static synchronized personKey, which it calls while
        // holding it.
        synchronized (CoreHost.class) {
            final KeyStore store = keystore();
            final Certificate existing = store.getCertificate(PERSON);
            if (existing != null) {
                final Key key = store.getKey(PERSON, null);
                // An entry without a usable private key is deleted and made again, which counts as
                // new.
                if (!(key instanceof PrivateKey)) {
                    store.deleteEntry(PERSON);
                    personKey();
                    return true;
                }
                try {
                    final Cipher c1 = Cipher.getInstance("RSA/ECB/OAEPPadding");
                    c1.init(Cipher.DECRYPT_MODE, (PrivateKey) key, OAEP);
                    return false;
                } catch (final KeyPermanentlyInvalidatedException e) {
                    store.deleteEntry(PERSON);
                } catch (final UserNotAuthenticatedException e) {
                    return false;
                }
            }
            // Reached with no entry or after an invalidated one was deleted; either way the key is
            // new.
            personKey();
            return true;
        }
    }

    /** Seals a user value: a random AES key wrapped with RSA-OAEP under the given public key, the value under AES-GCM with the key name as AAD. */
    private void sealUserV2(final File file, final String aad, final byte[] value, final PublicKey publicKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A random AES-256 key for this one value, zeroed in the finally block; the same value key
        // is never used for another value.
        final byte[] mbk = new byte[32];
        try {
            new SecureRandom().nextBytes(mbk);
            final Cipher wrapCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            wrapCipher.init(Cipher.ENCRYPT_MODE, publicKey, OAEP);
            final byte[] wrappedMbk = wrapCipher.doFinal(mbk);
            final byte[] gcmIV = new byte[12];
            new SecureRandom().nextBytes(gcmIV);
            final Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mbk, "AES"), new GCMParameterSpec(128, gcmIV));
            // The AAD comes from the key name, so decryptUserV2 must get the same name.
            gcm.updateAAD(aad(aad));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{});
            // After the header come the two-byte length of the wrapped key, the wrapped key, the
            // 12-byte IV and the ciphertext with tag, the order decryptUserV2 reads.
            out.write(ByteBuffer.allocate(2).putShort((short) wrappedMbk.length).array());
            out.write(wrappedMbk);
            out.write(gcmIV);
            // A null value is sealed as an empty one.
            out.write(gcm.doFinal(value == null ? new byte[0] : value));
            keep(file, out.toByteArray());
        } finally {
            Arrays.fill(mbk, (byte) 0);
        }
    }

    /** The AES-GCM key that seals device values, made where it is missing. */
    private static synchronized SecretKey sealingKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // Synchronized, so two threads that both find the key missing do not each generate one.
        final Key existing = keystore().getKey(ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        return inStrongBox(CoreHost::newSealingKey);
    }

    private static SecretKey newSealingKey(final boolean strongBox) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        final KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setIsStrongBoxBacked(strongBox)
                .build());
        return generator.generateKey();
    }

    /**
     * "reason" is the prompt's description and defaults to empty, in which case no description is
     * shown. secure.ask refuses "no_device_lock" before prompting and discards the prompt's
     * result.
     */
    private Answer secure(final String type, final JSONObject arg, final byte[] data) throws SecureException, Unsupported, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final String reason = arg.optString("reason", "");
        if (type.equals("secure.ask")) {
            if (!locked()) {
                throw new SecureException("no_device_lock");
            }
            ask(reason, null);
            return new Answer("{}", null);
        }
        if (type.equals("secure.getMany")) {
            final JSONArray keys = arg.optJSONArray("keys");
            if (keys != null) {
                return secureGetMany(keys, arg.optBoolean("user"), reason);
            }
            PushRouter.failArgument("no keys");
            return null;
        }
        // Every other type needs a non-empty "key"; without one the failure is reported and the
        // result is null.
        final String key = arg.optString("key", "");
        if (key.isEmpty()) {
            PushRouter.failArgument("no key");
            return null;
        }
        // The "user" flag sends the call to the user values, which need the prompt to open.
        if (arg.optBoolean("user")) {
            return secureUser(type, key, reason, data);
        }
        switch (type) {
            case "secure.get":
                final byte[] device = secureGetDevice(key);
                if (device == null) {
                    return new Answer("{\"none\":true}", null);
                }
                return new Answer("{}", device);
            case "secure.set":
                secureSetDevice(key, data);
                return new Answer("{}", null);
            case "secure.delete":
                String failed = null;
                // Deletes the device file, the user file and the former app's file; a missing file
                // is no failure, and the last file that could not be deleted is the one reported.
                for (final File file : new File[]{new File(new File(dataDir, "secure"),
                        hex(key.getBytes(StandardCharsets.UTF_8))),
                        new File(new File(dataDir, "secure-user"), hex(key.getBytes(StandardCharsets.UTF_8))),
                        former(key)}) {
                    if (file.exists() && !file.delete()) {
                        failed = file.getName();
                    }
                }
                if (failed == null) {
                    return new Answer("{}", null);
                } else {
                    PushRouter.failState("secure.delete failed: " + failed);
                    return null;
                }
            default:
                throw new Unsupported();
        }
    }

    private byte[] secureGetDevice(final String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Without our own file, the former app's value is read and, if found, sealed again under
        // our key before being returned.
        final File file = new File(new File(dataDir, "secure"), hex(key.getBytes(StandardCharsets.UTF_8)));
        if (!file.exists()) {
            final byte[] migrated = formerDevice(key);
            if (migrated == null) {
                return null;
            }
            // A value of the former app is sealed again under our own key.
            secureSetDevice(key, migrated);
            return migrated;
        }
        final byte[] stored = Files.readAllBytes(file.toPath());
        final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Layout: the 12-byte IV, then ciphertext and tag. The AAD here is the key's raw UTF-8
        // bytes, and secureSetDevice must use the same.
        c.init(Cipher.DECRYPT_MODE, sealingKey(), new GCMParameterSpec(128, stored, 0, 12));
        c.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return c.doFinal(stored, 12, stored.length - 12);
    }

    private Answer secureGetMany(final JSONArray keys, final boolean user, final String reason) throws SecureException, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Every name must be a non-empty string; one bad entry fails the whole call through
        // PushRouter.
        final int n = keys.length();
        final String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            final String name = keys.optString(i, "");
            if (name.isEmpty()) {
                PushRouter.failArgument("");
                return null;
            }
            names[i] = name;
        }
        final byte[][] opened = new byte[n][];
        // Device values open without a prompt; a missing key leaves null, which becomes size -1.
        if (!user) {
            for (int i = 0; i < n; i++) {
                opened[i] = secureGetDevice(names[i]);
            }
        } else {
            // All files are read and checked before the user is asked, so one authentication opens them all.
            final byte[][] envelopes = new byte[n][];
            final String[] holders = new String[n];
            boolean secured = false;
            boolean needsMaster = false;
            for (int i = 0; i < n; i++) {
                final File primary = new File(new File(dataDir, "secure-user"),
                        hex(names[i].getBytes(StandardCharsets.UTF_8)));
                // Our own file is tried first, then the former app's file with the former person
                // key; a key with neither file stays null.
                String holder = PERSON;
                File file = primary;
                if (!file.exists()) {
                    file = former(names[i]);
                    holder = FORMER_PERSON;
                    if (!file.exists()) {
                        continue;
                    }
                }
                byte[] sealed = Files.readAllBytes(file.toPath());
                // A bad header in any one file fails the whole call before any prompt.
                if (sealed.length <= 2 || sealed[1] != VERSION
                        || (sealed[0] != VERSION_ENVELOPE && sealed[0] != 1)) {
                    throw new IllegalArgumentException(names[i] + ": not a sealed value");
                }
                envelopes[i] = sealed;
                holders[i] = holder;
                secured = true;
                if (sealed[0] == VERSION_ENVELOPE) {
                    needsMaster = true;
                }
            }
            // No prompt and no lock check when none of the keys has a file.
            if (secured) {
                if (!locked()) {
                    throw new SecureException("no_device_lock");
                }
                PrivateKey master = null;
                try {
                    if (needsMaster) {
                        // The master key is opened once for all v2 values, while each v1 value
                        // unwraps with its own prompt through decryptUserV1 and is then sealed
                        // again as v2.
                        master = openMasterPrivate(reason);
                    }
                    for (int i = 0; i < n; i++) {
                        if (envelopes[i] == null) {
                            continue;
                        }
                        if (envelopes[i][0] == VERSION_ENVELOPE) {
                            opened[i] = decryptUserV2(envelopes[i], names[i], master);
                        } else {
                            opened[i] = decryptUserV1(envelopes[i], names[i], holders[i], reason);
                            tryUpgradeToV2(names[i], opened[i]);
                        }
                    }
                } finally {
                    // Whatever destroy throws is ignored, so it cannot hide the result or the
                    // first failure.
                    if (master != null) {
                        try {
                            master.destroy();
                        } catch (final Throwable e) {
                        }
                    }
                }
            }
        }
        // The values one after another, with their sizes (-1 for none) to split them.
        final JSONArray sizes = new JSONArray();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            if (opened[i] == null) {
                sizes.put(-1);
            } else {
                sizes.put(opened[i].length);
                out.write(opened[i]);
                // Each opened value is zeroed once copied into the output.
                Arrays.fill(opened[i], (byte) 0);
            }
        }
        // For keys ["a","b"] where "a" holds 48 bytes and "b" has no file, the JSON is
        // {"sizes":[48,-1]} and the bytes are those 48.
        return new Answer("{\"sizes\":" + sizes.toString() + "}", out.toByteArray());
    }

    private void secureSetDevice(final String key, final byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The Keystore cipher chooses its own IV, which is read back and stored first so
        // secureGetDevice can find it.
        final File file = new File(new File(dataDir, "secure"), hex(key.getBytes(StandardCharsets.UTF_8)));
        final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, sealingKey());
        c.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        final byte[] iv = c.getIV();
        // A null value is sealed as an empty one.
        final byte[] ciphertext = c.doFinal(data == null ? new byte[0] : data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(ciphertext);
        keep(file, out.toByteArray());
    }

    /** Checks device values end to end (set, get, getMany, delete, a former app's value) and logs the outcome. */
    public static void secureTest() {
        // The data directory is resolved on the calling thread; the test then queues on the calls
        // executor behind any secure calls already waiting.
        final String dataDir = dataDir();
        calls.execute(() -> runSecureTest(dataDir));
    }

    private static void runSecureTest(final String dataDir) {
        final CoreHost host = new CoreHost(dataDir);
        // A fixed test key whose device file is deleted again at the end.
        final String keyJson = "{\"key\":" + JSONObject.quote("mbui.secure-test") + "}";
        final byte[] value = new byte[48];
        new SecureRandom().nextBytes(value);
        try {
            final long start = System.nanoTime();
            Host.log("SECURE_TEST secure.set " + host.secure("secure.set", new JSONObject(keyJson), value).json + " (48 bytes)");
            final Answer got = host.secure("secure.get", new JSONObject(keyJson), null);
            final boolean same = got.bytes != null && Arrays.equals(got.bytes, value);
            Host.log("SECURE_TEST secure.get " + got.json + " " + (got.bytes != null ? got.bytes.length : 0) + " bytes, "
                    + (same ? "the same" : "NOT the same"));
            // Asks for the test key and a missing one; the check expects sizes [48,-1] and exactly
            // the 48 stored bytes.
            final Answer many = host.secure("secure.getMany",
                    new JSONObject("{\"keys\":[" + JSONObject.quote("mbui.secure-test")
                    + ",\"mbui.secure-test.missing\"]}"), null);
            boolean ok = same & ("{\"sizes\":[48,-1]}".equals(many.json) && many.bytes != null
                    && Arrays.equals(many.bytes, value));
            Host.log("SECURE_TEST secure.getMany " + many.json + " " + (many.bytes != null ? many.bytes.length : 0) + " bytes");
            final File file = new File(new File(dataDir, "secure"),
                    hex("mbui.secure-test".getBytes(StandardCharsets.UTF_8)));
            // The on-disk bytes must differ from the plain value.
            final boolean sealed = file.exists() && !Arrays.equals(Files.readAllBytes(file.toPath()), value);
            ok &= sealed;
            Host.log("SECURE_TEST on disk: "
                    + (file.exists() ? file.length() + " bytes, " + (sealed ? "sealed" : "NOT sealed") : "missing"));
            Host.log("SECURE_TEST secure.delete " + host.secure("secure.delete", new JSONObject(keyJson), null).json);
            final Answer gone = host.secure("secure.get", new JSONObject(keyJson), null);
            // After delete, secure.get must answer none with no bytes.
            ok &= "{\"none\":true}".equals(gone.json) && gone.bytes == null;
            Host.log("SECURE_TEST secure.get after delete " + gone.json);
            final String formerJson = "{\"key\":" + JSONObject.quote("mbui.secure-test.former") + "}";
            // Writes a file at the former app's path for the test key under the former device key,
            // then expects secure.get to return the value and keep it again under "secure".
            final File formerFile = former("mbui.secure-test.former");
            formerFile.getParentFile().mkdirs();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, formerDeviceKey());
            cipher.updateAAD("".getBytes(StandardCharsets.UTF_8));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{});
            out.write(cipher.getIV());
            out.write(cipher.doFinal(value));
            keep(formerFile, out.toByteArray());
            final byte[] migrated = host.secure("secure.get", new JSONObject(formerJson), null).bytes;
            final boolean formerSame = migrated != null && Arrays.equals(migrated, value);
            final File keptAgain = new File(new File(dataDir, "secure"),
                    hex("mbui.secure-test.former".getBytes(StandardCharsets.UTF_8)));
            ok &= formerSame && keptAgain.exists();
            Host.log("SECURE_TEST former secure.get " + (formerSame ? "the same" : "NOT the same") + ", "
                    + (keptAgain.exists() ? "kept again" : "NOT kept again"));
            // The delete must remove both the former file and the copy kept again.
            host.secure("secure.delete", new JSONObject(formerJson), null);
            ok &= !formerFile.exists() && !keptAgain.exists();
            Host.log("SECURE_TEST former secure.delete "
                    + (!formerFile.exists() && !keptAgain.exists() ? "both gone" : "NOT gone"));
            Host.log("SECURE_TEST " + (ok ? "" : "FAILED") + "" + (System.nanoTime() - start) / 1000000L
                    + " ms (Android Keystore, AES-GCM)");
        } catch (final Throwable e) {
            // Any failure ends the test with one log line in errorText form.
            Host.log("SECURE_TEST FAILED: " + errorText(e));
        }
    }

    private Answer secureUser(final String type, final String key, final String reason, final byte[] data) throws SecureException, Unsupported, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Our own user file for the key; the former app's path is the fallback only when reading.
        final File primary = new File(new File(dataDir, "secure-user"), hex(key.getBytes(StandardCharsets.UTF_8)));
        File file = primary;
        String person = PERSON;
        switch (type) {
            case "secure.get":
                if (!file.exists()) {
                    // Else the former app's value, sealed under its own person key.
                    file = former(key);
                    if (!file.exists()) {
                        return new Answer("{\"none\":true}", null);
                    }
                    person = FORMER_PERSON;
                }
                final byte[] sealed = Files.readAllBytes(file.toPath());
                // The first byte picks the format, VERSION_ENVELOPE or 1, and the second must be
                // VERSION; anything else is reported and gives null.
                if (sealed.length <= 2 || sealed[1] != VERSION
                        || (sealed[0] != VERSION_ENVELOPE && sealed[0] != 1)) {
                    PushRouter.failArgument(key + ": not a sealed value");
                    return null;
                }
                // Without a device lock neither key can be used, so the call refuses before
                // prompting.
                if (!locked()) {
                    throw new SecureException("no_device_lock");
                }
                if (sealed[0] == VERSION_ENVELOPE) {
                    PrivateKey master = null;
                    try {
                        // One prompt opens the master key for this value; the key is destroyed
                        // afterwards even if decryption fails.
                        master = openMasterPrivate(reason);
                        return new Answer("{}", decryptUserV2(sealed, key, master));
                    } finally {
                        if (master != null) {
                            try {
                                master.destroy();
                            } catch (final Throwable e) {
                            }
                        }
                    }
                }
                // A v1 value is unwrapped with its own holder's person key, then sealed again as
                // v2 at our own path; a failed upgrade still returns the value.
                final byte[] migrated = decryptUserV1(sealed, key, person, reason);
                tryUpgradeToV2(key, migrated);
                return new Answer("{}", migrated);
            case "secure.set":
                if (!locked()) {
                    throw new SecureException("no_device_lock");
                }
                // Always written to our own path in v2. If ensureMasterPublic has to make a new
                // master pair, earlier v2 values answer "key_invalidated" when read.
                sealUserV2(primary, key, data == null ? new byte[0] : data, ensureMasterPublic());
                return new Answer("{}", null);
            case "secure.delete":
                // The delete results are ignored, and the call answers "{}" even when a file
                // remains.
                primary.delete();
                former(key).delete();
                return new Answer("{}", null);
            default:
                throw new Unsupported();
        }
    }

    /** Writes data at an offset of a file in the app's shared "station" directory, cutting it there first. */
    private static String stage(final String name, final long offset, final byte[] data) throws IOException, JSONException {
        // Only a plain file name is accepted, with no separator and not "." or "..", so writes
        // stay inside the station directory.
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            PushRouter.failArgument("");
            return null;
        }
        // Null where shared storage is unavailable.
        final File directory = StillfailApp.app.getExternalFilesDir("station");
        if (directory == null) {
            PushRouter.throwIoSneaky("no shared storage");
            return null;
        }
        directory.mkdirs();
        final File file = new File(directory, name);
        // A negative offset writes nothing and only reports the path and current size; otherwise
        // setLength cuts or extends the file to the offset and the data is written from there.
        if (offset >= 0) {
            try (RandomAccessFile out = new RandomAccessFile(file, "")) {
                out.setLength(offset);
                out.seek(offset);
                if (data != null) {
                    out.write(data);
                }
            }
        }
        final JSONObject result = new JSONObject();
        result.put("path", file.getAbsolutePath());
        result.put("size", file.exists() ? file.length() : 0L);
        return result.toString();
    }

    /**
     * Core's synchronous calls. {@code "text.collate"} ranks names by the default locale's
     * collation, numbers by value; names equal in rank share it. Null where a call cannot be answered.
     */
    public static String sync(final String method, final String argument) {
        // Ranks are positions in the sorted order, and equal names share the first position of
        // their group. With primary strength case is ignored, and numeric collation puts "a2"
        // before "a10": ["b","A","a2","a10"] gives [3,0,1,2], and ["x","X","y"] gives [0,0,2].
        if ("text.collate".equals(method)) {
            try {
                final JSONArray names = new JSONObject(argument).getJSONArray("names");
                final int size = names.length();
                final String[] texts = new String[size];
                final Integer[] indices = new Integer[size];
                for (int i = 0; i < size; i++) {
                    final Object text = names.get(i);
                    // Any entry that is not a string makes the whole call answer null.
                    if (!(text instanceof String)) {
                        return null;
                    }
                    texts[i] = (String) text;
                    indices[i] = i;
                }
                final Collator collator = Collator.getInstance(ULocale.getDefault());
                collator.setStrength(Collator.PRIMARY);
                if (collator instanceof RuleBasedCollator) {
                    ((RuleBasedCollator) collator).setNumericCollation(true);
                }
                // Arrays.sort on objects is stable, so equal names keep their input order.
                Arrays.sort(indices,
                        (a, b) -> collator.compare(texts[a], texts[b]));
                final int[] rank = new int[size];
                for (int i = 0; i < size; i++) {
                    rank[indices[i]] =
                            i > 0 && collator.compare(texts[indices[i - 1]], texts[indices[i]]) == 0
                                    ? rank[indices[i - 1]]
                                    : i;
                }
                final JSONArray ranks = new JSONArray();
                for (final int value : rank) {
                    ranks.put(value);
                }
                return new JSONObject().put("value", ranks).toString();
            } catch (final Exception swallow) {
                return null;
            }
        }
        return null;
    }

    /** A request for a listener, or its end where {@code asked} is null: handed to a waiting call or queued. */
    private void took(final Listen listen, final Loopback.Asked asked) {
        // Called from the loopback side, with null once the listener has ended; it is a no-op
        // after the end.
        synchronized (listen) {
            if (asked == null) {
                listen.ended = true;
                listen.requests.clear();
                // Removes the entry only if it still maps to this listener, so a newer listener
                // under the same id stays.
                listens.remove(listen.lid, listen);
            } else if (listen.ended) {
                return;
            }
        }
        // Calls still waiting are answered END outside the lock, because answer() can block.
        if (asked == null) {
            final ArrayList<Long> waiting;
            synchronized (listen) {
                waiting = new ArrayList<>(listen.waiting);
                listen.waiting.clear();
            }
            for (final Long call : waiting) {
                answer(call, END, null, null);
            }
            return;
        }
        final long call;
        synchronized (listen) {
            if (listen.ended) {
                return;
            }
            // The oldest waiting call gets the request; with none waiting, it is queued for the
            // next "listen.next".
            final Long next = listen.waiting.poll();
            if (next == null) {
                listen.requests.add(asked);
                return;
            }
            call = next;
        }
        answer(call, asked.json(), null, asked.body);
    }

    public static boolean tracing() {
        // Read from the environment on each call, so it follows changes made while running.
        return "1".equals(Os.getenv("MB_CORE_TRACE"));
    }

    /** Seals a value opened from an older format again in the current one; failures leave it as it was. */
    private void tryUpgradeToV2(final String key, final byte[] value) {
        // Any failure is swallowed, leaving the older format in place to be opened and upgraded on
        // a later read.
        try {
            sealUserV2(new File(new File(dataDir, "secure-user"), hex(key.getBytes(StandardCharsets.UTF_8))), key, value,
                    ensureMasterPublic());
        } catch (final Throwable e) {
        }
    }

    /** Unwraps with the person key under the given alias, once the user has authenticated. */
    private byte[] unwrapWithPerson(final String alias, final byte[] wrapped, final String reason) throws SecureException, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A missing entry, such as a former key already gone, answers "key_invalidated".
        final Key key = keystore().getKey(alias, null);
        if (!(key instanceof PrivateKey)) {
            throw new KeyPermanentlyInvalidatedException("no key for what was sealed");
        }
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) key, OAEP);
        // The cipher is initialised before the prompt and handed in as its CryptoObject; the key
        // allows the decryption only after that authentication succeeds.
        final BiometricPrompt.CryptoObject crypto = ask(reason, new BiometricPrompt.CryptoObject(cipher));
        if (crypto == null) {
            throw new SecureException("user_cancelled");
        }
        // Uses the cipher from the result where there is one, else the one initialised above.
        return (crypto.getCipher() != null ? crypto.getCipher() : cipher).doFinal(wrapped);
    }

    public void closeListens() {
        // Closes every listener still in the map; the keys are read from the concurrent map, which
        // may change meanwhile.
        for (final Integer lid : listens.keySet()) {
            Loopback.close(lid);
        }
    }

    public void closing() {
        synchronized (this) {
            // Once closed is set, answer() drops any result that is still waiting or arrives
            // later.
            closed = true;
            notifyAll(); // releases calls waiting in answer()
        }
        closeListens();
    }

    public void onApp(final long call, final String type, final byte[] argument, final byte[] data) {
        // Picked and kept calls share one queue, listen calls have their own, and all else goes to
        // the secure queue, so a waiting prompt does not hold up listeners.
        if (type.startsWith("picked.")) {
            pickedCalls.execute(() -> onPicked(argument, type, call));
        } else if (type.startsWith("kept.")) {
            pickedCalls.execute(() -> onKept(argument, type, call, data));
        } else if (type.startsWith("listen.")) {
            listenCalls.execute(() -> onListen(call, type, argument, data));
        } else {
            calls.execute(() -> onSecure(type, argument, data, call));
        }
    }

    /**
     * Wakes every answer() waiting for core's handle.
     */
    public synchronized void started(final long handle) {
        this.handle = handle;
        notifyAll();
    }

    public static native void complete(long handle, long call, String json, String error, byte[] bytes);

    public static native boolean running();

    public static native boolean startAlone(String dataDir, boolean fresh);

    public static native void stopAlone();

    /** The requests of one loopback listener and the {@code "listen.next"} calls waiting for them. */
    public static final class Listen {

        /**
         * Guarded by the listener's own lock; once true, no request is queued and every
         * "listen.next" is answered END.
         */
        boolean ended;
        int lid;
        /**
         * Requests are queued only while no call waits, and calls wait only while no request is
         * queued, so at most one of the two queues holds anything.
         */
        final ArrayDeque<Loopback.Asked> requests = new ArrayDeque<>();
        final ArrayDeque<Long> waiting = new ArrayDeque<>();

        private Listen() {
        }
    }

    /**
     * A JSON answer with optional raw bytes sent beside it.
     */
    public static final class Answer {

        final String json;
        final byte[] bytes;

        public Answer(final String json, final byte[] bytes) {
            this.json = json;
            this.bytes = bytes;
        }
    }

    /**
     * Makes a key with or without StrongBox, so inStrongBox can retry without it.
     */
    public interface Make<T> {
        T make(final boolean strongBox) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;
    }

    /**
     * Thrown for a call type nobody answers; onSecure turns it into "unsupported".
     */
    public static final class Unsupported extends Exception {

        private Unsupported() {
        }
    }

    /** A refusal whose message is the code answered to core. */
    public static final class SecureException extends Exception {

        /**
         * The text answered to core, such as "user_cancelled" or "no_device_lock".
         */
        final String code;

        public SecureException(final String code) {
            super(code);
            this.code = code;
        }
    }
}
