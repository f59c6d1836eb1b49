// Replacement for Firebase Realtime Database's object mapping (not served here): works in this process.
// serialize: Strings, Booleans, numbers (whole numbers become Long, others Double), Maps with String keys, Lists,
// enums (by name) and beans (their public getters getX/isX and public fields, @Exclude left out) into plain values.
// convert: plain values into the requested type: boxed and primitive numbers, String, Boolean, Map/List (with their
// generic element types), enums, and beans (no-argument constructor, then setters setX or public fields).
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BeanMapper {
    private BeanMapper() {
    }

    static Object serialize(Object o) {
        return serialize(o, 0);
    }

    private static Object serialize(Object o, int depth) {
        if (depth > 500) {
            throw new DatabaseException("Exceeded maximum depth of 500, which likely indicates there's an object cycle");
        }
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("Invalid number: " + d);
            return d == Math.rint(d) && Math.abs(d) <= 9007199254740992.0 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) {
            throw new DatabaseException("Numbers of type " + o.getClass().getSimpleName() + " are not supported");
        }
        if (o instanceof Character) throw new DatabaseException("Characters are not supported, please use Strings");
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
                result.put((String) e.getKey(), serialize(e.getValue(), depth + 1));
            }
            return result;
        }
        if (o instanceof Collection) {
            if (!(o instanceof List)) throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) result.add(serialize(item, depth + 1));
            return result;
        }
        if (o.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        if (o instanceof Enum) return ((Enum<?>) o).name();
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Object> p : getters(o.getClass()).entrySet()) {
                Object member = p.getValue();
                Object value = member instanceof Method ? ((Method) member).invoke(o) : ((Field) member).get(o);
                result.put(p.getKey(), serialize(value, depth + 1));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to serialize " + o.getClass().getName(), e);
        }
        return result;
    }

    static Object convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<?, ?> e : asMap(value, raw).entrySet()) {
                    result.put((String) e.getKey(), convert(e.getValue(), args[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                if (!(value instanceof List)) throw cannotConvert(value, raw);
                List<Object> result = new ArrayList<>();
                for (Object item : (List<?>) value) result.add(convert(item, args[0]));
                return result;
            }
            return convert(value, raw);
        }
        if (type instanceof WildcardType) return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return value;
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return value;
        if (c == String.class) {
            if (value instanceof String) return value;
            throw cannotConvert(value, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (value instanceof Boolean) return value;
            throw cannotConvert(value, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) return toNumber(value, c);
        if (Map.class.isAssignableFrom(c)) return asMap(value, c);
        if (Collection.class.isAssignableFrom(c)) {
            if (value instanceof List) return value;
            throw cannotConvert(value, c);
        }
        if (c.isEnum()) {
            if (value instanceof String) {
                for (Object constant : c.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) return constant;
                }
                throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + value + "\"");
            }
            throw cannotConvert(value, c);
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        return toBean(asMap(value, c), c);
    }

    private static Map<?, ?> asMap(Object value, Class<?> target) {
        if (value instanceof Map) return (Map<?, ?>) value;
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) if (list.get(i) != null) map.put(String.valueOf(i), list.get(i));
            return map;
        }
        throw cannotConvert(value, target);
    }

    private static Object toNumber(Object value, Class<?> c) {
        if (!(value instanceof Number)) throw cannotConvert(value, c);
        Number n = (Number) value;
        if (c == Double.class || c == double.class) return n.doubleValue();
        if (c == Float.class || c == float.class) return n.floatValue();
        if (c == Long.class || c == long.class) {
            if (n instanceof Double && (n.doubleValue() > Long.MAX_VALUE || n.doubleValue() < Long.MIN_VALUE)) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + n);
            }
            return n.longValue();
        }
        if (c == Integer.class || c == int.class) {
            if (n.doubleValue() > Integer.MAX_VALUE || n.doubleValue() < Integer.MIN_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + n);
            }
            return n.intValue();
        }
        throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
    }

    private static Object toBean(Map<?, ?> map, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not make an instance of " + c.getName(), e);
        }
        Map<String, Object> setters = setters(c);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object member = setters.get((String) e.getKey());
            if (member == null) {
                // Keys with no setter or field are only logged here, always; Firebase throws for a
                // class marked @ThrowOnExtraProperties and skips the warning for one marked
                // @IgnoreExtraProperties, annotations this code does not read.
                Log.w("Firebase", "No setter/field for " + e.getKey() + " found on class " + c.getName());
                continue;
            }
            try {
                if (member instanceof Method) {
                    Method setter = (Method) member;
                    Object v = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(bean, v);
                } else {
                    Field field = (Field) member;
                    Object v = convert(e.getValue(), field.getGenericType());
                    if (v != null || !field.getType().isPrimitive()) field.set(bean, v);
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + e.getKey() + " on " + c.getName(), ex);
            }
        }
        return bean;
    }

    /** Property name to public getter (getX/isX) or public field, without those marked @Exclude. */
    private static Map<String, Object> getters(Class<?> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || m.getDeclaringClass() == Object.class || m.getParameterTypes().length != 0
                    || m.getReturnType() == void.class) continue;
            String name = propertyName(m.getName(), m.getName().startsWith("is") ? "is" : "get");
            // The property name comes from the getter's name alone, since @PropertyName is not
            // read here as Firebase reads it; a second getter for a name already taken is skipped
            // without error, where Firebase throws on conflicting getters.
            if (name != null && !excluded(c, name, m) && !result.containsKey(name)) result.put(name, m);
        }
        addFields(c, result, false);
        return result;
    }

    /** Property name to public setter (setX) or public field, without those marked @Exclude. */
    private static Map<String, Object> setters(Class<?> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || m.getParameterTypes().length != 1) continue;
            String name = propertyName(m.getName(), "set");
            // Setters work the same way: @PropertyName is not read, and a second setter for a name
            // already taken is dropped without error, where Firebase throws on conflicting
            // setters.
            if (name != null && !excluded(c, name, m) && !result.containsKey(name)) result.put(name, m);
        }
        addFields(c, result, true);
        return result;
    }

    private static void addFields(Class<?> c, Map<String, Object> result, boolean forWrite) {
        for (Field f : c.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || forWrite && Modifier.isFinal(mod)) continue;
            if (!result.containsKey(f.getName()) && !excluded(c, f.getName(), null)) result.put(f.getName(), f);
        }
    }

    /** getFooBar / isFooBar / setFooBar give fooBar (a leading run of capitals is lower-cased: getURL gives url). */
    private static String propertyName(String method, String prefix) {
        if (!method.startsWith(prefix) || method.length() == prefix.length()) return null;
        char[] chars = method.substring(prefix.length()).toCharArray();
        if (!Character.isUpperCase(chars[0])) return null;
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /** @Exclude on the accessor, or on a field of that name anywhere in the class hierarchy. */
    private static boolean excluded(Class<?> c, String name, Method accessor) {
        if (accessor != null && accessor.isAnnotationPresent(Exclude.class)) return true;
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name) && f.isAnnotationPresent(Exclude.class)) return true;
            }
        }
        return false;
    }

    private static DatabaseException cannotConvert(Object value, Class<?> target) {
        return new DatabaseException("Can't convert object of type " + value.getClass().getName()
                + " to type " + target.getName());
    }
}
