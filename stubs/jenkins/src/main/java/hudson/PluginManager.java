/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed plugins, by their main class.
 */
public class PluginManager {

    private final Map<Class<? extends Plugin>, PluginWrapper> plugins = new ConcurrentHashMap<>();

    public void install(final Class<? extends Plugin> type, final PluginWrapper wrapper) {
        plugins.put(type, wrapper);
    }

    public PluginWrapper getPlugin(final Class<? extends Plugin> type) {
        return plugins.get(type);
    }
}
