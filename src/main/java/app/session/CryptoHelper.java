/*
 * Turns preference strings into AES/GCM ciphertext and back, with the key picked at each call: the
 * key store key in secretKey when there is one, otherwise the legacy key derived with SHA-256. The
 * set-up methods (loadKey, generateKey, initLegacyKey) are synchronized and change the shared key
 * fields; encrypt and decrypt read those fields without the lock and never throw, turning every
 * failure into "". generateKey does not fill secretKey, so loadKey has to run after it before the
 * new key is used.
 */
package app.session;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.taldalio.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values NuboParams keeps in its preferences (management URL, gateway address and
 * port, activation key). NuboParams sets it up once per process: it fills secureRandom and
 * keyStore, then calls loadKey/generateKey, and falls back to initLegacyKey when the key store
 * gives no key (no AndroidKeyStore provider, or an API level below 23 where it holds no AES keys).
 *
 * Both keys use AES/GCM, so a value encrypted under the other key fails its tag check and
 * decrypts to "" instead of to garbage. A stored value is Base64 (no wrap) of
 * [IV length (1 byte)][IV][ciphertext + tag]; the first byte makes the text start with "D", so it
 * is never taken for a plain "http" URL.
 */
public class CryptoHelper {
    private static final String TAG = "nubo.Encryption";

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "nubo.params.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 128-bit tag, which is also the 16 bytes every ciphertext grows by.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * 12 bytes is the IV length GCM uses directly.
     */
    private static final int GCM_IV_BYTES = 12;

    private static CryptoHelper instance = null;

    /** Set by NuboParams before it runs the set-up, so the set-up runs once per process. */
    public boolean initialized = false;
    /** Source of the IVs of the legacy key (the key store makes its own). */
    public SecureRandom secureRandom = null;
    /** The loaded "AndroidKeyStore", or null when the platform has none. */
    public KeyStore keyStore = null;
    /** The key store key; null means the legacy key is used. */
    public SecretKey secretKey = null;

    /**
     * Set only by initLegacyKey; null until then, or after it fails.
     */
    private SecretKey legacyKey = null;

    public static synchronized CryptoHelper getInstance() {
        if (instance == null) {
            instance = new CryptoHelper();
        }
        return instance;
    }

    /**
     * Reads the key store key into secretKey; leaves it null when there is none.
     */
    public synchronized void loadKey() throws GeneralSecurityException {
        // Cleared first, so if getKey throws, secretKey is left null and the legacy key is used.
        secretKey = null;
        if (keyStore == null)
            return;
        // Entries in the Android key store have no password, hence null.
        Key key = keyStore.getKey(KEY_ALIAS, null);
        // A missing alias gives null, which fails instanceof, so secretKey stays null.
        if (key instanceof SecretKey) {
            secretKey = (SecretKey) key;
        }
    }

    /**
     * Creates the AES key inside the key store. Below API 23 the key store holds no AES keys, so
     * nothing is created and loadKey keeps returning no key.
     */
    public synchronized void generateKey() throws GeneralSecurityException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "AndroidKeyStore has no AES keys on API " + Build.VERSION.SDK_INT);
            return;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        // GCM with no padding and a 256-bit size, matching TRANSFORMATION, which the key store
        // enforces on every use of this key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        // The new key is stored under KEY_ALIAS only; secretKey is not set here.
        keyGenerator.generateKey();
    }

    /**
     * Derives the fallback key from the seed (device id + bootloader): SHA-256 of its UTF-8 bytes.
     * The same seed gives the same key after a restart, so stored values stay readable. Weaker
     * than the key store key, because whoever knows the seed can rebuild the key.
     */
    public synchronized void initLegacyKey(String seed) {
        // An empty seed is only logged; a key is still derived from it.
        if (TextUtils.isEmpty(seed)) {
            Log.e(TAG, "Legacy key built from an empty seed");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, so the fallback key is AES-256, the same size as the key
            // store key.
            byte[] keyBytes = digest.digest((seed == null ? "" : seed).getBytes(StandardCharsets.UTF_8));
            legacyKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to build the legacy key", e);
            legacyKey = null;
        }
    }

    /**
     * Encrypts with the key store key, or with the legacy key when there is none.
     *
     * @return the stored form, or "" when there is no key or encryption fails
     */
    public String encrypt(String plain) {
        if (plain == null)
            return "";
        // secretKey is read once into a local, so one call cannot mix the two keys if the field
        // changes meanwhile.
        SecretKey key = secretKey;
        boolean keyStoreKey = key != null;
        if (!keyStoreKey)
            key = legacyKey;
        if (key == null) {
            Log.e(TAG, "encrypt: no key");
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            if (keyStoreKey) {
                // The key store chooses the IV itself and refuses one from the caller.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // A fresh random IV for each value, so the same text never gives the same stored
                // value twice under the legacy key.
                byte[] iv = new byte[GCM_IV_BYTES];
                random().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            }
            // getIV after init returns the IV in use on both paths, including the one the key
            // store chose, so the format is the same for both keys.
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // E.g. a 5-byte text gives a 21-byte body (5 + 16 tag), and with a 12-byte IV the
            // array is 1 + 12 + 21 = 34 bytes.
            byte[] out = new byte[1 + iv.length + body.length];
            // The length byte is 12 = 00001100; its top six bits are 3, and Base64 maps 3 to 'D'.
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(body, 0, out, 1 + iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return "";
        }
    }

    /**
     * Decrypts with the key in use (key store key, else legacy key).
     *
     * @return the plain text, or "" when the value was not encrypted with that key
     */
    public String decrypt(String stored) {
        // Same key order as encrypt, so a value decrypts with the key that is in use now.
        SecretKey key = secretKey != null ? secretKey : legacyKey;
        return decrypt(stored, key);
    }

    /**
     * Decrypts with the legacy key only; NuboParams uses it to move values written before the key
     * store key existed onto that key.
     *
     * @return the plain text, or "" when there is no legacy key or it does not fit
     */
    public String decryptLegacy(String stored) {
        return decrypt(stored, legacyKey);
    }

    private String decrypt(String stored, SecretKey key) {
        if (TextUtils.isEmpty(stored) || key == null)
            return "";
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // & 0xff reads the length byte as unsigned (0..255), not as a negative number.
            int ivLength = in.length > 0 ? in[0] & 0xff : 0;
            // A zero length, or no bytes after the IV, is rejected before the cipher is built; a
            // body shorter than the tag fails in doFinal and ends up in the catch instead.
            if (ivLength == 0 || in.length <= 1 + ivLength)
                return "";
            byte[] iv = Arrays.copyOfRange(in, 1, 1 + ivLength);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Decrypts straight out of the decoded array starting after the IV, so no copy of the
            // body is made.
            byte[] plain = cipher.doFinal(in, 1 + ivLength, in.length - 1 - ivLength);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Wrong key, or not a value this class wrote.
            Log.d(TAG, "decrypt failed: " + e);
            return "";
        }
    }

    /**
     * Makes a SecureRandom if NuboParams has not set one.
     */
    private SecureRandom random() {
        if (secureRandom == null)
            secureRandom = new SecureRandom();
        return secureRandom;
    }
}
