package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the database's bean mapping: turns stored values into the app's model classes.
 * A property is set through its public setter, else through the field of that name; getters and
 * fields marked {@link Exclude} are left out; unknown keys are ignored.
 */
final class ClassMapper {

    private ClassMapper() {
    }

    /** HashMap for objects, ArrayList for objects whose keys are 0..n-1, else the value itself. */
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<?, ?> map = (Map<?, ?>) value;
        boolean isList = !map.isEmpty();
        for (Object key : map.keySet()) {
            Integer index = Repo.asInt((String) key);
            if (index == null || index < 0 || index >= map.size()) isList = false;
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) convert(value, (Type) type);
    }

    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<?, ?> e : asMap(value, type).entrySet()) {
                    out.put((String) e.getKey(), convert(e.getValue(), args[1]));
                }
                return out;
            }
            if (List.class.isAssignableFrom(raw)) {
                List<Object> out = new ArrayList<>();
                for (Object item : asList(value)) out.add(convert(item, args[0]));
                return out;
            }
            type = raw;
        }
        if (!(type instanceof Class)) return toPlain(value);
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return toPlain(value);
        if (c == String.class) {
            if (value instanceof String) return value;
            throw fail(value, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (value instanceof Boolean) return value;
            throw fail(value, c);
        }
        // A number outside int range is narrowed by intValue without a check here, where the real
        // mapper throws a DatabaseException.
        if (c == Integer.class || c == int.class) return number(value, c).intValue();
        if (c == Long.class || c == long.class) return number(value, c).longValue();
        if (c == Double.class || c == double.class) return number(value, c).doubleValue();
        if (c == Float.class || c == float.class) return number(value, c).floatValue();
        if (c.isEnum()) return enumValue(c, value);
        if (Map.class.isAssignableFrom(c)) return toPlain(asMap(value, c));
        if (List.class.isAssignableFrom(c)) return toPlain(value);
        return bean(asMap(value, c), c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class c, Object value) {
        // An unknown name gives an IllegalArgumentException and a non-string value gives a
        // ClassCastException here, where the real mapper throws a DatabaseException for both.
        return Enum.valueOf(c, (String) value);
    }

    private static Number number(Object value, Class<?> c) {
        if (value instanceof Number) return (Number) value;
        throw fail(value, c);
    }

    private static Map<?, ?> asMap(Object value, Type type) {
        if (value instanceof Map) return (Map<?, ?>) value;
        throw fail(value, type);
    }

    private static List<?> asList(Object value) {
        Object plain = toPlain(value);
        if (plain instanceof List) return (List<?>) plain;
        if (plain instanceof Map) return new ArrayList<>(((Map<?, ?>) plain).values());
        throw fail(value, List.class);
    }

    private static DatabaseException fail(Object value, Type type) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type);
    }

    private static Object bean(Map<?, ?> data, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        }
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String property = (String) e.getKey();
            try {
                Method setter = setter(c, property);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = field(c, property);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + property + " on " + c.getName() + ": " + ex);
            }
        }
        return bean;
    }

    /** The property name of a getter or setter: the prefix dropped, leading capitals lowered. */
    static String propertyName(String methodName, String prefix) {
        String name = methodName.substring(prefix.length());
        int upper = 0;
        while (upper < name.length() && Character.isUpperCase(name.charAt(upper))) upper++;
        return name.substring(0, upper).toLowerCase() + name.substring(upper);
    }

    private static Method setter(Class<?> c, String property) {
        for (Method m : c.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && propertyName(m.getName(), "set").equals(property)
                    && !excluded(c, property)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> c, String property) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getName().equals(property) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)
                        && f.getAnnotation(Exclude.class) == null && !excluded(c, property)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A property is left out when its getter carries @Exclude. */
    private static boolean excluded(Class<?> c, String property) {
        for (Method m : c.getMethods()) {
            if (m.getParameterTypes().length != 0 || m.getAnnotation(Exclude.class) == null) continue;
            String n = m.getName();
            if ((n.startsWith("get") && propertyName(n, "get").equals(property))
                    || (n.startsWith("is") && propertyName(n, "is").equals(property))) {
                return true;
            }
        }
        return false;
    }
}
