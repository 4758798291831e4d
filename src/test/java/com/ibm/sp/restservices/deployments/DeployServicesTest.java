/*
 * Drives the catalog download through the handler's return codes, using files as download sources.
 * file: URIs stand in for the network here.
 */
package com.ibm.sp.restservices.deployments;

import static org.junit.Assert.assertEquals;

import com.ibm.sp.restservices.RESTServicesHandler;
import com.tivoli.dsm.cloud.api.ReturnCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployServicesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsEachCatalogPackageOnce() throws Exception {
		// The source names deliberately differ from the catalog's "name" values. This shows the
		// saved file name comes from "name" and not from the URL.
		File a = write(folder.newFile("a.src").toPath(), "first");
		File b = write(folder.newFile("b.src").toPath(), "second");
		File catalog = write(folder.newFile("catalog.json").toPath(), "[{\"name\":\"a.zip\",\"url\":\"" + a.toURI()
				+ "\"},{\"name\":\"b.zip\",\"url\":\"" + b.toURI() + "\"}]");
		// The packages folder does not exist yet, so the download must create it.
		Path packages = folder.getRoot().toPath().resolve("packages");
		System.setProperty(DeployServices.CATALOG_SETTING, catalog.getPath());
		System.setProperty(DeployServices.PACKAGES_SETTING, packages.toString());

		RESTServicesHandler handler = new RESTServicesHandler(0);
		// The test expects cdDownloadPackage to run the catalog download and report success as a
		// return code.
		assertEquals(ReturnCode.Success.getValue(), handler.cdDownloadPackage());
		assertEquals("first", read(packages.resolve("a.zip")));
		assertEquals("second", read(packages.resolve("b.zip")));

		// With the sources gone, a second run only succeeds if it fetches nothing.
		Files.delete(a.toPath());
		Files.delete(b.toPath());
		// With both sources deleted, any attempt to fetch them again would fail. Success here
		// therefore shows that existing package names are skipped.
		assertEquals(ReturnCode.Success.getValue(), handler.cdDownloadPackage());
		assertEquals("first", read(packages.resolve("a.zip")));
	}

	@Test
	public void missingCatalogIsAnInternalError() {
		// A catalog path that does not exist is expected to become InternalError rather than an
		// exception that escapes.
		System.setProperty(DeployServices.CATALOG_SETTING, new File(folder.getRoot(), "none.json").getPath());
		System.setProperty(DeployServices.PACKAGES_SETTING, folder.getRoot().getPath());
		assertEquals(ReturnCode.InternalError.getValue(), new RESTServicesHandler(0).cdDownloadPackage());
	}

	private static File write(Path path, String text) throws Exception {
		return Files.write(path, text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
