package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages recorded while an API request was carried out.
 */
public class EntityMessages {

	private final List<MessageType> types = new ArrayList<MessageType>();
	private final List<String> texts = new ArrayList<String>();

	public void addFailure(Exception e) {
		types.add(MessageType.FAILED);
		texts.add(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public boolean hasFailure() {
		return types.contains(MessageType.FAILED);
	}

	/**
	 * {"messages":[{"status":"failed","message":"..."}]}; the arguments select fields and
	 * formats the project never asks for.
	 */
	public JSONObject getMessagesJSON(Object fields, boolean detailed) {
		JSONArray messages = new JSONArray();
		for (int i = 0; i < texts.size(); i++) {
			messages.put(new JSONObject().put("status", types.get(i).name().toLowerCase()).put("message", texts.get(i)));
		}
		return new JSONObject().put("messages", messages);
	}
}
