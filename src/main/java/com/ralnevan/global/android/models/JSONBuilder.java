/*
 * Converts annotated model objects, collections and arrays into org.json values by reflection.
 * getJSONValue is the dispatcher: it returns JSONObject, Number, Boolean and String values as they
 * are, sends JSONSerializable or anonymous classes to toJSONObject, and sends Iterables and arrays
 * to the toJSONArray overloads. toJSONObject uses addAnnotatedValues to walk the class, its
 * superclasses and its interfaces, reading JSONField fields and calling JSONField methods with no
 * arguments. addJsonValue then stores each non-null result under its dotted key, calling
 * getJSONValue again so that nested values convert recursively. The builder holds no state of its
 * own.
 */
package com.ralnevan.global.android.models;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class JSONBuilder {
	
	public class JSONConversionException extends Exception {
		private static final long serialVersionUID = 1L;
	
		public JSONConversionException(String sReason, Exception cause) {
			super(sReason, cause);
		}
		
		public JSONConversionException(String sReason)
		{
			super(sReason);
		}
	}
	
	/**
	 * Records which annotation was expected and the object that lacked it. The constructor calls
	 * toString on both, so neither may be null. Only toJSONObject throws it, and it is wrapped
	 * there.
	 */
	public class AnnotationExpectedException extends Exception {
		private static final long serialVersionUID = 1L;
		private Class<?> expectedAnnotation;
		private Object obj;
		
		public AnnotationExpectedException(Class<?> expected, Object obj)
		{
			super("Expected object (" + obj.toString() + ") to have " + expected.toString() + " annotation.");
			expectedAnnotation = expected;
			this.obj = obj;
		}
		
		Class<?> getExpectedAnnotation()
		{
			return expectedAnnotation;
		}
		
		Object getObject()
		{
			return obj;
		}
	}
		
	/**
	 * The tests run in a fixed order, so a JSONObject comes back untouched, and a class that is
	 * both annotated and Iterable is serialized as an object, not an array. val must be non-null,
	 * since getClass is called before any test.
	 */
	public Object getJSONValue(Object val) throws JSONConversionException
	{
		Class<?> cls = val.getClass();
		if (val instanceof JSONObject) {
			return val;
		}
		
		else if (cls.isAnnotationPresent(JSONSerializable.class)
					|| (cls.isAnonymousClass() == true)) {
			return toJSONObject(val);
		}
		
		else if (val instanceof Iterable<?>) {
			return toJSONArray((Iterable<?>)val);
		}
		
		else if (cls.isArray()) {
			// Primitive arrays cannot be cast to Object[], so int, boolean and long arrays each
			// have their own overload. Other object arrays take the Object[] path, and any other
			// primitive array is rejected.
			if (cls.getComponentType() == Integer.TYPE) {
				return toJSONArray((int[])val);
			} else if (cls.getComponentType() == Boolean.TYPE) {
				return toJSONArray((boolean[])val);
			} else if (cls.getComponentType() == Long.TYPE) {
				return toJSONArray((long[])val);
			}

			else if (!cls.getComponentType().isPrimitive())
				return toJSONArray((Object[])val);
			else
				throw new JSONConversionException("Type cannot be converted to JSON object");
		}
		
		else if ((val instanceof Number) || (val instanceof Boolean) || (val instanceof String)) {
			return val;
		}
		
		else
			throw new JSONConversionException("Type cannot be converted to JSON object");
	}

	/**
	 * Splits keyPath on dots and descends, reusing an existing nested object or creating one.
	 * Example: key "a.b" with value 5 yields {"a":{"b":5}}; if json already holds "a":3,
	 * optJSONObject returns null and 3 is replaced by a new object. A key without dots is put
	 * directly into json.
	 */
	private void addJsonValue(JSONObject json, String keyPath, Object val) throws JSONConversionException {
		try {
			StringTokenizer tokenizer = new StringTokenizer(keyPath, ".");
			String tok = tokenizer.nextToken();
			while (tokenizer.hasMoreTokens()) {
				JSONObject tojson = json.optJSONObject(tok);
				if(tojson == null)
				{
					tojson = new JSONObject();
					json.put(tok, tojson);
				}
				json = tojson;
				tok = tokenizer.nextToken();
			}
				
			json.put(tok, getJSONValue(val));
		} catch (JSONException e) {
			throw new JSONConversionException("error during addJsonValue", e);
		}
	}
	
	/**
	 * The superclass and interfaces are written before this class's own members, so a key declared
	 * here overwrites an inherited one. The walk stops at any non-anonymous type without JSONSerializable.
	 * Interfaces need their own annotation because the Inherited rule only carries down through
	 * superclasses.
	 */
	private void addAnnotatedValues(JSONObject json, Class<?> cls, Object data) throws JSONConversionException, IllegalArgumentException, InvocationTargetException {
		if (cls.isAnnotationPresent(JSONSerializable.class) || cls.isAnonymousClass()) {
			
			Class<?> supercls = cls.getSuperclass();
			if (supercls != null) {
				addAnnotatedValues(json, supercls, data);
			}
			
			for (Class<?> intfc : cls.getInterfaces()) {
				addAnnotatedValues(json, intfc, data);
			}
			
			for (Field field : cls.getDeclaredFields()) {	
				JSONField fieldAnnotation = field.getAnnotation(JSONField.class);
				Object val = null;
				try {
					// Field.get boxes primitives, so an int field reaches getJSONValue as an
					// Integer. A field that may not be read throws IllegalAccessException, which
					// leaves val null, so that field is skipped like a null value.
					val = field.get(data);
				} catch (IllegalAccessException e) {}
				if ((fieldAnnotation != null) && (val != null)) {
					// Fields are written before methods, and put replaces an existing key, so a
					// method that shares a field's key wins.
					addJsonValue(json, fieldAnnotation.key(), val);
				}
			}
			
			// Only annotated methods are invoked, with no arguments. Only IllegalAccessException is
			// skipped; any other failure from invoke propagates.
			for (Method method : cls.getDeclaredMethods()) {
				JSONField methodAnnotation = method.getAnnotation(JSONField.class);
				Object val = null;
				try {
					if (methodAnnotation != null) val = method.invoke(data);
				} catch (IllegalAccessException e) {}
				if ((methodAnnotation != null) && (val != null)) {
					addJsonValue(json, methodAnnotation.key(), val);
				}
			}
		}
	}
	
	
	/**
	 * Every failure, including AnnotationExpectedException, a null obj and nested conversion
	 * errors, comes out as a single JSONConversionException that wraps the cause.
	 */
	public JSONObject toJSONObject(Object obj) throws JSONConversionException {
		try {
			Class<?> cls = obj.getClass();
			if (cls.isAnnotationPresent(JSONSerializable.class)
				|| (cls.isAnonymousClass() == true)) {
				
				JSONObject json = new JSONObject();
				addAnnotatedValues(json, cls, obj);
				return json;
			}
			else
				throw new AnnotationExpectedException(JSONSerializable.class, obj);
		} catch (Exception e) {
			throw new JSONConversionException("Error while toJsonObject", e);
		}
	}
	
	/**
	 * Each element goes through getJSONValue, so nested collections, arrays and annotated objects
	 * convert recursively; a null element makes getJSONValue throw NullPointerException.
	 */
	public JSONArray toJSONArray(Iterable<?> itr) throws JSONConversionException {
		JSONArray arr = new JSONArray();
		for (Object obj : itr) {
			arr.put(getJSONValue(obj));
		}
		return arr;
	}
	public JSONArray toJSONArray(int[] itr) throws JSONConversionException {
		JSONArray arr = new JSONArray();
		for (int obj : itr) {
			arr.put(obj);
		}
		return arr;
	}
	public JSONArray toJSONArray(boolean[] itr) throws JSONConversionException {
		JSONArray arr = new JSONArray();
		for (boolean obj : itr) {
			arr.put(obj);
		}
		return arr;
	}
	public JSONArray toJSONArray(long[] itr) throws JSONConversionException {
		JSONArray arr = new JSONArray();
		for (long obj : itr) {
			arr.put(obj);
		}
		return arr;
	}
	public <T> JSONArray toJSONArray(T[] itr) throws JSONConversionException {
		JSONArray arr = new JSONArray();
		for (T obj : itr) {
			arr.put(getJSONValue(obj));
		}
		return arr;
	}
}
