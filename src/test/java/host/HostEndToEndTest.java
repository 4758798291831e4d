/*
 * Runs the service as a separate JVM and talks to it only over HTTP and HTTPS. startHost generates
 * keys, writes the admin file and catalog, picks a free port, starts host.Main, builds two client
 * TLS contexts and waits until the port accepts connections. Every test then goes through call()
 * against that one host process, so rules defined by one test remain visible to the others. Each
 * test therefore uses its own rule names. haltStopsTheService writes "halt" to the host's standard
 * input and checks the process ends.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the service the README's way, with keys from stubs/keys.sh, and drives it over mutual TLS.
 */
public class HostEndToEndTest {

	/**
	 * A class rule, so the keys, admin file, catalog and host.log live for the whole class. The
	 * folder is removed after haltStopsTheService.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The same password goes to the keys script, to both client key stores and to the host's trust
	 * store property.
	 */
	private static final String PASSWORD = "changeit";

	/**
	 * Set once in startHost and used by every call and by listening().
	 */
	private static int port;

	/**
	 * The host is controlled only through its standard input. Writing "halt" to it ends the
	 * process.
	 */
	private static Process host;

	/**
	 * Presents the client certificate from client.p12 and trusts only what cert.kdb holds.
	 */
	private static SSLContext trusted;

	/**
	 * Has the same trust but no key managers, so the handshake offers no client certificate.
	 */
	private static SSLContext withoutCertificate;

	@BeforeClass
	public static void startHost() throws Exception {
		File dir = folder.getRoot();
		File keys = new File(dir, "keys");
		// The script must exit with 0. It writes client.p12, cert.kdb and trust.p12 into the keys
		// folder, and its output appears in the test log.
		assertEquals(0, new ProcessBuilder("sh", "stubs/keys.sh", keys.getPath(), PASSWORD).inheritIO().start().waitFor());
		// Each line is "name password authority", and viewer has no authority. The tests expect
		// SYSTEM to allow every change and STORAGE_RESTRICTED only updates, while no authority
		// allows only reads.
		Files.write(new File(dir, "admins.txt").toPath(),
				"admin secret SYSTEM\noperator pw STORAGE_RESTRICTED\nviewer pw\n".getBytes(StandardCharsets.UTF_8));
		// An empty file serves as the catalog's one package, and the host fetches it by its file
		// URI.
		File pkg = folder.newFile("client.pkg");
		Files.write(new File(dir, "catalog.json").toPath(),
				("[{\"name\":\"client.pkg\",\"url\":\"" + pkg.toURI() + "\"}]").getBytes(StandardCharsets.UTF_8));
		// Binding port 0 asks the system for a free port. The socket is closed right away so the
		// host can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Uses the same Java as the test, with classes from target/classes and jars from
		// target/lib. The native library is found in target. The arguments are the port and the
		// keys folder. Both output streams go to host.log, which the start-up check prints.
		host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes" + File.pathSeparator + "target/lib/*", "-Djava.library.path=target",
				"-Djavax.net.ssl.trustStore=" + keys + "/trust.p12", "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
				"-Dhost.server=SERVER1", "-Dhost.admins=" + dir + "/admins.txt",
				"-Ddeploy.catalog=" + dir + "/catalog.json", "-Ddeploy.packages=" + dir + "/packages",
				"host.Main", Integer.toString(port), keys.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "host.log")).start();

		KeyStore client = load(new File(keys, "client.p12"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(client, PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// cert.kdb is opened as PKCS12 here, like the other key files.
		tmf.init(load(new File(keys, "cert.kdb")));
		trusted = SSLContext.getInstance("TLS");
		trusted.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		withoutCertificate = SSLContext.getInstance("TLS");
		withoutCertificate.init(null, tmf.getTrustManagers(), null);

		// Polls up to 100 times at 200 ms, which is about 20 s. If the process has already ended,
		// it fails at once with host.log. If the port never opens, the loop ends and the tests
		// fail on their first connection.
		for (int i = 0; i < 100 && !listening(); i++) {
			assertTrue("host ended: " + read(new File(dir, "host.log")), host.isAlive());
			Thread.sleep(200);
		}
	}

	/** Job 2: halt makes startServer return, the host end, and the port close. */
	@AfterClass
	public static void haltStopsTheService() throws Exception {
		// Closing the stream after the line ensures the host sees both the text and the end of
		// input.
		try (OutputStream in = host.getOutputStream()) {
			in.write("halt\n".getBytes(StandardCharsets.US_ASCII));
		}
		// Allows up to 30 s for shutdown. It then expects exit code 0 and a port that no longer
		// accepts connections.
		assertTrue(host.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, host.exitValue());
		assertFalse(listening());
	}

	@Test
	public void onlyATrustedClientCertificatePassesTheHandshake() throws Exception {
		// A trusted client certificate plus valid credentials reach the resource and get 200.
		Reply hello = call(trusted, "GET", "/hello", "admin:secret", null);
		assertEquals(200, hello.status);
		assertEquals("Hello World", hello.body);
		// Any IOException counts as a refused handshake, since how the refusal arrives depends on
		// timing.
		try {
			call(withoutCertificate, "GET", "/hello", "admin:secret", null);
			fail("handshake passed without a client certificate");
		} catch (IOException expected) {
			// The server's alert arrives as an SSLException, or as a broken pipe when it closes first.
		}
	}

	/** The int constructor leaves the plain HTTP connector on its default port. */
	@Test
	public void plainHttpAnswersOnPort8080() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/protect/hello").openConnection();
		// Credentials are still required, because the authentication filter also guards requests
		// on the plain connector.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void signInNeedsRightBasicCredentials() throws Exception {
		// With no header the reply is 401, and the challenge names the Basic scheme.
		Reply none = call(trusted, "GET", "/hello", null, null);
		assertEquals(401, none.status);
		assertTrue(none.authenticate.startsWith("Basic"));
		// A wrong password and an unknown user both give 401.
		assertEquals(401, call(trusted, "GET", "/hello", "admin:wrong", null).status);
		assertEquals(401, call(trusted, "GET", "/hello", "nobody:secret", null).status);
		// "ADMIN" passes even though the file lists "admin", so the host compares names regardless
		// of case.
		assertEquals(200, call(trusted, "GET", "/hello", "ADMIN:secret", null).status);
	}

	@Test
	public void defineFillsDefaultsAndAnswersAtItsLocation() throws Exception {
		// A define answers 204 with no body. The new rule's URL in Location uses the upper-cased
		// name DEF1.
		Reply defined = call(trusted, "POST", "/servers/SERVER1/storageRules", "admin:secret",
				"{\"name\":\"def1\",\"targetStoragePool\":\"T1\",\"sourceStoragePools\":[\"P1\",\"P2\"]}");
		assertEquals(204, defined.status);
		assertTrue(defined.location, defined.location.endsWith("/protect/servers/SERVER1/storageRules/DEF1"));

		// Only the path is kept and "/protect" is removed from it, because call() adds that prefix
		// itself.
		Reply read = call(trusted, "GET", new URL(defined.location).getPath().substring("/protect".length()), "admin:secret", null);
		assertEquals(200, read.status);
		JsonNode rule = JSON.readTree(read.body);
		assertEquals("T1", rule.get("targetStoragePool").get("name").asText());
		// None of these fields were in the body, so they show the defaults: tierDelay 30,
		// maxProcess 8 and active true.
		assertEquals(30, rule.get("tierDelay").asInt());
		assertEquals(8, rule.get("maxProcess").asInt());
		assertTrue(rule.get("active").asBoolean());

		// The sub-resource is asked for by the lower-case name def1. The pools come back in the
		// order the body gave them, so P2 is second.
		JsonNode pools = JSON.readTree(call(trusted, "GET", "/servers/SERVER1/storageRules/def1/sourceStoragePools",
				"admin:secret", null).body);
		assertEquals("P2", pools.get(1).get("name").asText());
		// An unknown rule gives 404 both for its sub-resource and for the rule itself.
		assertEquals(404, call(trusted, "GET", "/servers/SERVER1/storageRules/none/sourceStoragePools", "admin:secret", null).status);
		assertEquals(404, call(trusted, "GET", "/servers/SERVER1/storageRules/none", "admin:secret", null).status);
	}

	@Test
	public void updateChangesOnlyTheGivenFields() throws Exception {
		define("SERVER1", "upd1");
		// The operator holds STORAGE_RESTRICTED, which is enough for an update. Only the four
		// fields in the body change.
		Reply updated = call(trusted, "PUT", "/servers/SERVER1/storageRules/upd1", "operator:pw",
				"{\"maxProcess\":3,\"active\":false,\"description\":\"two words\",\"startTime\":\"10:20:30\"}");
		assertEquals(204, updated.status);
		JsonNode rule = JSON.readTree(call(trusted, "GET", "/servers/SERVER1/storageRules/UPD1", "admin:secret", null).body);
		assertEquals(3, rule.get("maxProcess").asInt());
		assertEquals(false, rule.get("active").asBoolean());
		assertEquals("two words", rule.get("description").asText());
		assertEquals("10:20:30", rule.get("startTime").asText());
		// tierDelay was not in the update, so it keeps the default of 30 set at define.
		assertEquals(30, rule.get("tierDelay").asInt());
	}

	@Test
	public void deleteRemovesTheRule() throws Exception {
		define("SERVER1", "del1");
		// The delete answers 204, and reading the rule afterwards gives 404.
		assertEquals(204, call(trusted, "DELETE", "/servers/SERVER1/storageRules/del1", "admin:secret", null).status);
		assertEquals(404, call(trusted, "GET", "/servers/SERVER1/storageRules/del1", "admin:secret", null).status);
	}

	@Test
	public void changesNeedTheirAuthority() throws Exception {
		// The rule is created as admin first, so each refusal below comes from missing authority
		// and not from a missing rule.
		define("SERVER1", "auth1");
		String body = "{\"name\":\"auth2\",\"targetStoragePool\":\"T1\"}";
		// The wrong authority gives 401, not 403. The operator may neither define nor delete, and
		// viewer may not update.
		assertEquals(401, call(trusted, "POST", "/servers/SERVER1/storageRules", "operator:pw", body).status);
		assertEquals(401, call(trusted, "PUT", "/servers/SERVER1/storageRules/auth1", "viewer:pw", "{\"maxProcess\":2}").status);
		assertEquals(401, call(trusted, "DELETE", "/servers/SERVER1/storageRules/auth1", "operator:pw", null).status);
		// Reading needs only a successful sign-in, so viewer with no authority still gets 200.
		assertEquals(200, call(trusted, "GET", "/servers/SERVER1/storageRules/auth1", "viewer:pw", null).status);
	}

	@Test
	public void commandsForAnotherServerAreRoutedThereAndListedByServer() throws Exception {
		define("SERVER1", "same");
		// The server in the path is accepted in lower case, and the rule is still defined on
		// SERVER2.
		define("server2", "same");
		call(trusted, "PUT", "/servers/SERVER2/storageRules/same", "admin:secret", "{\"tierDelay\":7}");

		// Rules listed for a server report its name in upper case, whatever case the path used.
		JsonNode server2 = JSON.readTree(call(trusted, "GET", "/servers/server2/storageRules", "admin:secret", null).body);
		for (JsonNode rule : server2) {
			assertEquals("SERVER2", rule.get("server").asText());
		}
		// The update reached only SERVER2's copy of the rule, while SERVER1's copy keeps the
		// default 30.
		assertEquals(7, JSON.readTree(call(trusted, "GET", "/servers/SERVER2/storageRules/same", "admin:secret", null).body)
				.get("tierDelay").asInt());
		assertEquals(30, JSON.readTree(call(trusted, "GET", "/servers/SERVER1/storageRules/same", "admin:secret", null).body)
				.get("tierDelay").asInt());

		// Looking up by name alone searches every server, so the two "same" rules give 2.
		JsonNode byName = JSON.readTree(call(trusted, "GET", "/storageRules/same", "admin:secret", null).body);
		assertEquals(2, byName.size());
		// This counts with at least 2 rather than an exact number, because rules from other tests
		// share the host.
		assertTrue(JSON.readTree(call(trusted, "GET", "/storageRules", "admin:secret", null).body).size() >= 2);
		assertEquals(404, call(trusted, "GET", "/storageRules/none", "admin:secret", null).status);

		// The delete also takes a lower-case server name.
		assertEquals(204, call(trusted, "DELETE", "/servers/server2/storageRules/same", "admin:secret", null).status);
		assertEquals(404, call(trusted, "GET", "/servers/SERVER2/storageRules/same", "admin:secret", null).status);
	}

	@Test
	public void refusedCommandsAnswer422AndBadBodies400() throws Exception {
		define("SERVER1", "dup1");
		// Defining a rule name that already exists is refused by the host, and the reply is 422.
		Reply refused = call(trusted, "POST", "/servers/SERVER1/storageRules", "admin:secret",
				"{\"name\":\"dup1\",\"targetStoragePool\":\"T1\"}");
		assertEquals(422, refused.status);
		JsonNode result = JSON.readTree(refused.body);
		// The body is the result object. Its first message echoes the command as issued, "DEFINE
		// STGRULE DUP1 T1".
		assertEquals("SERVER1", result.get("originator").asText());
		assertTrue(result.get("resultMessages").get(0).asText().contains("admin issued command: DEFINE STGRULE DUP1 T1"));
		assertEquals(2, result.get("resultMessages").size());
		// Of the two messages only the second reaches uiMessages. The first starts with "admin",
		// which does not end in E or W.
		assertEquals(1, result.get("uiMessages").size());
		assertEquals(result.get("resultMessages").get(1), result.get("uiMessages").get(0));

		// Deleting or updating a rule that does not exist is a refused command, so it gives 422
		// rather than 404.
		assertEquals(422, call(trusted, "DELETE", "/servers/SERVER1/storageRules/none", "admin:secret", null).status);
		assertEquals(422, call(trusted, "PUT", "/servers/SERVER1/storageRules/none", "admin:secret", "{\"tierDelay\":1}").status);
		// The "server" field is rejected while the body is read, which gives 400.
		assertEquals(400, call(trusted, "POST", "/servers/SERVER1/storageRules", "admin:secret",
				"{\"name\":\"bad1\",\"targetStoragePool\":\"T1\",\"server\":\"SERVER2\"}").status);
	}

	@Test
	public void deploymentsListsTheDownloadedPackages() throws Exception {
		Reply deployments = call(trusted, "GET", "/deployments", "admin:secret", null);
		assertEquals(200, deployments.status);
		// The host must already have fetched the catalog's one package, since nothing in this test
		// starts a download. The body is compared exactly as the host formats it.
		assertEquals("[ \"client.pkg\" ]", deployments.body);
	}

	/**
	 * Posts the smallest body the tests use for a rule, a name and a target pool, and requires
	 * 204.
	 */
	private static void define(String server, String name) throws IOException {
		assertEquals(204, call(trusted, "POST", "/servers/" + server + "/storageRules", "admin:secret",
				"{\"name\":\"" + name + "\",\"targetStoragePool\":\"T1\"}").status);
	}

	/**
	 * Filled by call(). location and authenticate stay null when the reply lacks that header.
	 */
	private static final class Reply {
		int status;
		String body;
		String location;
		String authenticate;
	}

	/**
	 * Prefixes every path with /protect. The Basic header is sent only when credentials are given,
	 * and a body is sent as JSON only when present.
	 */
	private static Reply call(SSLContext tls, String method, String path, String credentials, String body) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/protect" + path).openConnection();
		connection.setSSLSocketFactory(tls.getSocketFactory());
		connection.setRequestMethod(method);
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		// Reading the status first makes the request go out, so the headers and streams below are
		// available.
		reply.status = connection.getResponseCode();
		reply.location = connection.getHeaderField("Location");
		reply.authenticate = connection.getHeaderField("WWW-Authenticate");
		// For a status of 400 or more, getInputStream throws, so the error stream is read instead.
		// A null error stream gives an empty body.
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		reply.body = in == null ? "" : read(in);
		return reply;
	}

	/**
	 * Every key file is opened as PKCS12 with the shared password.
	 */
	private static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/**
	 * Treats a successful TCP connect as listening. Any IOException, such as a refused connection,
	 * means not listening.
	 */
	private static boolean listening() {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String read(File file) throws IOException {
		return read(new FileInputStream(file));
	}

	private static String read(InputStream in) {
		// The \A delimiter matches only at the start of input, so one token holds the whole
		// stream. An empty stream gives "", and closing the Scanner also closes the stream.
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}
