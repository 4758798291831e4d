/*
 * Checks each request's HTTP Basic credentials before any resource runs. The header is decoded
 * into a name and a password and handed to the host's native check. On success the filter stores a
 * UserAuth for the name in the session and passes the request down the chain. On any failure the
 * response is a 401 with a Basic challenge, and the chain is never called.
 */
package com.ibm.sp.restservices;

import com.ibm.sp.restservices.natives.SPNatives;
import com.tivoli.dsm.cloud.log.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs in every request with its HTTP Basic credentials, checked by the host. The signed-in user
 * is kept in the session for RestUtilities; a request without valid credentials gets 401 and
 * never reaches a resource.
 */
public class AuthenticationFilter implements Filter {

	private static final String BASIC = "Basic ";

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		final String METHOD = "doFilter";
		HttpServletRequest request = (HttpServletRequest) req;
		String header = request.getHeader("Authorization");
		String[] credentials = null;
		// The scheme is matched without regard to case, so "basic " passes as well. A header that
		// is missing or has another scheme leaves credentials null.
		if (header != null && header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
			try {
				// Split with a limit of 2, only the first colon separates the parts: "a:b:c" gives
				// name "a" and password "b:c". Text with no colon gives one part, and that part is
				// refused below.
				credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()),
						StandardCharsets.UTF_8).split(":", 2);
			} catch (IllegalArgumentException e) {
				Log.trace(this, METHOD, "Authorization header is not Base64");
			}
		}
		if (credentials != null && credentials.length == 2
				&& SPNatives.cdNativeAuthenticateAdmin(credentials[0], credentials[1])) {
			// getSession() creates a session when there is none. The name is stored exactly as the
			// client typed it, so its case is not changed.
			request.getSession().setAttribute(RestUtilities.SESSATTR_SPREST_USER, new UserAuth(credentials[0]));
			chain.doFilter(req, res);
			// Returning here keeps a request that has signed in from also receiving the 401 below.
			return;
		}
		Log.trace(this, METHOD, "Request refused: no valid credentials");
		HttpServletResponse response = (HttpServletResponse) res;
		// The challenge header must be set before sendError. After sendError commits the response,
		// headers can no longer be added.
		response.setHeader("WWW-Authenticate", "Basic realm=\"protect\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	@Override
	public void destroy() {
	}
}
