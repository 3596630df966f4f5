package com.calvodex.sdpod.v3api.message;

/**
 * Status of an API message, and the final status of a response.
 */
public enum MessageType {
	SUCCESS,
	FAILED
}
