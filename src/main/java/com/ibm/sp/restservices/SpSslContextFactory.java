package com.ibm.sp.restservices;

import com.tivoli.dsm.cloud.log.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Implements a custom TrustManager that logs certificate checks and
 * rejects clients whose certificate check fails.
 */
public final class SpSslContextFactory extends SslContextFactory.Server {
	
	/**
	 * Replaces the trust managers with one logging wrapper around the platform default. The CRLs
	 * are not used. Any failure is logged and thrown, so the platform's default trust never takes over.
	 */
	@Override
	protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) throws Exception {
		final String METHOD = "getTrustManagers";
		Log.entry(this, METHOD);
		
		TrustManager[] trustManagers = null;
        try {

            // initTrustManagerFactory returns null on failure, which fails the SSL context.
            TrustManagerFactory tmf = initTrustManagerFactory(trustStore);
            if (tmf == null)
                throw new KeyStoreException("The trust store could not be loaded");
            trustManagers = new TrustManager[] { new _X509TrustManager(tmf) };

        } catch (Exception ex) {
        	Log.exception(this, METHOD, ex);
        	throw ex;
        }
        Log.exit(this, METHOD);
        return trustManagers;
	}
	

    /**
     * So we can do logging and whatever else we want to do with a custom TrustManager.
     */
    private class _X509TrustManager implements X509TrustManager {

        X509TrustManager defaultTrustManager;

        _X509TrustManager(TrustManagerFactory tmf) throws NoSuchProviderException{
        	final String METHOD = "_X509TrustManager";
        	Log.entry(this, METHOD);
                    TrustManager tms [] = tmf.getTrustManagers();

            /*
             * Iterate over the returned trustmanagers, and hold on
             * to the first one that is an X509TrustManager
             */
            for (int i = 0; i< tms.length; i++) {
                // The first X509TrustManager found becomes the delegate, and the constructor
                // returns at once.
                if (tms[i] instanceof X509TrustManager) {
                	defaultTrustManager  = (X509TrustManager)tms[i];
                    Log.trace(this, METHOD, "found the default X509 trustmanager to use");
                    return;
                }
            }

            // Reached only when no X509TrustManager was found, so the wrapper refuses to exist
            // without a delegate.
            if (defaultTrustManager  == null) {
                throw new NoSuchProviderException("No X509TrustManager exists in defaultTrustManager?!");
            }
            Log.exit(this, METHOD);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {

        	final String METHOD = "checkClientTrusted";
        	Log.entry(this, METHOD);
            try {
            	Log.trace(this, "checkClientTrusted-1", "checking " + chain.length + " certificates");
            	defaultTrustManager.checkClientTrusted(chain,authType);

            } catch (CertificateException excep) {
            	// Rethrown after logging so a rejected client certificate still fails the
            	// handshake.
            	Log.trace(this, "checkClientTrusted-2", "Client certificate rejected: " + excep.getMessage());
            	throw excep;
            }
            Log.exit(this, METHOD);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
        	final String METHOD = "checkServerTrusted";
        	Log.entry(this, METHOD);
        	Log.trace(this, "checkServerTrusted-1", "checking " + chain.length + " certificates");
        	defaultTrustManager.checkServerTrusted(chain,authType);
        	Log.exit(this, METHOD);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
        	// The issuers come from the delegate. These are the CA names the server offers when
        	// requesting a client certificate.
        	Log.trace(this, "getAcceptedIssuers", "running with default accepted issuers");
        	return defaultTrustManager.getAcceptedIssuers();
        }
    }
    
    
    /**
     * @param trustStore
     * @return the initialized factory, or null if initialization fails
     */
    private TrustManagerFactory initTrustManagerFactory(KeyStore trustStore) {
    	 final String METHOD = "initTrustManagerFactory";
    	 Log.entry(this, METHOD);
    	 TrustManagerFactory tmf = null;
    	 try {
             // Uses the platform default algorithm, initialised from the given store.
             TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
             instance.init(trustStore);
             tmf = instance;
         } catch (NoSuchAlgorithmException | KeyStoreException ex) {
             Log.exception(this, METHOD, ex);
         }
    	 Log.exit(this, METHOD);
    	 return  tmf;
    }
    
}
