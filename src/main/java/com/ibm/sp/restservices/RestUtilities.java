package com.ibm.sp.restservices;

import com.ibm.sp.restservices.natives.SPNatives;
import com.tivoli.dsm.cloud.log.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session helpers for reading the logged-in user and checking their authority.
 */
public class RestUtilities {

    /**
     * Session attribute holding the authenticated user's credentials.
     */
    public static final String SESSATTR_SPREST_USER = "SPRestCredentials" ;

    /**
     * Returns the user saved in the session context
     */

    public static UserAuth getUser(HttpSession session) {
        // Returns null when the attribute is absent. A value of another type throws
        // ClassCastException.
        return(UserAuth)session.getAttribute(SESSATTR_SPREST_USER);
    }

    /**
     * Determines whether the user has the authority to perform a specified action
     *
     * @param request
     * @param requiredAuthorization
     * @return True if the user is authorized for the required authorization.
     */
    public static boolean authorized(HttpServletRequest request, String requiredAuthorization) {
        final String METHOD = "authorized";
        boolean authorized = false ;
        // getSession() creates a session if none exists. A fresh session holds no user, so the
        // result is false.
        UserAuth user = getUser(request.getSession());
        if (user == null) {
            Log.trace(RestUtilities.class,METHOD,"FAIL: SPREST_USER missing from session, no username available");
        } else {
            // The authorization decision is made by the native check for this username and
            // authority.
            authorized = SPNatives.cdNativeAuthorizeAdmin(user.getUsername(), requiredAuthorization) ;
            Log.trace(RestUtilities.class,METHOD,"User %S %S authorized",
                       user.getUsername() ,
                       (authorized ? "IS " : "IS NOT ")) ;
        }
        return authorized ;
    }

    /**
     * Retrieve username (specified by session saved context)
     *
     * @param request
     * @return the user name, or an empty string if no user is in the session
     */
    public static String getName(HttpServletRequest request) {
        final String METHOD = "getName";

        // An empty string, rather than null, is returned when no user is stored.
        String name="";
        UserAuth user = getUser(request.getSession());
        if (user == null) {
            Log.trace(RestUtilities.class,METHOD,"FAIL: SPREST_USER missing from session, no username available");
        } else {
            name = user.getUsername() ;
        }
        return name ;
    }
}
