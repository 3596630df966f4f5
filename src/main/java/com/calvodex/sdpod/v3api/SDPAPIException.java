package com.calvodex.sdpod.v3api;

/**
 * An API call refused with an error code (4001: the input data has the wrong type).
 */
public class SDPAPIException extends Exception {

	private final int code;

	public SDPAPIException(int code) {
		super("API error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
