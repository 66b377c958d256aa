/*
 * Stand-in for xUtils' ViewUtils: inject(activity) sets every field annotated @ViewInject(id), in
 * the activity's class and its superclasses up to the framework's, to activity.findViewById(id).
 * Call it after setContentView. A field that cannot take the view found is logged and left as is.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = activity.findViewById(inject.value());
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (Throwable e) {
					Log.e("ViewUtils", "cannot inject " + c.getName() + "." + field.getName(), e);
				}
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("androidx.");
	}
}
