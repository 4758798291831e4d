/*
 * Checks two start-up failures. The server cannot be created without its keystore, and a trust
 * store that cannot be read raises an error instead of falling back to the default trust.
 */
package com.ibm.sp.restservices;

import static org.junit.Assert.assertEquals;

import com.tivoli.dsm.cloud.api.ReturnCode;

import java.io.File;
import java.security.KeyStoreException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RESTServicesHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createServerFailsWithoutTheKeystore() {
		RESTServicesHandler handler = new RESTServicesHandler(0);
		// The folder is empty, so the path ends at a directory that holds no key files.
		handler.setKeystorePath(folder.getRoot().getPath() + File.separator);
		assertEquals(ReturnCode.InternalError.getValue(), handler.createServer());
	}

	@Test(expected = KeyStoreException.class)
	public void anUnreadableTrustStoreFailsTheTrustManagersInsteadOfFallingBack() throws Exception {
		// An empty file cannot be parsed as a trust store, so the test expects KeyStoreException.
		System.setProperty("javax.net.ssl.trustStore", folder.newFile("trust.p12").getPath());
		try {
			new SpSslContextFactory().getTrustManagers(null, null);
		} finally {
			// The property is cleared even when the call throws. This keeps the bad path from
			// reaching other tests in the same JVM.
			System.clearProperty("javax.net.ssl.trustStore");
		}
	}
}
