/*
 * Pairs each storage rule command parameter with the fragment format the builder appends and with
 * the upper-case key that getParameter matches text against. The key can differ from the
 * constant's name, as TARGETSTORAGEPOOL does for TARGET_STORAGE_POOL.
 */
package com.ibm.sp.restservices.commands;

public enum StorageRuleCommandParameter {
	
	NAME(										" %s",
			 								    "NAME"),
	TARGET_STORAGE_POOL(				     	" %s",
						  		     		    "TARGETSTORAGEPOOL"),
	SOURCE_STORAGE_POOLS(				     	" SRCPOOLS=%s",
										   	    "SOURCESTORAGEPOOLS"),
	RULE_ACTION_TYPE(						    " ACTIONTYPE=%s",
										        "RULEACTIONTYPE"),
	MAX_PROCESS(								" MAXPROCESS=%d",
											    "MAXPROCESS"),
	TIER_DELAY(									" TIERDELAY=%d",
											    "TIERDELAY"),
	DURATION(			     					" DURATION=%s",
									     	    "DURATION"),
	START_TIME(				                    " STARTTIME=%s",
									     	    "STARTTIME"),
	ACTIVE(			     						" ACTIVE=%s",
							    		 	    "ACTIVE"),
	DESCRIPTION(                                " DESCRIPTION=\"%s\"",
												"DESCRIPTION");
	
	private String format;
	private String text;
	
	private StorageRuleCommandParameter(String format,
								  		String text) {
		this.format = format;
		this.text = text;
	}
	
	public String getFormat() {
		return format;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * The input is upper-cased before comparing, so "sourceStoragePools" finds
	 * SOURCE_STORAGE_POOLS. No match returns null, and a null input throws NullPointerException.
	 */
	public static StorageRuleCommandParameter getParameter(String byString) {
		for(StorageRuleCommandParameter parameter : StorageRuleCommandParameter.values()) {
			if(parameter.getText().equals(byString.toUpperCase())) {
				return parameter;
			}
		}
		return null;
	}
}
