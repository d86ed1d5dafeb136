/*
 * All entry points end in toBean, which creates the bean through its no-argument constructor. It
 * fills each declared field, superclass fields included, whose name is in the JSON with a non-null
 * value. convert picks the Java value from the field's type: nested objects and typed lists
 * recurse into toBean, and anything else goes to raw, which turns JSON objects into LinkedHashMaps
 * and arrays into Lists.
 */
package com.calviren.dc.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the server's JSON onto the beans by field name. Bean-typed fields and the elements of
 * bean-typed lists are mapped recursively; elements of untyped lists stay raw maps, which
 * mapToObjectListO converts.
 */
public class JsonObjectTools {

	/**
	 * Returns null for null or unparseable input.
	 */
	public static Object mapToObject(String json, Class<?> cls) {
		// This also catches toBean's RuntimeException, so one unconvertible field yields null, not
		// a partly filled bean.
		try {
			return toBean(new JSONObject(json), cls);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Converts each element (a raw map, a JSONObject or already a cls instance) into a cls
	 * instance.
	 */
	public static Object mapToObjectListO(Class<?> cls, List<?> list) {
		List<Object> result = new ArrayList<Object>();
		// Elements of no listed kind are skipped, so the result can be shorter than list. This
		// method does not catch toBean's RuntimeException, so a conversion failure throws.
		for (Object item : list) {
			if (cls.isInstance(item)) {
				result.add(item);
			} else if (item instanceof Map) {
				// Rebuilds a JSONObject from a map such as raw produces, so toBean can read it
				// like parsed text.
				result.add(toBean(new JSONObject((Map<?, ?>) item), cls));
			} else if (item instanceof JSONObject) {
				result.add(toBean((JSONObject) item, cls));
			}
		}
		return result;
	}

	private static Object toBean(JSONObject json, Class<?> cls) {
		try {
			// cls needs an accessible no-argument constructor. Otherwise newInstance throws and
			// the whole conversion fails.
			Object bean = cls.newInstance();
			// Walks up the class chain so inherited fields are filled too. A name declared in both
			// a subclass and its superclass gets the same JSON value in both.
			for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					// Static and final fields are skipped. Missing keys and JSON null leave the
					// field at its constructor default.
					if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !json.has(field.getName())
							|| json.isNull(field.getName())) {
						continue;
					}
					// setAccessible lets private fields be written without setters, which is how
					// getter-only beans get their values.
					field.setAccessible(true);
					field.set(bean, convert(json.get(field.getName()), field.getType(), field.getGenericType()));
				}
			}
			return bean;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object convert(Object value, Class<?> type, Type generic) {
		// Every scalar goes through its string form. E.g. JSON 12.0 becomes "12.0" in a String
		// field, and a nested object becomes its JSON text.
		String s = String.valueOf(value);
		if (type == String.class) {
			return s;
		} else if (type == int.class || type == Integer.class) {
			// Parsed as a double and truncated, so "3.9" gives 3 and "-2.5" gives -2. An empty
			// string gives 0, and non-numeric text throws.
			return s.length() == 0 ? 0 : (int) Double.parseDouble(s);
		} else if (type == long.class || type == Long.class) {
			// Accepts only integer text. E.g. JSON 3.0 becomes "3.0", parseLong throws
			// NumberFormatException, and the whole bean fails.
			return s.length() == 0 ? 0L : Long.parseLong(s);
		} else if (type == float.class || type == Float.class) {
			return s.length() == 0 ? 0f : Float.parseFloat(s);
		} else if (type == double.class || type == Double.class) {
			return s.length() == 0 ? 0d : Double.parseDouble(s);
		} else if (type == boolean.class || type == Boolean.class) {
			// True for "true" in any letter case or for "1". Anything else, such as "0" or "yes",
			// is false.
			return Boolean.parseBoolean(s) || "1".equals(s);
		} else if (List.class.isAssignableFrom(type)) {
			// Raw List fields have no type argument, so their elements stay raw, while List<Bean>
			// elements become beans.
			Type item = generic instanceof ParameterizedType
					? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
			List<Object> list = new ArrayList<Object>();
			// The cast needs a JSON array; a scalar value in a List field throws
			// ClassCastException.
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				Object element = array.opt(i);
				if (item == String.class) {
					list.add(String.valueOf(element));
				} else if (item instanceof Class && item != Object.class && element instanceof JSONObject) {
					list.add(toBean((JSONObject) element, (Class<?>) item));
				} else {
					// Non-object elements of a bean list, and every element of an untyped or
					// Object list, stay in raw form.
					list.add(raw(element));
				}
			}
			return list;
		} else if (value instanceof JSONObject) {
			// A field of any other type that receives a JSON object becomes a nested bean of the
			// field's declared type.
			return toBean((JSONObject) value, type);
		}
		// Remaining cases, such as a Map or Object field, take the raw form. For other field
		// types, field.set throws if the value does not fit.
		return raw(value);
	}

	private static Object raw(Object value) {
		if (value instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			JSONObject json = (JSONObject) value;
			// The LinkedHashMap keeps keys in the order JSONObject.keys returns them.
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, raw(json.opt(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				list.add(raw(array.opt(i)));
			}
			return list;
		}
		// Scalars pass through unchanged. A JSON null inside an object or array comes back as
		// JSONObject.NULL, not as Java null.
		return value;
	}
}
