package com.calvodex.sdpod.v3api.utils;

/**
 * Base of the application's API helpers (CommonAPIUtil extends it).
 */
public class APIFrameworkUtil {
}
