/*
 * Stand-in for Stapler: a plain stand-in with the members this project calls.
 */
package org.kohsuke.stapler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A web request: its parameters, the objects on its URL path, and binding of submitted JSON to
 * objects through their @DataBoundConstructor and @DataBoundSetter members (compiled with
 * -parameters, so that constructor parameters are known by name).
 */
public class StaplerRequest {

    private final Map<String, String[]> parameters = new LinkedHashMap<>();

    private final List<Object> ancestors = new ArrayList<>();

    public StaplerRequest(final Map<String, String[]> parameters, final Object... ancestors) {
        this.parameters.putAll(parameters);
        Collections.addAll(this.ancestors, ancestors);
    }

    public <T> T findAncestorObject(final Class<T> type) {
        return ancestors.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public boolean hasParameter(final String name) {
        return parameters.containsKey(name);
    }

    public String getParameter(final String name) {
        final String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    public String[] getParameterValues(final String name) {
        return parameters.get(name);
    }

    /**
     * Fills the bean through its public setters.
     */
    public void bindJSON(final Object bean, final JSONObject json) {
        applySetters(bean, json, false);
    }

    public <T> T bindJSON(final Class<T> type, final JSONObject json) {
        return bind(type, json);
    }

    public static <T> T bind(final Class<T> type, final JSONObject json) {
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
                    final Parameter[] params = constructor.getParameters();
                    final Object[] args = new Object[params.length];
                    for (int i = 0; i < params.length; i++) {
                        args[i] = convert(json.opt(params[i].getName()), params[i].getParameterizedType());
                    }
                    final T bean = type.cast(constructor.newInstance(args));
                    applySetters(bean, json, true);
                    return bean;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't bind " + type.getName(), e);
        }
        throw new IllegalArgumentException("No @DataBoundConstructor in " + type.getName());
    }

    private static void applySetters(final Object bean, final JSONObject json, final boolean annotated) {
        for (Method method : bean.getClass().getMethods()) {
            if ((annotated ? method.isAnnotationPresent(DataBoundSetter.class) : method.getName().startsWith("set"))
                    && method.getParameterCount() == 1) {
                final String name = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
                if (json.has(name)) {
                    try {
                        method.invoke(bean, convert(json.opt(name), method.getGenericParameterTypes()[0]));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Can't set " + name, e);
                    }
                }
            }
        }
    }

    /**
     * Converts only to lists, nested bound objects, booleans and ints, and gives any other type
     * the value's text, where Stapler also converts types such as long and enums.
     */
    private static Object convert(final Object value, final Type type) {
        final Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (value == null || value instanceof net.sf.json.JSONNull) {
            return raw == boolean.class ? Boolean.FALSE : null;
        }
        if (List.class.isAssignableFrom(raw)) {
            final Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            final List<Object> list = new ArrayList<>();
            final JSONArray array = value instanceof JSONArray ? (JSONArray) value : JSONArray.fromObject(List.of(value));
            for (Object item : array) {
                list.add(convert(item, element));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            return bind(raw, (JSONObject) value);
        }
        final String text = value.toString();
        if (raw == boolean.class || raw == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (raw == int.class || raw == Integer.class) {
            return text.isEmpty() ? null : Integer.valueOf(text);
        }
        return text;
    }
}
