package com.calvodex.sdpod.v3api;

/**
 * How an API request is to be treated.
 */
public class RequestPolicy {
	public Boolean skipAuthorization = false;
	public Boolean fromClient = false;
}
