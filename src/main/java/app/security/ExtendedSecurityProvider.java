/*
 * Supplies the random generator and the TLS socket factory behind SecurityProvider, both built on
 * the one Conscrypt provider made in the constructor. GeneralUtils.getSecurityProvider keeps a
 * single instance per process, so every caller going through it shares the cached socket factory.
 */
package app.security;

import app.session.SecurityProvider;

import com.taldalio.security.SecuritySSLSocketFactory;
import com.taldalio.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;

/**
 *  Provider implementation that uses a Conscrypt provider both for SecureRandom and for
 *  the SecuritySSLSocketFactory.
 *
 */

public class ExtendedSecurityProvider implements SecurityProvider {


    /**
     * Set once in the constructor; both getters pass it explicitly, so neither depends on the
     * providers installed for the process.
     */
    public Provider provider;
    /**
     * Null until getSSLSocketFactory first succeeds.
     */
    public SecuritySSLSocketFactory sslSocketFactory = null;

    public ExtendedSecurityProvider() {
        // A dedicated Conscrypt provider instance, passed explicitly to both the SecureRandom and
        // the socket factory below.
        provider = Conscrypt.newProviderBuilder().build();
    }

    /**
     * Returns random generator using the Conscrypt provider
     *
     * @return random generator implementation, or null if it is not available
     */
    @Override
    public SecureRandom getSecureRandom() {
        try {
            // Null is returned when this provider has no "SHA1PRNG" algorithm, so callers must
            // handle null.
            return SecureRandom.getInstance("SHA1PRNG", provider);
        } catch (NoSuchAlgorithmException ex) {
            Log.e("ExtendedSecurityProvider", "Errpr generate secure random", ex);
        }
        return null;
    }

    /**
     * Returns SSL socket factory using Conscrypt provider
     *
     * @return cached SecuritySSLSocketFactory, or null if it could not be created
     */
    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        // The first factory created is cached. If creation throws, null is returned and the next
        // call tries again.
        if (sslSocketFactory != null) {
            return sslSocketFactory;
        }
        else {
            try {
                // The factory is stored before it is returned, so later calls reuse this one
                // instance.
                sslSocketFactory = new SecuritySSLSocketFactory(provider);
                return sslSocketFactory;
            } catch (Exception ex) {
                Log.e("ExtendedSecurityProvider", "Error creating SecuritySSLSocketFactory", ex);
            }
        }
        return null;
    }


}
