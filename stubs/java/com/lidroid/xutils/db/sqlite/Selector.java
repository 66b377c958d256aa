/*
 * Stand-in for xUtils' Selector: names the bean class a DbUtils query reads (Selector.from(X.class)
 * selects every row of X's table).
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}
}
