package com.calvodex.sdpod.v3api;

/**
 * Operation of an API request on an entity.
 */
public enum EntityOperation {
	UPDATE
}
