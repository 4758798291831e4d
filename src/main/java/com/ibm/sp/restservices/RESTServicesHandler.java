/*
 * Builds, runs and stops an embedded Jetty server that serves Jersey REST resources under one
 * context path, behind an authentication filter, on a plain HTTP connector and a TLS connector
 * that requires client certificates. Callers set the keystore directory, call createServer, then
 * call startServer, which blocks until the server ends and then stops and destroys it.
 * createServer loads a CMS keystore and its stash file through processKeyStoreFile, which also
 * stores the password that configureSslContextFactory later hands to the SSL factory, so the load
 * must come first. The public lifecycle methods catch failures and return a ReturnCode value as an
 * int.
 */
package com.ibm.sp.restservices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.security.cmskeystore.CMSLoadStoreParameterFactory;
import com.ibm.security.cmskeystore.CMSProvider;
import com.ibm.security.cmskeystore.StashedPasswordProtection;
import com.ibm.sp.restservices.demo.HelloWorldService;
import com.ibm.sp.restservices.deployments.DeployServices;
import com.tivoli.dsm.cloud.api.ReturnCode;
import com.tivoli.dsm.cloud.log.Log;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

public class RESTServicesHandler {

	/**
	 * Every servlet and filter mapping below is relative to this path, so resources are reached
	 * under /protect/.
	 */
	private final String CONTEXT_PATH = "/protect";


	private final int DEFAULT_HTTP_PORT = 8080;


	private final int DEFAULT_HTTPS_PORT = 8443;


	private final String keyStoreFileName = "cert.kdb";


	private final String stashFileName = "cert.sth";

	private Server jettyServer;


	/**
	 * Both constructors set this to DEFAULT_HTTP_PORT, and no setter is shown.
	 */
	private int httpPort;

 
	/**
	 * Also given to the HTTP configuration as the secure port, so anything that redirects to https
	 * targets this port.
	 */
	private int httpsPort;


	/**
	 * Joined to the file names with plain string concatenation, so it must end with a path
	 * separator: "/opt/certs/" gives "/opt/certs/cert.kdb", while "/opt/certs" gives
	 * "/opt/certscert.kdb".
	 */
	private String keyStorePath;

	/**
	 * Set by processKeyStoreFile from the stash file and read by configureSslContextFactory, so it
	 * is only valid after the keystore has loaded.
	 */
	private String keyStorePasswd;//To maintain the keystore password

	public static final String TIME_PATTERN = "HH:mm:ss";

	/**
	 * Shared by all users of the class and configured inside createServer, so its settings apply
	 * only after that call.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


	public RESTServicesHandler() {
		final String METHOD = "<init>";
		httpPort = DEFAULT_HTTP_PORT;
		httpsPort = DEFAULT_HTTPS_PORT;
		Log.entry(this, METHOD, "REST Services created, port="+httpsPort);

		Log.exit(this, METHOD);
	}


	/**
	 * Only the HTTPS port can be chosen; the HTTP port stays at the default.
	 */
	public RESTServicesHandler(int portNumber) {
		final String METHOD = "<init>";
		Log.entry(this, METHOD, "REST Services created, httpsPort="+portNumber);
		httpPort = DEFAULT_HTTP_PORT;
		httpsPort = portNumber;
		Log.exit(this, METHOD);
	}


	public void setKeystorePath(String theKeyStorePath) {
		final String METHOD = "setKeystorePath ";
		Log.entry(this, METHOD, "theKeyStorePath="+theKeyStorePath);
		keyStorePath = theKeyStorePath;
		Log.trace(this, METHOD, "keyStorePath=" +keyStorePath);
		Log.exit(this, METHOD);
	}


	/**
	 * Returns the Success value, or InternalError if the keystore fails to load or any Exception
	 * or Error is thrown; the server is built but not started.
	 */
	public int createServer() {
		final String METHOD = "createServer";
		ReturnCode rc = ReturnCode.Success;
		Log.entry(this, METHOD, " httpsPort="+httpsPort);
		try {
			jettyServer = new Server();

			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

			context.setContextPath(CONTEXT_PATH);
			// The filter is mapped for REQUEST dispatches, so it runs on each incoming request
			// before Jersey handles it.
			context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

			ServletHolder jerseyServlet = context
					.addServlet(ServletContainer.class, "/*");
			// Init order 0 makes Jersey initialize when the context starts, not on the first
			// request.
			jerseyServlet.setInitOrder(0);

			// Tells the Jersey Servlet which REST service/class to load.
			String resourceClasses = DeployServices.class.getCanonicalName()+","+HelloWorldService.class.getCanonicalName();
			// The two resource classes are registered by name, and the package setting below adds
			// whatever Jersey finds by scanning that package.
			jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", resourceClasses);
			jerseyServlet.setInitParameter("com.sun.jersey.config.api.json.POJOMappingFeature", "true");
			jerseyServlet.setInitParameter("jersey.config.server.provider.packages", "com.ibm.sp.restservices.tiering.endpoints");

			// Dates are written as "HH:mm:ss" strings rather than numeric timestamps, and output
			// is indented.
			OBJECT_MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
			OBJECT_MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
			OBJECT_MAPPER.setDateFormat(new SimpleDateFormat(TIME_PATTERN));
			
			
			HttpConfiguration http_config = new HttpConfiguration();
			http_config.setSecureScheme("https");
			http_config.setSecurePort(httpsPort);

			ServerConnector httpConnector = new ServerConnector(jettyServer, new HttpConnectionFactory(http_config));
			httpConnector.setPort(httpPort);
			jettyServer.addConnector(httpConnector);

			// A null result means the load failed; the TLS connector and the context handler are
			// then never added, and the method returns InternalError.
			KeyStore keyStoreRef = processKeyStoreFile("IBMCMSProvider", "CMSKS");
			if (keyStoreRef == null) {
				rc = ReturnCode.InternalError;
				Log.trace(this, METHOD, "rc="+rc.getValue() + "-loan keystore failure!");
			}
			if (rc == ReturnCode.Success) {

				// Copies the plain HTTP settings; the SecureRequestCustomizer then marks requests
				// as secure and exposes their TLS details.
				HttpConfiguration https_config = new HttpConfiguration(http_config);
				https_config.addCustomizer(new SecureRequestCustomizer());

				//Adding ssl context factory configuration to configure truststore
				SpSslContextFactory sslContextFactory = configureSslContextFactory(keyStoreRef);


				// Each connection first goes through the TLS handshake, then is passed to an
				// HTTP/1.1 factory.
				ServerConnector sslConnector = new ServerConnector(jettyServer, new ConnectionFactory[] {
						new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
						new HttpConnectionFactory(https_config) 
				});

				sslConnector.setPort(httpsPort);
				jettyServer.setHandler(context);

				jettyServer.addConnector(httpConnector);
				jettyServer.addConnector(sslConnector);
			}
		} catch (Exception | Error e) {
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + e.getMessage());
			Log.exception(this, METHOD, e);
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * To configure SSL with Http connection
	 * @return the configured SSL context factory
	 */
	private SpSslContextFactory configureSslContextFactory(KeyStore keyStoreRef){
		final String METHOD = "createServer";
		Log.entry(this, METHOD);

		SpSslContextFactory sslContextFactory = new SpSslContextFactory();

		// Depends on keyStorePasswd having been set by processKeyStoreFile earlier in
		// createServer.
		sslContextFactory.setKeyStorePassword(keyStorePasswd);  
		sslContextFactory.setKeyStore(keyStoreRef);
		// With trust-all off, peer certificates are checked by the trust managers that
		// SpSslContextFactory builds.
		sslContextFactory.setTrustAll(false);

		//ssl protocol versions
		sslContextFactory.setIncludeProtocols("TLSv1.2");
		// The include list restricts enabled protocols to TLSv1.2, and setProtocol picks the
		// SSLContext algorithm.
		sslContextFactory.setProtocol("TLSv1.2");

		//excluded ciphers
		sslContextFactory.setExcludeCipherSuites("SSL_RSA_WITH_DES_CBC_SHA",
				"SSL_DHE_RSA_WITH_DES_CBC_SHA", 
				"SSL_DHE_DSS_WITH_DES_CBC_SHA", 
				"SSL_RSA_EXPORT_WITH_RC4_40_MD5", 
				"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 
				"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 
				"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");

		// The handshake fails unless the client presents a certificate that the trust manager
		// accepts.
		sslContextFactory.setNeedClientAuth(true);//To enable client auth
		sslContextFactory.setSessionCachingEnabled(true);

		Log.exit(this, METHOD);
		return sslContextFactory;
	}


	/**
	 * createServer must have succeeded first. This blocks the calling thread until the server
	 * ends, then returns Success or InternalError.
	 */
	public int startServer() {
		final String METHOD = "startServer";
		ReturnCode rc = ReturnCode.Success;
		Log.entry(this, METHOD, " httpsPort="+httpsPort);
		try {

			// Registers a JVM shutdown hook so Jetty stops when the process exits.
			jettyServer.setStopAtShutdown(true);

			jettyServer.start();
			// join waits for the server thread pool to finish, which happens only after a stop,
			// for example through stopServer from another thread.
			jettyServer.join();

			Log.trace(this, METHOD, "Thread Exit!.");
		} catch (Exception e) { //(InterruptedException is a subclass of Exception) 
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + e.getMessage());
			Log.exception(this, METHOD, e);
		} catch (Throwable t) {
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + t.getMessage());
			Log.exception(this, METHOD, t);
		}finally {
			try {
				// Whether start succeeded or failed, the server is stopped and destroyed, so
				// another createServer call is needed before any restart.
				jettyServer.stop();
			} catch (Exception e) {
				rc = ReturnCode.InternalError;
				Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + e.getMessage());
				Log.exception(this, METHOD, e);
			}finally {
				Log.trace(this, METHOD, " Jetty server stopped.");
			}
			jettyServer.destroy();
			Log.trace(this, METHOD, "rc="+rc.getValue() + ",Finally called.");
		}
		Log.exit(this, METHOD, rc);
		return rc.getValue();

	}	


	/**
	 * Stopping makes a startServer call blocked in join return; the server is destroyed in any
	 * case, even if stop throws.
	 */
	public int stopServer() {
		final String METHOD = "stopServer";
		ReturnCode rc = ReturnCode.Success;
		Log.entry(this, METHOD, "Stopping Server.");

		try {
			jettyServer.stop();
		} catch (Exception e) {
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + e.getMessage());
			Log.exception(this, METHOD, e);
		} catch (Throwable t) {
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + t.getMessage());
			Log.exception(this, METHOD, t);
		}finally {
			Log.trace(this, METHOD, "rc="+rc.getValue() + ",Finally called.");
			jettyServer.destroy();
		}
		Log.exit(this, METHOD, rc +"Server Stopped.");
		return rc.getValue();
	}


	/**
	 * Any Throwable from catalog processing is logged and turned into InternalError, never thrown.
	 */
	public int cdDownloadPackage() {
		final String METHOD = "cdDownloadPackage";
		ReturnCode rc = ReturnCode.Success;
		Log.entry(this, METHOD, "Initiating deploy catalog processing and package downloads");

		try {
			DeployServices.processCatalogFile();
		} catch (Exception e) {
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + e.getMessage());
			Log.exception(this, METHOD, e);
		} catch (Throwable t) {
			rc = ReturnCode.InternalError;
			Log.trace(this, METHOD, "rc="+rc.getValue() + ", traces=" + t.getMessage());
			Log.exception(this, METHOD, t);
		}finally {
			Log.trace(this, METHOD, "rc="+rc.getValue() + ",Finally called.");
		}
		Log.exit(this, METHOD);
		return rc.getValue();
	}

	
	/**
	 * Returns the loaded keystore, or null on any failure. The name "IBMCMSProvider" gets a new
	 * CMSProvider instance, and any other name is looked up among registered providers.
	 */
	private KeyStore processKeyStoreFile(String providerName, String storeType) {
		final String METHOD = "processKeyStoreFile";
		final String IBMCMSPROVIDER = "IBMCMSProvider";
		String keyStoreFullPath = keyStorePath+ keyStoreFileName;
		String  stashStoreFullPath = keyStorePath+ stashFileName;
		
		Log.entry(this, METHOD, "Processing KeyStore File - keyStoreFullPath=%s,stashStoreFullPath=%s, providerName=%s, storeType=%s", 
				keyStoreFullPath, stashStoreFullPath, providerName, storeType);
		KeyStore keyStoreRef = null;
		try{
			File keystoreFile = new File(keyStoreFullPath);
			File stashFile = new File(stashStoreFullPath);
			Provider provider;
			if(IBMCMSPROVIDER.equals(providerName)) {
				provider = new CMSProvider();
			} else {
				provider = Security.getProvider(providerName);
			}
			keyStoreRef = KeyStore.getInstance(storeType, provider);
			// The stash file supplies the password both for loading the keystore and for the
			// keyStorePasswd field.
			StashedPasswordProtection protSth = new StashedPasswordProtection(stashFile);
			keyStorePasswd =  new String(protSth.getPassword());
			KeyStore.LoadStoreParameter parameter = CMSLoadStoreParameterFactory.newCMSLoadParameter(keystoreFile, protSth);
			keyStoreRef.load(parameter);
			
		} catch (final Exception e) {
			// Resetting to null ensures that a keystore created but not loaded is not returned.
			keyStoreRef = null;
			Log.trace(this, METHOD, "traces=" + e.getMessage());
			Log.exception(this, METHOD, e);
		}   
		
		return keyStoreRef;
	}
	
}
