/*
 * Checks the text that StorageRuleCommandBuilder produces: how each kind of parameter is
 * formatted, and when a server prefix is added. Both tests run against the native library loaded
 * once for the class.
 */
package com.ibm.sp.restservices.commands;

import static org.junit.Assert.assertEquals;

import com.ibm.sp.restservices.tiering.resources.StorageRule;
import com.ibm.sp.restservices.tiering.resources.StorageRuleActionType;

import java.io.File;
import java.util.EnumSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageRuleCommandBuilderTest {

	@BeforeClass
	public static void loadHostStandIn() {
		// The host's native methods are resolved from this library, so it must be built into
		// target before these tests run.
		System.load(new File("target/libhoststandin.so").getAbsolutePath());
		// This names SERVER1 as the local server. The second test expects a command for SERVER1 to
		// have no prefix and one for SERVER2 to have one.
		System.setProperty("host.server", "SERVER1");
	}

	@Test
	public void buildsPositionalKeywordYesNoAndQuotedParametersAndRoutes() throws Exception {
		// NAME and TARGET_STORAGE_POOL appear bare in order, an int becomes KEY=4, false becomes
		// NO, and a value containing a space is quoted.
		StorageRuleCommandBuilder builder = new StorageRuleCommandBuilder(StorageRuleCommandType.DEFINE)
				.withParameter(StorageRuleCommandParameter.NAME, "R1")
				.withParameter(StorageRuleCommandParameter.TARGET_STORAGE_POOL, "T1")
				.withParameter(StorageRuleCommandParameter.MAX_PROCESS, 4)
				.withParameter(StorageRuleCommandParameter.ACTIVE, false)
				.withParameter(StorageRuleCommandParameter.DESCRIPTION, "two words");
		assertEquals("DEFINE STGRULE R1 T1 MAXPROCESS=4 ACTIVE=NO DESCRIPTION=\"two words\"", builder.build());
		builder.routeTo("SERVER2");
		assertEquals("SERVER2: DEFINE STGRULE R1 T1 MAXPROCESS=4 ACTIVE=NO DESCRIPTION=\"two words\"", builder.build());
	}

	@Test
	public void generateFullCommandRoutesOnlyToAnotherServer() throws Exception {
		// The lower-case name "r1" is expected back as R1 in the command.
		StorageRule rule = new StorageRule();
		rule.setName("r1");
		rule.setTargetStoragePoolFromString("T1");
		rule.setSourceStoragePoolsFromString("P1,P2");
		rule.setRuleActionType(StorageRuleActionType.TIER);
		rule.setStartTimeFromString("10:20:30");
		rule.setActive(true);
		// EnumSet iterates in the enum's declaration order, whatever order of() lists them in.
		// TARGET_STORAGE_POOL is left out here, so T1 does not appear in the first expected text.
		EnumSet<StorageRuleCommandParameter> parameters = EnumSet.of(StorageRuleCommandParameter.NAME,
				StorageRuleCommandParameter.SOURCE_STORAGE_POOLS, StorageRuleCommandParameter.RULE_ACTION_TYPE,
				StorageRuleCommandParameter.DURATION, StorageRuleCommandParameter.START_TIME,
				StorageRuleCommandParameter.ACTIVE);
		// When no duration was set, the command shows DURATION=NOLIMIT. The source pools appear
		// joined by a comma.
		assertEquals("UPDATE STGRULE R1 SRCPOOLS=P1,P2 ACTIONTYPE=TIER DURATION=NOLIMIT STARTTIME=10:20:30 ACTIVE=YES",
				StorageRuleCommandBuilder.generateFullCommand("SERVER1", StorageRuleCommandType.UPDATE, parameters, rule));

		// With a duration set, the same rule gives DURATION=45. Because SERVER2 is not the local
		// server, the command gets the "SERVER2: " prefix.
		rule.setDuration(45);
		assertEquals("SERVER2: DEFINE STGRULE R1 T1 DURATION=45",
				StorageRuleCommandBuilder.generateFullCommand("SERVER2", StorageRuleCommandType.DEFINE,
						EnumSet.of(StorageRuleCommandParameter.NAME, StorageRuleCommandParameter.TARGET_STORAGE_POOL,
								StorageRuleCommandParameter.DURATION), rule));
	}
}
