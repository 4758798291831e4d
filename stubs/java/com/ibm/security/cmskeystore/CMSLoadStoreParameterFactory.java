package com.ibm.security.cmskeystore;

import java.io.File;
import java.security.KeyStore;

/**
 * Stand-in for the host's CMS load parameters: the keystore file and its password protection,
 * which a CMSKS keystore loads from.
 */
public class CMSLoadStoreParameterFactory {

	public static KeyStore.LoadStoreParameter newCMSLoadParameter(File file, KeyStore.ProtectionParameter protection) {
		return new CMSLoadParameter(file, protection);
	}

	static class CMSLoadParameter implements KeyStore.LoadStoreParameter {

		final File file;

		private final KeyStore.ProtectionParameter protection;

		CMSLoadParameter(File file, KeyStore.ProtectionParameter protection) {
			this.file = file;
			this.protection = protection;
		}

		@Override
		public KeyStore.ProtectionParameter getProtectionParameter() {
			return protection;
		}
	}
}
