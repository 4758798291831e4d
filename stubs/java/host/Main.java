package host;

import com.ibm.sp.restservices.RESTServicesHandler;
import com.tivoli.dsm.cloud.api.ReturnCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the host's start: loads the natives' shim, then drives RESTServicesHandler as the
 * storage server does. Arguments: the HTTPS port and the folder of cert.kdb and cert.sth. The line
 * "halt" on standard input stops the service.
 */
public final class Main {

	public static void main(String[] args) {
		System.loadLibrary("hoststandin");
		RESTServicesHandler handler = new RESTServicesHandler(Integer.parseInt(args[0]));
		handler.setKeystorePath(args[1] + File.separator);
		System.out.println("cdDownloadPackage rc=" + handler.cdDownloadPackage());
		if (handler.createServer() != ReturnCode.Success.getValue()) {
			System.err.println("createServer failed");
			System.exit(1);
		}
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().equals("halt")) {
						handler.stopServer();
						return;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		console.setDaemon(true);
		console.start();
		System.exit(handler.startServer());
	}
}
