/*
 * An immutable holder for one user name, which the authentication filter sets after a sign-in
 * succeeds.
 */
package com.ibm.sp.restservices;

/**
 * The signed-in user, kept in the session under RestUtilities.SESSATTR_SPREST_USER.
 */
public class UserAuth {

	private final String username;

	public UserAuth(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
