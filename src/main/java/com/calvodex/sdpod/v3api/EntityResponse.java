package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The response of an API request: the messages recorded while it was carried out.
 */
public class EntityResponse {

	private final List<EntityMessages> messages = new ArrayList<EntityMessages>();

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	/** FAILED when any recorded message is a failure, else SUCCESS. */
	public MessageType getFinalStatus() {
		for (EntityMessages entityMessages : messages) {
			if (entityMessages.hasFailure()) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}
}
