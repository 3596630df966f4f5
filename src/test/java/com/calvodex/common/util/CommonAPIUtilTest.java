/*
 * Drives CommonAPIUtil.invokeAPICall and invokeBulkOperation against the "orguser" entity, whose
 * handler's only operation is "associate_owners". Each test runs in help desk 2 as user 2. The
 * tests check how the request is built: its policy, parameter, transient values and whether it
 * opens its own transaction. They also check whether a handler's refusal is recorded in the
 * response or thrown to the caller. The bulk tests use the handler's stack frame to tell a refusal
 * inside OrgUserHandler from one raised before the call reaches it.
 */
package com.calvodex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.TestHost;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.Arrays;
import java.util.HashMap;
import javax.transaction.TransactionManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommonAPIUtilTest {

	@BeforeAll
	static void boot() throws Exception {
		TestHost.boot();
	}

	@BeforeEach
	void orgAdminInDesk2() {
		MDHThreadLocal.setThreadLocal(2L, 2L);
	}

	private static JSONObject owners(long... ids) {
		JSONArray owners = new JSONArray();
		for (long id : ids) {
			owners.put(new JSONObject().put("id", id));
		}
		return new JSONObject().put("associate_owners", new JSONObject().put("helpdeskid", 2L).put("owners", owners));
	}

	private static APIRequest custom(String operation, JSONObject payload, HashMap<Object, Object> transients) throws Exception {
		// The test asserts that a request built this way skips authorization, comes from the
		// client, keeps "param" as its parameter and begins its own transaction.
		return CommonAPIUtil.invokeAPICall("orguser", null, EntityOperation.UPDATE, payload, null, operation, "param", true, true, true, 2L, true, transients);
	}

	private static String message(APIRequest request) {
		return request.er.getMessages().get(0).getMessagesJSON(null, false).getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void aCustomOperationRunsTheOrgUserHandler() throws Exception {
		HashMap<Object, Object> transients = new HashMap<>();
		transients.put(7, "seven");
		APIRequest request = custom("associate_owners", owners(4L), transients);
		assertEquals(MessageType.SUCCESS, request.er.getFinalStatus());
		assertEquals("param", request.convenienceOperationParam);
		assertTrue(request.requestPolicy.skipAuthorization);
		assertTrue(request.requestPolicy.fromClient);
		assertTrue(request.beginNewTxn);
		// The transient key 7 is an Integer, but the value is read back under the String "7", so
		// keys are stored by their string form.
		assertEquals("seven", request.getTransientValue("7"));
		// The handler did its work: user 4 owns desk 2.
		assertTrue(DataAccess.get("HelpDeskOwners", TestHost.eq("HelpDeskOwners", "OWNEDBY", 4L).and(Column.getColumn("HelpDeskOwners", "HELPDESKID"), 2L, 0)).containsTable("HelpDeskOwners"));
	}

	@Test
	void aCustomOperationsFailureIsRecordedAndAPlainOnesIsThrown() throws Exception {
		// User 99 does not exist, so the handler records a failure and returns. The call does not
		// throw.
		APIRequest unknownUser = custom("associate_owners", owners(99L), null);
		assertEquals(MessageType.FAILED, unknownUser.er.getFinalStatus());
		assertEquals("No user with id 99", message(unknownUser));
		// For an unknown custom operation the handler throws SDPAPIException 4001. For a custom
		// call this is turned into a recorded failure message instead of an exception.
		APIRequest refused = custom("no_such_operation", null, null);
		assertEquals(MessageType.FAILED, refused.er.getFinalStatus());
		assertEquals("API error 4001", message(refused));
		// A null payload reaches the handler as an empty JSONObject.
		assertEquals("{}", refused.input.data.toString());
		// With no custom operation name the same 4001 refusal is thrown to the caller instead of
		// being recorded.
		assertThrows(SDPAPIException.class, () -> CommonAPIUtil.invokeAPICall("orguser", 2L, EntityOperation.UPDATE, owners(4L), null, null, null, false, true, false, 2L, true, null));
	}

	@Test
	void noNewTransactionInsideAnOpenOneOrAnotherCall() throws Exception {
		TransactionManager txn = DataAccess.getTransactionManager();
		// While a transaction is already open the request must join it, so beginNewTxn comes out
		// false.
		txn.begin();
		try {
			assertFalse(custom("no_such_operation", null, null).beginNewTxn);
		} finally {
			txn.rollback();
		}
		// Another request set as current on the thread also makes the nested call join the outer
		// one rather than begin its own transaction.
		APIContext.setAPIRequest(custom("no_such_operation", null, null));
		try {
			assertFalse(custom("no_such_operation", null, null).beginNewTxn);
		} finally {
			// Passing null removes the thread-local, so later tests start with no current request.
			APIContext.setAPIRequest(null);
		}
	}

	/**
	 * Returns true when the 4001 refusal came from inside OrgUserHandler, meaning the payload got
	 * through to the handler, and false when it was refused before that.
	 */
	private static boolean reachedHandler(Object data) {
		SDPAPIException e = assertThrows(SDPAPIException.class, () -> CommonAPIUtil.invokeBulkOperation("orguser", new Long[] {2L}, EntityOperation.UPDATE, data, null, false, true, 2L, true, null, false));
		assertEquals(4001, e.getCode());
		return Arrays.stream(e.getStackTrace()).anyMatch(frame -> frame.getClassName().endsWith("OrgUserHandler"));
	}

	@Test
	void aBulkCallTakesJsonPayloadsToTheHandlerAndRefusesOthers() {
		// The orguser handler has no bulk operation, so it refuses what reaches it.
		assertTrue(reachedHandler(new JSONArray().put(owners(4L))));
		assertTrue(reachedHandler(owners(4L)));
		// A JSON string that is not a JSONObject or JSONArray is refused before the handler is
		// called.
		assertFalse(reachedHandler(owners(4L).toString()));
	}
}
