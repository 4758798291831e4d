/*
 * Provides helpers for the storage rule endpoints. Predicates match rules and pools by name or
 * server without regard to case, and DateFromString parses HH:mm:ss times. doCreateOrUpdate builds
 * a command through StorageRuleCommandBuilder, sends it through native routing and maps the
 * outcome to an HTTP response.
 */
package com.ibm.sp.restservices.tiering.endpoints;

import com.ibm.sp.restservices.commands.InvalidCommandTypeException;
import com.ibm.sp.restservices.commands.StorageRuleCommandBuilder;
import com.ibm.sp.restservices.commands.StorageRuleCommandParameter;
import com.ibm.sp.restservices.commands.StorageRuleCommandType;
import com.ibm.sp.restservices.natives.SCNatives;
import com.ibm.sp.restservices.tiering.APIResult;
import com.ibm.sp.restservices.tiering.ExtendedProtectStatus;
import com.ibm.sp.restservices.tiering.resources.StoragePool;
import com.ibm.sp.restservices.tiering.resources.StorageRule;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class ResourceHelper {

	public static Predicate<StorageRule> compareThisStorageRule(String toThis) {
		// Both sides are upper-cased, so "rule1" matches a rule named RULE1. A null rule name
		// throws NullPointerException.
		return x -> x.getName().toUpperCase().equals(toThis.toUpperCase());
	}
	
	public static Predicate<StoragePool> compareThisStoragePool(String toThis) {
		return x -> x.getName().toUpperCase().equals(toThis.toUpperCase());
	}
	
	public static Predicate<StorageRule> compareThisStorageRuleAndPool(String toThisRule, String andThisPool) {
		// True only when the rule name matches and at least one source pool has the given name. A
		// rule with no source pools never matches.
		return x -> x.getName().toUpperCase().equals(toThisRule.toUpperCase()) && x.getSourceStoragePools().stream().anyMatch(
				                                                                                 y -> y.getName().toUpperCase().equals(andThisPool.toUpperCase()));
	}
	
	public static Predicate<StorageRule> compareThisStorageRuleAndServer(String toThisRule, String andThisServer) {
		return x -> x.getName().toUpperCase().equals(toThisRule.toUpperCase()) && x.getServer().toUpperCase().equals(andThisServer.toUpperCase());
	}
	
	// Compare this storage rule's server to the server provided
	public static Predicate<StorageRule> compareThisServer(String toThis) {
		return x -> x.getServer().toUpperCase().equals(toThis.toUpperCase());
	}

	/**
	 * Uses the same HH:mm:ss pattern that writes STARTTIME, so times round-trip. Unparsable input
	 * prints the stack trace and returns null.
	 */
	public static Date DateFromString(String timeString) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(timeString);
		}
		catch(ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static javax.ws.rs.core.Response doCreateOrUpdate(String admin, String server, StorageRuleCommandType commandType, Set<StorageRuleCommandParameter> parameters, StorageRule storageRule) {	

		// This relative path becomes the Location header, for example
		// servers/SRV1/storageRules/R1.
		String finalLocation = String.format("servers/%s/storageRules/%s", server, storageRule.getName());

		APIResult result;

		try {
			// The command type's ordinal, 0 for DEFINE or 1 for UPDATE, is passed to the native
			// call along with the full command text.
			result = SCNatives.tieringNativeRouteCommand(admin, 
											      		 commandType.ordinal(),
											      		 StorageRuleCommandBuilder.generateFullCommand(server,
											    		 		   					                           commandType,
											    		 		   						                       parameters,
											    		 		   						                       storageRule));
		}
		catch(InvalidCommandTypeException e) {
			return javax.ws.rs.core.Response.status(ExtendedProtectStatus.UNPROCESSABLE_ENTITY).build();
		}

		// A nonzero code yields 422 with the APIResult as the body so its messages reach the
		// client. A code of 0 yields 204 with the Location.
		if (result.getResultCode() != 0) {
			return javax.ws.rs.core.Response.status(ExtendedProtectStatus.UNPROCESSABLE_ENTITY).entity(result).build();
		}

		return javax.ws.rs.core.Response.noContent().location(URI.create(finalLocation)).build();
	}
	
	public static List<StorageRule> getAllStorageRules() {
		return SCNatives.tieringNativeGetStorageRules();
	}
}
