/*
 * Declares the native entry points used to route an administrative command for a user, read this
 * server's name and list all storage rules.
 */
package com.ibm.sp.restservices.natives;

import com.ibm.sp.restservices.tiering.APIResult;
import com.ibm.sp.restservices.tiering.resources.StorageRule;

import java.util.List;

public class SCNatives {

	/* Natives */
	public static native APIResult tieringNativeRouteCommand(String user, int type, String command);
	public static native String tieringNativeGetServerName();
	
	public static native List<StorageRule> tieringNativeGetStorageRules();
}
