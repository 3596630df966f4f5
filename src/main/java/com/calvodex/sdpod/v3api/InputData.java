package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input of an API request: its payload (a JSONObject, or a JSONArray for bulk calls), the
 * entity and the ids of the entity's records it works on.
 */
public class InputData {

	public final Object data;
	public final Entity entity;
	public final Long[] ids;
	public final Boolean trackKeys;

	private InputData(Object data, Entity entity, Long[] ids, Boolean trackKeys) {
		this.data = data;
		this.entity = entity;
		this.ids = ids;
		this.trackKeys = trackKeys;
	}

	public InputData(JSONObject data, Entity entity, Long id, Boolean trackKeys) {
		this(data, entity, id == null ? null : new Long[] {id}, trackKeys);
	}

	public InputData(JSONObject data, Entity entity, Long[] ids, Boolean trackKeys) {
		this((Object) data, entity, ids, trackKeys);
	}

	public InputData(JSONArray data, Entity entity, Long[] ids, Boolean trackKeys) {
		this((Object) data, entity, ids, trackKeys);
	}

	/** A custom operation's payload: {"<operation name>": {...}}. */
	public static InputData getInputDataForCustomOperation(JSONObject data, Entity entity, Long id) {
		return new InputData(data, entity, id, false);
	}
}
