package com.ibm.security.cmskeystore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

/**
 * Stand-in for the host's stash-file password: in this stand-in the stash file holds the keystore
 * password as text.
 */
public class StashedPasswordProtection extends KeyStore.PasswordProtection {

	public StashedPasswordProtection(File stashFile) throws IOException {
		super(new String(Files.readAllBytes(stashFile.toPath()), StandardCharsets.UTF_8).trim().toCharArray());
	}
}
