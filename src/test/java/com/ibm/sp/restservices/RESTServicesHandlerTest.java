package com.ibm.sp.restservices;

import static org.junit.Assert.assertEquals;

import com.tivoli.dsm.cloud.api.ReturnCode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RESTServicesHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createServerFailsWithoutTheKeystore() {
		RESTServicesHandler handler = new RESTServicesHandler(0);
		handler.setKeystorePath(folder.getRoot().getPath() + File.separator);
		assertEquals(ReturnCode.InternalError.getValue(), handler.createServer());
	}
}
