/*
 * Adapts the JDK's PKCS12 KeyStore to the KeyStoreSpi interface. Loading from a load parameter
 * requires a CMSLoadParameter with PasswordProtection: it opens that parameter's file and takes
 * the password from its protection. Every other engine method calls the inner store. A
 * KeyStoreException becomes an IOException in engineStore and an IllegalStateException in the
 * other methods.
 */
package com.ibm.security.cmskeystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the CMSKS keystore of the host's CMS provider: a .kdb file is taken as a PKCS#12
 * file, and every call is handed on to the JDK's PKCS12 KeyStore.
 */
public class CMSKeyStore extends KeyStoreSpi {

	private final KeyStore store;

	public CMSKeyStore() throws KeyStoreException {
		store = KeyStore.getInstance("PKCS12");
	}

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter parameter)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		File file = ((CMSLoadStoreParameterFactory.CMSLoadParameter) parameter).file;
		char[] password = ((KeyStore.PasswordProtection) parameter.getProtectionParameter()).getPassword();
		engineLoad(new FileInputStream(file), password);
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		try (InputStream in = stream) {
			store.load(in, password);
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			store.store(stream, password);
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> store.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> store.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> store.getCreationDate(alias));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		store.setKeyEntry(alias, key, password, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		store.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		store.deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(store::aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> store.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(store::size);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> store.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> store.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> store.getCertificateAlias(cert));
	}

	private interface StoreCall<T> {
		T call() throws KeyStoreException;
	}

	// The KeyStore in front of this one only calls these once loaded, so the inner store is
	// loaded too and does not throw.
	private static <T> T call(StoreCall<T> call) {
		try {
			return call.call();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
