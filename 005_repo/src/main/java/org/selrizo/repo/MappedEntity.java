/*
 * Mutable string map describing an entity; the public constructor seeds the "uri" key and add
 * chains further entries.
 */
package org.selrizo.repo;

import java.util.HashMap;
import java.util.Map;

public class MappedEntity {

	public MappedEntity(String uri) {
		state.put("uri", uri);
	}

	MappedEntity(Map<String, String> state) {
		this.state.putAll(state);
	}

	public MappedEntity add(String key, String val) {
		state.put(key, val);
		return this;
	}

	Map<String, String> state = new HashMap<>();

	/**
	 * Returns the live map, so changes through it alter this entity.
	 */
	public Map<String, String> map() {
		return state;
	}

	public String toString() {
		return getClass().getSimpleName() + ":" + state.toString();
	}



}
