package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Carries out an API request on an entity and records its messages in the request's response.
 */
public interface EntityHandler {
	void handleAPICall(APIRequest request) throws Exception;
}
