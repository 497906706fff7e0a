/*
 * Builds TLS sockets from a TLSv1.2 context of the given provider and narrows each socket's
 * protocols and suites. It then runs the handshake, and a listener checks the peer chain.
 * validateCert walks the chain and treats each entry's issuer as the next entry. For each
 * certificate that names an OCSP URL, it builds a nonce-bearing request, posts it with
 * xchangeOcsp, and checks the answer's signer, nonce, freshness and status. A socket whose chain
 * fails is closed, and an SSLPeerUnverifiedException is thrown to the caller.
 */
package com.taldalio.security;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.operator.ContentVerifierProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * TLS socket factory that allows only TLSv1.2 and the suites chosen in the constructor. On
 * connected sockets it also checks the peer chain: a CN/SAN match where SANs exist, and at least
 * one OCSP "good" answer that is current and carries no other request's nonce.
 */
public class SecuritySSLSocketFactory extends SSLSocketFactory {
	private static final String TAG = "NuboSSLSocketFactory";
	// How far the OCSP responder's clock may be from the device's (15 minutes).
	private static final long MAX_CLOCK_SKEW = 15 * 60 * 1000;
    
    /**
     * Created once in the constructor. Every createSocket overload delegates to it and then passes
     * the result through reconfigureSocket.
     */
    private SSLSocketFactory defaultFactory = null;
    
    private String[] enabledProtocols = {"TLSv1.2"};
    
	private String[] possibleCipherSuites = { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 
	        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 
	        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 
	        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 
	        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA256",
	        "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384" };

	/**
	 * The only list the constructor intersects with the provider's supported suites. Its order
	 * sets the order of enabledCipherSuites.
	 */
	private String[] possibleCipherSuitesExtended = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" };
	
	/**
	 * Empty if the provider supports none of the extended suites. The same array is also returned
	 * as both the supported and default suite list.
	 */
	private String[] enabledCipherSuites;
	
	/**
	 * Set to true in the constructor and not changed elsewhere in the class, so reconfigureSocket
	 * validates whenever its caller asks.
	 */
	private boolean mExtendedTLSValidation;

	public SecuritySSLSocketFactory(Provider provider) throws KeyManagementException, NoSuchAlgorithmException {
		Log.i(TAG, "Initialize secured socket factory. Provider: " + provider.getInfo());
		// Null key managers, trust managers and random source make init use the provider's
		// defaults. The checks in validateCert are added on top of that default chain trust.
		SSLContext context = SSLContext.getInstance("TLSv1.2", provider);
		context.init(null, null, null);
		defaultFactory = context.getSocketFactory();
        
		String[] cypherSuites = possibleCipherSuitesExtended;
		ArrayList<String> enabledSuitesList = new ArrayList<String>();
		String[] supportedCipherSuites = defaultFactory.getSupportedCipherSuites();
		// Keeps a suite only if the provider reports it as supported, and the break stops a
		// duplicate add. Example: if TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 is supported,
		// enabledCipherSuites is that single entry; otherwise it is empty.
		for (int i = 0; i < cypherSuites.length; i++) {
			for (int j = 0; j < supportedCipherSuites.length; j++) {
				if (supportedCipherSuites[j].equals(cypherSuites[i])) {
					Log.e(TAG, "Found cipher suite: " + cypherSuites[i]);
					enabledSuitesList.add(cypherSuites[i]);
					break;
				}
			}
		}
		enabledCipherSuites = enabledSuitesList.toArray(new String[enabledSuitesList.size()]);
        
		mExtendedTLSValidation = true;
	}

	/**
	 * Returns the first OCSP responder URI in the Authority Information Access extension. It
	 * returns null when the extension is absent or has no OCSP entry in URI form.
	 * getExtensionValue gives the extension wrapped in an OCTET STRING, so the bytes are parsed
	 * twice: once to unwrap them and once to read the access sequence.
	 */
	public String getAccessLocation(X509Certificate cert) throws IOException {
	    ASN1ObjectIdentifier ocspAccessMethod = X509ObjectIdentifiers.ocspAccessMethod;
	    
	    byte[] bytes = cert.getExtensionValue(X509Extension.authorityInfoAccess.getId());
	    if (bytes == null) {
	      return null;
	    }

	    ASN1InputStream input = null;
	    ASN1InputStream aiaInput = null;
	    try {
	      input = new ASN1InputStream(new ByteArrayInputStream(bytes));
	      DEROctetString extensionValue = (DEROctetString) input.readObject();

	      aiaInput = new ASN1InputStream(extensionValue.getOctets());

	      AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(aiaInput.readObject());
	      
	      for (AccessDescription ad : authorityInformationAccess.getAccessDescriptions()) {
	        if (ad.getAccessMethod().equals(ocspAccessMethod)) {
	          GeneralName location = ad.getAccessLocation();
	          // Tag 6 is the uniformResourceIdentifier choice of GeneralName. OCSP entries given
	          // in any other name form are passed over.
	          if (location.getTagNo() == 6) {
	            return ((DERIA5String) ((DERTaggedObject) location.toASN1Primitive()).getObject()).getString();
	          }
	        }
	      }
	    } finally {
	      input.close();
	      aiaInput.close();
	    }
	    return null;
	}
	
	/**
	 * Returns true only if no certificate fails a check and at least one certificate completes a
	 * full OCSP check. The last chain entry has no following issuer, so it is never OCSP-checked.
	 * Any exception, including network or parsing errors, fails the whole chain.
	 */
	private boolean validateCert(Certificate chain[]) {
		// Becomes true only after some OCSP response has passed every check below.
		boolean validationHappen = false;
		
		for (int i = 0; i < chain.length; i++) {
			if (!(chain[i] instanceof X509Certificate)) {
				continue;
			}

			X509Certificate certCommon = (X509Certificate) chain[i];
			try {
    			Collection<List<?>> sans = certCommon.getSubjectAlternativeNames();
    			// The CN/SAN match runs only for certificates that carry SANs. A certificate
    			// without SANs goes straight to the OCSP step.
    			if (sans != null && sans.size() > 0) {
    				boolean valid = false;
    				String name = certCommon.getSubjectDN().getName();
    				String cn = null;
    				
    				// The DN is split on commas, and the first field containing CN= supplies the
    				// name. Example: "CN=host.example, O=Org" gives the field "CN=host.example",
    				// which trim and substring(3) turn into "host.example".
    				String fields[] = name.split(",");
    				for (String field: fields) {
    					if (field.contains("CN=")) {
    						cn = field.trim().substring(3);
    						break;
    					}
    				}
    				
    				if (cn != null)
    				{
        				Iterator<List<?>> it = sans.iterator();
        				while(it.hasNext()) {
        					List<?> sanList = it.next();
        					// Each SAN entry is a list of type then value. Only the value is
        					// compared, whatever its type, using exact case-sensitive string
        					// equality.
        					Object san = sanList.get(1);					
        					if (san.toString().equals(cn)) {
        						valid = true;
        						break;
        					}
        				}
        				
        				if (!valid) {
        					Log.e(TAG, "Server certificate’s CN and SAN do not match: " + name);
        					return false;
        				}
    				}
    				else {
    					Log.e(TAG, "Invalid CN for certificate: " + name);
    					return false;
    				}
    			}
    			    			
        		String ocspUri = getAccessLocation(certCommon);
        		// Needs both an issuer at the next position and an OCSP URL. Otherwise this
        		// certificate is passed over without setting validationHappen.
        		if (chain.length > i + 1 && ocspUri != null) {
        			// Asks about this certificate's serial number, with the next chain entry as
        			// its issuer.
        			OCSPReq ocspReq = generateOcspRequest((X509Certificate) chain[i + 1], certCommon.getSerialNumber());
        			if (ocspReq != null) {
        				OCSPResp ocspResp = xchangeOcsp(ocspUri, ocspReq);
        	            // An exception here, for example from the cast, is caught below and fails
        	            // the chain.
        	            BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResp.getResponseObject();

        	            if (!isOcspResponseSignatureValid(basicResponse, (X509Certificate) chain[i + 1])) {
        	            	Log.e(TAG, "Error - OCSP response signature is not valid");
        	            	return false;
        	            }

        	            // A nonce in the response must be the request's, so an answer to another request
        	            // is refused.
        	            Extension responseNonce = basicResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        	            // A response that carries no nonce passes this check.
        	            if (responseNonce != null && !responseNonce.getExtnValue().equals(
        	            		ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue())) {
        	            	Log.e(TAG, "Error - OCSP response nonce does not match the request");
        	            	return false;
        	            }

        	            // The request holds a single CertID, so index 0 is this certificate.
        	            // Responses for other IDs are ignored.
        	            CertificateID requestedId = ocspReq.getRequestList()[0].getCertID();
        	            boolean statusFound = false;
        	            for (SingleResp response : basicResponse.getResponses()) {
        	            	if (!requestedId.equals(response.getCertID())) {
        	            		continue;
        	            	}
        	            	// The answer holds from thisUpdate to nextUpdate (without one, at
        	            	// thisUpdate), give or take the clock skew; an out-of-date answer is refused.
        	            	long now = System.currentTimeMillis();
        	            	Date validUntil = response.getNextUpdate() != null ? response.getNextUpdate() : response.getThisUpdate();
        	            	// Example: with now = 1,000,000,000 ms, a thisUpdate up to
        	            	// 1,000,900,000 passes. A validUntil down to 999,100,000 also passes;
        	            	// anything outside either bound is refused.
        	            	if (response.getThisUpdate().getTime() > now + MAX_CLOCK_SKEW || validUntil.getTime() < now - MAX_CLOCK_SKEW) {
        	            		Log.e(TAG, "Error - OCSP response is out of date");
        	            		return false;
        	            	}
        	            	// In this OCSP API a null status means good. Revoked and unknown
        	            	// statuses are both non-null and fail here.
        	            	if (response.getCertStatus() != null) {
        	            		Log.e(TAG, "Error - certificate has been revoked");
        	                    return false;
        	                }
        	            	// If several entries match the CertID, each must pass, and the first
        	            	// failing one ends validation.
        	            	statusFound = true;
        	            }

        	            if (!statusFound) {
        	            	Log.e(TAG, "Error - OCSP response does not contain certificate status");
        	            	return false;
        	            }
 
        	            // Records only that one check succeeded. The loop goes on, so later
        	            // certificates are still checked and can still fail the chain.
        	            validationHappen = true;
        			}
        		}
			}
			catch (Exception excp) {
				Log.e(TAG, "validateCert error", excp);
				return false;
			}
		}
		
		// Reached true only if at least one certificate had both an OCSP URL and a following
		// issuer and passed every check.
		if (!validationHappen) {
			Log.e(TAG, "Error - Not found CRL to check in certificate");
			return false;
		}
		
		return true;
	}
    
    /**
     * Accepts a response signed directly by the issuing CA. It also accepts one signed by a
     * responder certificate, carried in the response, that the CA signed and that has the
     * OCSP-signing extended key usage. Responder certificates without extensions or without that
     * usage are skipped. False is returned when no path succeeds.
     */
    private boolean isOcspResponseSignatureValid(BasicOCSPResp basicResponse, X509Certificate caCert) throws Exception {
        ContentVerifierProvider caVerifier = new JcaContentVerifierProviderBuilder().build(caCert);
        if (basicResponse.isSignatureValid(caVerifier)) {
            return true;
        }

        X509CertificateHolder[] responderCerts = basicResponse.getCerts();
        if (responderCerts == null) {
            return false;
        }
        for (X509CertificateHolder responder : responderCerts) {
            Extensions responderExtensions = responder.getExtensions();
            if (responderExtensions == null) {
                continue;
            }
            ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responderExtensions);
            if (eku == null || !eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)) {
                continue;
            }
            if (responder.isSignatureValid(caVerifier)
                    && basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The CertificateID holds SHA-1 hashes of the issuer's name and public key, paired with the
     * serial number to look up.
     */
    private OCSPReq generateOcspRequest(X509Certificate caCert, BigInteger serialNumber)
            throws CertificateEncodingException, IOException, OCSPException, OperatorCreationException {

        // Generate the id for the certificate we are looking for
        CertificateID id = new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(caCert.getEncoded()), // issuer
                serialNumber // serial number to check for
        );

        // basic request generation with nonce
        OCSPReqBuilder gen = new OCSPReqBuilder();

        gen.addRequest(id);

        // create details for nonce extension
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

        // The nonce extension is marked critical and holds the two's-complement bytes of the time
        // value.
        Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));

        gen.setRequestExtensions(new Extensions(new Extension[]{ext}));

        return gen.build();
    }
    
    /**
     * POSTs the DER request to the responder URL and reads exactly Content-Length bytes of the
     * answer. A non-200 status, any other content type or a missing length throws IOException,
     * which validateCert turns into a failure.
     */
    private OCSPResp xchangeOcsp(String ocspUrl, OCSPReq ocspReq) throws IOException {
    	Log.d(TAG, "ocspUrl: " + ocspUrl);

		// make network connection
		final HttpURLConnection con;
		final URL url;
		
        url = new URL(ocspUrl);
        con = (HttpURLConnection) url.openConnection();

        con.setAllowUserInteraction(false);
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check below.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Length", Integer.toString(ocspReq.getEncoded().length));
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.connect();

        // write request
        OutputStream os = con.getOutputStream();
        os.write(ocspReq.getEncoded());
        os.close();

        // read response
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(
                    "Server did not respond with HTTP_OK(200) but with " + con.getResponseCode());
        }

        // The content type must match exactly, so a value with added parameters is rejected.
        if (con.getContentType() == null || !con.getContentType().equals("application/ocsp-response")) {
            throw new IOException("Response MIME type is not application/ocsp-response");
        }

        InputStream is = con.getInputStream();
        int contentLength = con.getContentLength();
        if (contentLength < 0) {
            throw new IOException("Response has no valid Content-Length");
        }
        ByteArrayOutputStream resStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        // Reads in chunks of at most 4096 bytes until the declared length is used up or the stream
        // ends early. Whatever was read by then is passed to OCSPResp.
        while (contentLength > 0) {
            int result = is.read(buffer, 0, Math.min(buffer.length, contentLength));

            if (result == -1) {
                break;
            }

            resStream.write(buffer, 0, result);
            contentLength -= result;
        }

        is.close();
        con.disconnect();

        return new OCSPResp(resStream.toByteArray());
    }
	
	/**
	 * Applies the protocol and suite limits before any handshake. When createSecuredStream is
	 * true, the handshake and chain checks run here, so the caller gets a socket that has already
	 * been validated. Every overload in this class passes true.
	 */
	private Socket reconfigureSocket(Socket s, boolean createSecuredStream) throws IOException {
		if (s instanceof SSLSocket) {
	        SSLSocket socket = (SSLSocket) s;
	        
	        socket.setEnabledProtocols(enabledProtocols);
	        socket.setEnabledCipherSuites(enabledCipherSuites);
	        
	        // Short-circuit order matters: validateSocket, which performs the handshake, runs only
	        // when both flags are true.
	        if (!createSecuredStream || !mExtendedTLSValidation || validateSocket(socket)) {
	           return socket;
	        }
	        else {
	        	socket.close();
	        	throw new SSLPeerUnverifiedException("Server certificate is not valid");
	        }
		}
		else {
			throw new IOException("Socket is not SSLSocket");
		}
	}
	
	/**
	 * A mutable holder is needed because the anonymous listener cannot assign to a local variable
	 * of validateSocket.
	 */
	public static class ValidationResult {
		public boolean valid = false;
	}
	
	/**
	 * The result is read right after startHandshake returns. If the listener has not run by then,
	 * valid is still false and the socket is rejected.
	 */
	public boolean validateSocket(SSLSocket socket) throws IOException {
		final ValidationResult result = new ValidationResult();
    	socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
    		@Override
    		public void handshakeCompleted(HandshakeCompletedEvent event) {
    			try {
	        		// If the peer is not verified, this throws. The catch below then records the
	        		// chain as invalid.
	        		Certificate chain[] = event.getPeerCertificates();		        		
	        		if (!validateCert(chain)) {
	        			Log.e(TAG, "Invalid server certificate. Closing connection");
	        			result.valid = false;
	        		}
	        		else {
	        			result.valid = true;
	        		}
    			}
    			catch(Exception excp) {
    				Log.e(TAG, "Error validating TLS connection", excp);
    				result.valid = false;
    			}
    		}
    	});
    	
    	// Performs the SSL handshake; the listener above records the validation result
		socket.startHandshake();
		return result.valid;
	}

	/**
	 * Reports only the narrowed list, matching what reconfigureSocket enables on each socket.
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return enabledCipherSuites;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return enabledCipherSuites;
	}

	/**
	 * Wraps an existing connected socket. As with the other overloads, the returned socket has
	 * already been through the handshake and chain checks.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		return reconfigureSocket(defaultFactory.createSocket(s, host, port, autoClose), true);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return reconfigureSocket(defaultFactory.createSocket(host, port), true);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return reconfigureSocket(defaultFactory.createSocket(host, port), true);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException {
		return reconfigureSocket(defaultFactory.createSocket(host, port, localHost, localPort), true);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return reconfigureSocket(defaultFactory.createSocket(address, port, localAddress, localPort), true);
	}
}
