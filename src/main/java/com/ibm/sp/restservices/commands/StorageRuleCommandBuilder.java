/*
 * Builds storage rule command text. The constructor writes the verb, and each withParameter call
 * appends one fragment made from the parameter's format. build from the base class then returns
 * the result. generateFullCommand drives these steps from a StorageRule and calls routeTo only
 * when the target server differs, ignoring case, from the name the native layer reports for this
 * server.
 */
package com.ibm.sp.restservices.commands;

import com.ibm.sp.restservices.natives.SCNatives;
import com.ibm.sp.restservices.tiering.resources.StoragePool;
import com.ibm.sp.restservices.tiering.resources.StorageRule;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 * Builder is a builder that requires a command type: DEFINE, DELETE, or UPDATE.
 * Each command type has a subset of possible StorageRuleCommandParameters, but
 * the builder does not check that parameters are valid for a command.
 *
 *
 */
public class StorageRuleCommandBuilder extends CommandBuilder<StorageRuleCommandBuilder, StorageRuleCommandParameter> {
	
	private static final String DEFINE_STGRULE_COMMAND = "DEFINE STGRULE";
	private static final String UPDATE_STGRULE_COMMAND = "UPDATE STGRULE";
	private static final String DELETE_STGRULE_COMMAND = "DELETE STGRULE";
	
	/**
	 * The StringBuilder is created here and seeded with the verb, so every later fragment follows
	 * it. An enum value with no case throws InvalidCommandTypeException rather than leaving an
	 * empty command.
	 */
	public StorageRuleCommandBuilder(StorageRuleCommandType commandType) throws InvalidCommandTypeException {
		builder = new StringBuilder();
		switch(commandType) {
			case DEFINE:
				builder.append(DEFINE_STGRULE_COMMAND);
				break;
			case UPDATE:
				builder.append(UPDATE_STGRULE_COMMAND);
				break;
			case DELETE:
				builder.append(DELETE_STGRULE_COMMAND);
				break;
			default:
				throw new InvalidCommandTypeException("Invalid command type" +
										              ": " +
										    		  commandType);
		}	
	}

	@Override
	public StorageRuleCommandBuilder withParameter(StorageRuleCommandParameter parameter,
												   String value) {
		// Each format carries its own leading space, so fragments chain with no separator; NAME
		// with "R1" appends " R1".
		builder.append(String.format(parameter.getFormat(), value));
		return this;
	}
	
	@Override
	public StorageRuleCommandBuilder withParameter(StorageRuleCommandParameter parameter,
			   									   int value) {
		// This overload is for the %d formats, MAX_PROCESS and TIER_DELAY. A String sent to a %d
		// format through the other overload throws IllegalFormatConversionException.
		builder.append(String.format(parameter.getFormat(), value));
		return this;
	}
	
	@Override
	public StorageRuleCommandBuilder withParameter(StorageRuleCommandParameter parameter,
		   			   			   				   boolean value) {
		builder.append(String.format(parameter.getFormat(), yesOrNo(value)));
		return this;
	}
	
	/**
	 * Fragments follow the set's iteration order, and only parameters in the set are written. NAME
	 * and TARGET_STORAGE_POOL emit bare values with no keyword, so only their position tells them
	 * apart.
	 */
	public static String generateFullCommand(String server, StorageRuleCommandType type, Set<StorageRuleCommandParameter> parameters, StorageRule rule) throws InvalidCommandTypeException {
		StorageRuleCommandBuilder builder = new StorageRuleCommandBuilder(type);
		for(StorageRuleCommandParameter parameter : parameters) {
			switch(parameter) {
				case NAME:
					builder.withParameter(StorageRuleCommandParameter.NAME, rule.getName());
					break;
				case TARGET_STORAGE_POOL:
					builder.withParameter(StorageRuleCommandParameter.TARGET_STORAGE_POOL, rule.getTargetStoragePool().getName());
					break;
				case SOURCE_STORAGE_POOLS:
					// Pools are joined with commas, so pools printing as A and B give "
					// SRCPOOLS=A,B".
					builder.withParameter(StorageRuleCommandParameter.SOURCE_STORAGE_POOLS, rule.getSourceStoragePools().stream().map(StoragePool::toString).collect(Collectors.joining(",")));
					break;
				case RULE_ACTION_TYPE:
					builder.withParameter(StorageRuleCommandParameter.RULE_ACTION_TYPE, rule.getRuleActionType().name());
					break;
				case MAX_PROCESS:
					builder.withParameter(StorageRuleCommandParameter.MAX_PROCESS, rule.getMaxProcess());
					break;
				case TIER_DELAY:
					builder.withParameter(StorageRuleCommandParameter.TIER_DELAY, rule.getTierDelay());
					break;
				case DURATION:
					// A duration of 0 is written as NOLIMIT and anything else as its decimal text;
					// 60 gives " DURATION=60".
					if(rule.getDuration() == 0) {
						builder.withParameter(StorageRuleCommandParameter.DURATION, "NOLIMIT");
					}
					else {
						builder.withParameter(StorageRuleCommandParameter.DURATION, Integer.toString(rule.getDuration()));
					}
					break;
				case START_TIME:
					// Only the time of day is kept, in 24-hour form; a start at 14:05 gives "
					// STARTTIME=14:05:00".
					builder.withParameter(StorageRuleCommandParameter.START_TIME, new SimpleDateFormat("HH:mm:ss").format(rule.getStartTime()));
					break;
				case ACTIVE:
					builder.withParameter(StorageRuleCommandParameter.ACTIVE, rule.isActive());
					break;
				case DESCRIPTION:
					builder.withParameter(StorageRuleCommandParameter.DESCRIPTION, rule.getDescription());
					break;
				default:
					break;
			}
		}
		
		// Only route the command if the destination is different from this server
		if(!SCNatives.tieringNativeGetServerName().equalsIgnoreCase(server)) {
			builder.routeTo(server);
		}
		
		return builder.build();
	}
	
}
