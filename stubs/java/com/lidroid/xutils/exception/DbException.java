/*
 * Stand-in for xUtils' DbException: the checked exception DbUtils throws when SQLite or the bean
 * mapping fails.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
