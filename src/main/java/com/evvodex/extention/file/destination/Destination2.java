/*
 * Serializable base for destination types, holding a name and a numeric id that subclasses inherit
 * along with plain accessors.
 */
package com.evvodex.extention.file.destination;

import java.io.Serializable;

public abstract class Destination2 implements Serializable {
	protected String name;
	protected long id;

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
