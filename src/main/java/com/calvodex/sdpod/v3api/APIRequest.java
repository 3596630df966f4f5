package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One API call: its input, operation and user, how it is to be treated, and its response.
 */
public class APIRequest {

	public final InputData input;
	public final NavigationInfo navigation;
	public final EntityOperation operation;
	public final Long userId;
	public final Boolean skipBasicValidation;
	public final Boolean doImport;

	/** Whether the handler runs the call in a transaction of its own. */
	public boolean beginNewTxn = true;
	/** The custom operation, when the call is one. */
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public EntityResponse er = new EntityResponse();

	private final Map<String, Object> transientValues = new HashMap<String, Object>();

	private APIRequest(InputData input, NavigationInfo navigation, Boolean skipBasicValidation, EntityOperation operation, Boolean doImport, Long userId) {
		this.input = input;
		this.navigation = navigation;
		this.skipBasicValidation = skipBasicValidation;
		this.operation = operation;
		this.doImport = doImport;
		this.userId = userId;
	}

	public static APIRequest getInstance(InputData input, NavigationInfo navigation, Boolean skipBasicValidation, EntityOperation operation, Boolean doImport, Long userId) {
		return new APIRequest(input, navigation, skipBasicValidation, operation, doImport, userId);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}
}
