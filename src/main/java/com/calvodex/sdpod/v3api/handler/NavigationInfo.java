package com.calvodex.sdpod.v3api.handler;

/**
 * Where an API call was reached from (parent entity path). The project passes none.
 */
public class NavigationInfo {
}
