/*
 * Ordinals also serve as the numeric command type sent to native routing, so constant order
 * matters.
 */
package com.ibm.sp.restservices.commands;

/**
 * Storage Rule Command Type is used to differentiate between one of three possible
 * storage rule command types when building a storage rule command.
 * 
 *
 */
public enum StorageRuleCommandType {

	DEFINE,
	UPDATE,
	DELETE
}
