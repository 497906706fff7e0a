/*
 * Keeps one AES key in the Android Keystore under a fixed alias and hands out ciphers for it in
 * CBC mode with PKCS7 padding. For encryption, getCipher uses getOrCreateKey, which returns the
 * stored key or generates one with createKey. For decryption, it reads the existing key and a
 * Base64 IV kept in the "LocalKey" preferences under "EncryptedPasswordIV". Each method loads the
 * keystore before reading it, and checked failures are logged and returned as null rather than
 * thrown.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.taldalio.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * KeyGenParameterSpec and the AndroidKeyStore key generator exist only from API 23, hence this
 * minimum level.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class KeyStoreHelper {

   public static KeyStoreHelper instance;

    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public SharedPreferences prefs;
    public Cipher cipher;

    public KeyStoreHelper(Context context){
        prefs = context
                .getSharedPreferences("LocalKey", Context.MODE_PRIVATE);

        // A failure here is only logged and leaves keyStore null, while a missing key generator
        // below throws.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            Log.e("KeyStoreHelper", e.getLocalizedMessage());
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
    }

    public final SecretKey createKey() {
        try {
            keyStore.load(null);
            // The key is made under the same alias that getCipher and getOrCreateKey look up, with
            // CBC and PKCS7 matching the transformation getCipher requests.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("SysAidKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // setInvalidatedByBiometricEnrollment exists only from API 24, so older devices skip
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            keyGenerator.init(builder.build());
            // generateKey also stores the key in the keystore, so later getKey calls under the
            // alias find it.
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            Log.e("KeyStoreHelper", "Failed to create Key: "+exc.getMessage());
            return null;
        }

    }

    public Cipher getCipher(int cipherMode){
        Cipher cipher = null;
        String err;
        try {
            keyStore.load(null);
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (cipherMode == Cipher.ENCRYPT_MODE){
                // No IV is passed for encryption, so the cipher chooses one; decryption can
                // succeed only with that same IV, read back from the preferences below.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            } else {
                // The AndroidKeyStore takes no key password, hence null; the cast yields null when
                // no key exists under the alias.
                SecretKey key = (SecretKey) keyStore.getKey("SysAidKey", null);
                String ivText = prefs.getString("EncryptedPasswordIV", "");
                byte[] iv = Base64.decode(ivText, Base64.DEFAULT);
                cipher.init(cipherMode, key, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            err = e.getMessage();
        } catch (NoSuchPaddingException e){
            err = e.getMessage();
        } catch (InvalidKeyException e){
            err = e.getMessage();
        } catch (UnrecoverableKeyException e) {
            err = e.getMessage();
        } catch (InvalidAlgorithmParameterException e){
            err = e.getMessage();
        } catch (KeyStoreException e){
            err = e.getMessage();
        } catch (CertificateException e) {
            err = e.getMessage();
        } catch (IOException e){
            err = e.getMessage();
        }

        Log.e("KeyStoreHelper", err);
        return null;
    }

    /**
     * A key is generated only when none is stored yet, so repeated encryption keeps reusing the
     * same key.
     */
    public final SecretKey getOrCreateKey(){
        SecretKey key;
        String err;
        try {
            keyStore.load(null);
            key = (SecretKey) keyStore.getKey("SysAidKey", null);

            if (key != null)
                return key;
            return createKey();

        } catch (IOException e) {
           err = e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            err = e.getMessage();
        } catch (CertificateException e) {
            err = e.getMessage();
        } catch (UnrecoverableKeyException e){
            err = e.getMessage();
        } catch (KeyStoreException e){
            err = e.getMessage();
        }

        Log.e("KeyStoreHelper", err);
        return null;
    }
}
