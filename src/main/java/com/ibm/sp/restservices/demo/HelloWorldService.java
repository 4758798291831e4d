/*
 * Answers a GET with the fixed plain text "Hello World", and the end-to-end test uses it to check
 * TLS and sign-in.
 */
package com.ibm.sp.restservices.demo;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * GET protect/hello
 */
@Path("hello")
public class HelloWorldService {

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String hello() {
		return "Hello World";
	}
}
