/*
 * Checks how a JSON body becomes a storage rule. getFields reports which parameters were given,
 * and fill fills defaults only for the others.
 */
package com.ibm.sp.restservices.tiering.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.sp.restservices.commands.StorageRuleCommandParameter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

public class StorageRuleTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	public void getFieldsMapsKnownNamesAndRefusesAnUnknownOne() throws IOException {
		// Each known JSON field maps to its command parameter, so the two fields here give NAME
		// and TARGET_STORAGE_POOL.
		assertEquals(EnumSet.of(StorageRuleCommandParameter.NAME, StorageRuleCommandParameter.TARGET_STORAGE_POOL),
				StorageRule.getFields("{\"name\":\"r\",\"targetStoragePool\":\"T\"}", mapper));
		try {
			// "server" is not a field a body may set. The test requires an IOException, and any
			// other outcome fails through the AssertionError.
			StorageRule.getFields("{\"name\":\"r\",\"server\":\"S\"}", mapper);
			throw new AssertionError("unknown field accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void fillDefaultsOnlyWhatWasNotGiven() throws IOException {
		String body = "{\"name\":\"r\",\"targetStoragePool\":\"T\",\"sourceStoragePools\":[\"P1\"],\"maxProcess\":2}";
		Set<StorageRuleCommandParameter> given = StorageRule.getFields(body, mapper);
		StorageRule rule = StorageRule.fill(StorageRule.getStorageRule(body, mapper), given);
		// fill upper-cases the name, so "r" becomes R. The given pool and maxProcess 2 are kept.
		assertEquals("R", rule.getName());
		assertEquals("P1", rule.getSourceStoragePools().get(0).getName());
		assertEquals(2, rule.getMaxProcess());
		// These fields were not in the body, so they take defaults: tierDelay 30, an empty
		// description, a start time and active true.
		assertEquals(30, rule.getTierDelay());
		assertEquals("", rule.getDescription());
		assertNotNull(rule.getStartTime());
		assertTrue(rule.isActive());
	}
}
