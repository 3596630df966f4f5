package com.calvodex.sdpod.v3api.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.OrgUserHandler;

/**
 * An entity of the API and the handler that carries out calls on it.
 */
public class Entity {

	private static final Map<String, Entity> ENTITIES = new HashMap<String, Entity>();

	static {
		ENTITIES.put("orguser", new Entity(OrgUserHandler::new));
	}

	private final Supplier<EntityHandler> handler;

	private Entity(Supplier<EntityHandler> handler) {
		this.handler = handler;
	}

	public static Entity getByName(String name) {
		Entity entity = ENTITIES.get(name);
		if (entity == null) {
			throw new IllegalArgumentException("No API entity named '" + name + "'");
		}
		return entity;
	}

	/** A new EntityHandler for this entity. */
	public Object getHandlerInstance() {
		return handler.get();
	}
}
