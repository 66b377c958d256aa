/*
 * Checked exception carrying only a message, built on AndroidException.
 */
package com.quanebex.application;

import android.util.AndroidException;

public class MyException extends AndroidException {

	private static final long serialVersionUID = 3057453599439400620L;

	public MyException(String name) {
		super(name);
	}
}
