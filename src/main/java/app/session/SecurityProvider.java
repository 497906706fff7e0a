package app.session;

import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

/**
 * Source of the random generator and the TLS socket factory the client uses. Implemented by
 * app.security.ExtendedSecurityProvider and handed out by GeneralUtils.getSecurityProvider().
 */
public interface SecurityProvider {

    /**
     * Random generator for keys, IVs and one-time values (CryptoHelper, OTPForm).
     */
    SecureRandom getSecureRandom();

    /**
     * Socket factory for the management and gateway connections (NuboParams.sslSocketFactory).
     */
    SSLSocketFactory getSSLSocketFactory();
}
