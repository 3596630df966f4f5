/*
 * Checks that a DTObject's response JSON carries only the fields that were filled.
 * MDHFactory.updateHelpDesk, run in help desk 2 as user 2, gives back just the status code, and a
 * bare DTObject given only a message gives back just statusMessage.
 */
package com.calvodex.common.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.TestHost;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DTObjectTest {

	@BeforeAll
	static void boot() throws Exception {
		TestHost.boot();
	}

	/**
	 * The update payload for help desk 2: owners marked as assigned with one owner, user 6, status
	 * "Production", and no licence allocated.
	 */
	private static JSONObject update() {
		return new JSONObject().put("id", 2L).put("isOwnersAssigned", true).put("owners", new org.json.JSONArray().put(new JSONObject().put("id", 6L)))
				.put("status", new JSONObject().put("name", "Production")).put("isLicenseAllocated", false);
	}

	@Test
	void theResponseCarriesWhatMDHFactoryFilledAndLeavesOutTheRest() throws Exception {
		MDHThreadLocal.setThreadLocal(2L, 2L);
		assertEquals("{\"statusCode\":200}", new MDHFactory().updateHelpDesk(update()).getResponseJSON().toString());
		// None of the other response fields are set here, so the JSON has exactly one key.
		DTObject messageOnly = new DTObject();
		messageOnly.message = "done";
		assertEquals("{\"statusMessage\":\"done\"}", messageOnly.getResponseJSON().toString());
	}
}
