/*
 * The first whitespace-separated word is the message ID. "HST0002E error" gives "HST0002E", which
 * is accepted, while "HST0001I" is not. The check is case-sensitive, and an empty message yields
 * no ID.
 */
package com.ibm.sp.restservices.tiering;

/**
 * Which result messages are also handed to the UI: those whose message ID, the first word, ends
 * in E (error) or W (warning). Informational ones (I) are not.
 */
public class UIWhitelist {

	public static boolean isMessageWhitelisted(String message) {
		String id = message.trim().split("\\s+", 2)[0];
		return id.endsWith("E") || id.endsWith("W");
	}
}
