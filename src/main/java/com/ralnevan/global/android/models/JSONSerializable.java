package com.ralnevan.global.android.models;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 
Marks a class as a JSON-serializable model or one of its super types.  Since the annotation is marked Inherited, 
marking a super class will make all children of that super class JSON-serializable.

By marking a model class or its super types as JSON-serializable, the model class can be converted to a JSONObject.
 
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONSerializable {

}
