/*
 * Shows that every added message is kept, while only those whose ID ends in E or W reach
 * getUiMessages. They appear in the order they were added.
 */
package com.ibm.sp.restservices.tiering;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class APIResultTest {

	@Test
	public void onlyErrorAndWarningMessagesReachTheUi() {
		APIResult result = new APIResult();
		result.addResultMessage("HST0001I informational");
		result.addResultMessage("HST0002E error");
		result.addResultMessage("HST0003W warning");
		assertEquals(3, result.getResultMessages().size());
		assertEquals(Arrays.asList("HST0002E error", "HST0003W warning"), result.getUiMessages());
	}
}
