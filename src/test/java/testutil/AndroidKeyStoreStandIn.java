/*
 * Registers a JCA provider named "AndroidKeyStore" with two services: a KeyStore (Store) and an
 * AES KeyGenerator (Generator). Both share the static KEYS map, guarded by locking on it. A
 * KeyGenerator initialised with a KeyGenParameterSpec generates a random key and files it under
 * the spec's alias, and the KeyStore then finds it under that alias. Certificates are not kept.
 */
package testutil;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's key store ("AndroidKeyStore"), which the JVM under Robolectric lacks: AES keys
 * generated with a KeyGenParameterSpec are kept in memory under their alias. install() registers
 * it once.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Static and never cleared here, so keys stay until the JVM ends and are visible across tests
     * in the same JVM.
     */
    static final Map<String, Key> KEYS = new HashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "in-memory stand-in for the device key store");
        // newInstance is overridden, so the JCA gets a Store or Generator constructed directly
        // instead of instantiating the class named in the Service.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // addProvider appends at the lowest priority. KeyGenerator.getInstance("AES") without a
        // provider name can therefore still pick an earlier provider; code reaches this one by
        // naming "AndroidKeyStore".
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /**
     * synchronized plus the null check: repeated calls from several tests register one provider.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private final SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom r) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Any spec other than a KeyGenParameterSpec fails the cast with ClassCastException;
            // only its alias is kept.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        /**
         * The size is ignored: engineGenerateKey always makes a 32-byte key.
         */
        @Override
        protected void engineInit(int size, SecureRandom r) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // 32 random bytes give an AES-256 key. put replaces any key already held under the
            // same alias.
            byte[] key = new byte[32];
            random.nextBytes(key);
            SecretKey secret = new SecretKeySpec(key, "AES");
            synchronized (KEYS) {
                KEYS.put(alias, secret);
            }
            return secret;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; a key is found by alias alone.
            synchronized (KEYS) {
                return KEYS.get(alias);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetKey(alias, null) != null;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                KEYS.remove(alias);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            synchronized (KEYS) {
                KEYS.put(alias, key);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                // The copy keeps the returned enumeration unchanged by later puts and removes.
                return Collections.enumeration(new HashMap<>(KEYS).keySet());
            }
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        /**
         * Keys exist only in KEYS, so loading and storing read and write nothing, whatever stream
         * is passed.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are kept, so chains, certificates and creation dates are always
            // null.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // Keys given as raw bytes, and certificate entries, are refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }
}
