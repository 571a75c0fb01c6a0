package com.ralnevan.global.android.models;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Mark an object field or getter as a JSONField - set the key to use in the JSONObject representation
 * (a dotted key creates nested objects)
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONField {
	/**
	 * Dot-separated path: "a.b" stores the value under key "b" inside a nested object "a".
	 */
	String key();
}
