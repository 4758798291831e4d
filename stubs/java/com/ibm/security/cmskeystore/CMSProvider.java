package com.ibm.security.cmskeystore;

import java.security.Provider;

/**
 * Stand-in for the host's CMS keystore provider. It serves the KeyStore type CMSKS, which here
 * reads a PKCS#12 file through the JDK's own PKCS12 KeyStore (see CMSKeyStore).
 */
public class CMSProvider extends Provider {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	public CMSProvider() {
		super("IBMCMSProvider", 1.0, "CMS keystore stand-in backed by PKCS12");
		put("KeyStore.CMSKS", CMSKeyStore.class.getName());
	}
}
