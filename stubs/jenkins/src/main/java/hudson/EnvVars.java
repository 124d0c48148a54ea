/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Environment variables; ${NAME} and $NAME references expand from this map.
 */
public class EnvVars extends TreeMap<String, String> {

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * Keys are case-sensitive here, while Jenkins compares them ignoring case.
     */
    public EnvVars() {
    }

    public EnvVars(final Map<String, String> values) {
        super(values);
    }

    public String expand(final String value) {
        if (value == null) {
            return null;
        }
        final Matcher matcher = REFERENCE.matcher(value);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            final String replacement = containsKey(name) ? get(name) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public void overrideAll(final Map<String, String> values) {
        values.forEach((key, value) -> {
            // Only null removes a key here; Jenkins also removes a key given an empty value.
            if (value == null) {
                remove(key);
            } else {
                put(key, value);
            }
        });
    }
}
