package com.calvodex.sdpod.v3api;

/**
 * The API request being carried out on the current thread. Handlers set it while they run.
 */
public class APIContext {

	private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return CURRENT.get();
	}

	/** Sets the running request (null when none) and returns the one it replaces. */
	public static APIRequest setAPIRequest(APIRequest request) {
		APIRequest previous = CURRENT.get();
		if (request == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(request);
		}
		return previous;
	}
}
