/*
 * Reads both paths from JVM system properties, and a property that is missing throws
 * IllegalStateException. processCatalogFile fills the package folder from the catalog and skips
 * any name that is already present, so a rerun fetches only new entries. getDeployments only lists
 * that folder and never downloads anything.
 */
package com.ibm.sp.restservices.deployments;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.sp.restservices.RESTServicesHandler;
import com.tivoli.dsm.cloud.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client-deployment packages. The catalog (setting deploy.catalog) is a JSON list of packages,
 * each with the file name it is saved under and the URL it is downloaded from, into the package
 * folder (setting deploy.packages).
 *
 * GET protect/deployments
 */
@javax.ws.rs.Path("deployments")
public class DeployServices {

	public static final String CATALOG_SETTING = "deploy.catalog";

	public static final String PACKAGES_SETTING = "deploy.packages";

	/**
	 * Downloads every package of the catalog that is not in the package folder yet.
	 */
	public static void processCatalogFile() throws IOException {
		final String METHOD = "processCatalogFile";
		// The catalog path is read as given. A missing or unreadable file makes readTree throw
		// IOException, which leaves this method before any download starts.
		File catalog = new File(setting(CATALOG_SETTING));
		// createDirectories also succeeds when the folder already exists, so the first run creates
		// the folder and later runs reuse it.
		Path packages = Files.createDirectories(Paths.get(setting(PACKAGES_SETTING)));
		Log.entry(DeployServices.class, METHOD, "catalog=%s, packages=%s", catalog, packages);
		// Iterating the tree walks the elements of the JSON array. Every entry needs both a "name"
		// and a "url".
		for (JsonNode entry : RESTServicesHandler.OBJECT_MAPPER.readTree(catalog)) {
			Path target = packages.resolve(entry.get("name").asText());
			// The file name alone decides whether to skip an entry. A file already present under
			// that name is never fetched again, even if its URL has changed.
			if (Files.exists(target)) {
				Log.trace(DeployServices.class, METHOD, "already downloaded: %s", target);
				continue;
			}
			// Any URL that java.net.URL can open will work, including file: URIs. A download that
			// fails throws IOException and ends the whole loop, but packages fetched earlier in
			// the loop stay.
			try (InputStream in = new URL(entry.get("url").asText()).openStream()) {
				Files.copy(in, target);
			}
			Log.trace(DeployServices.class, METHOD, "downloaded: %s", target);
		}
		Log.exit(DeployServices.class, METHOD);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDeployments() throws IOException {
		List<String> names = new ArrayList<>();
		Path packages = Paths.get(setting(PACKAGES_SETTING));
		// A package folder that does not exist yet gives an empty list, "[]", rather than an
		// error.
		if (Files.isDirectory(packages)) {
			try (Stream<Path> files = Files.list(packages)) {
				// The names are sorted so the order of the listing does not depend on the order in
				// which the file system returns entries.
				names = files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
			}
		}
		return Response.ok().entity(RESTServicesHandler.OBJECT_MAPPER.writeValueAsString(names)).build();
	}

	private static String setting(String name) {
		// Only system properties are read, not environment variables.
		String value = System.getProperty(name);
		if (value == null) {
			throw new IllegalStateException("Setting " + name + " is not set");
		}
		return value;
	}
}
