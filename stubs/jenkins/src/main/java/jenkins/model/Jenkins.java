/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package jenkins.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import hudson.ExtensionList;
import hudson.PluginManager;
import hudson.model.ItemGroup;
import hudson.model.Queue;
import hudson.security.Permission;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The one Jenkins of this process: its folder, root URL, plugins, extensions, items and queue.
 */
public class Jenkins implements ItemGroup<Object> {

    public static final Permission ADMINISTER = new Permission("Jenkins.ADMINISTER");

    public static final XStream XSTREAM2 = new XStream();

    private static volatile Jenkins instance;

    private final File rootDir;

    private final String rootUrl;

    private final PluginManager pluginManager = new PluginManager();

    private final Queue queue = new Queue();

    private final List<Object> items = new CopyOnWriteArrayList<>();

    private final Map<Class<?>, ExtensionList<?>> extensions = new ConcurrentHashMap<>();

    static {
        XSTREAM2.addPermission(AnyTypePermission.ANY);
    }

    protected Jenkins(final File rootDir, final String rootUrl) {
        this.rootDir = rootDir;
        this.rootUrl = rootUrl;
        instance = this;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    /**
     * Gives null before any Jenkins is built, unlike current Jenkins, where this throws as get
     * does.
     */
    public static Jenkins getInstance() {
        return instance;
    }

    public static Jenkins get() {
        if (instance == null) {
            throw new IllegalStateException("Jenkins is not started");
        }
        return instance;
    }

    public File getRootDir() {
        return rootDir;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Queue getQueue() {
        return queue;
    }

    /**
     * Always true in this stub, unlike Jenkins, which checks the current user against its
     * authorization strategy.
     */
    public boolean hasPermission(final Permission permission) {
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> ExtensionList<T> getExtensionList(final Class<T> type) {
        return (ExtensionList<T>) extensions.computeIfAbsent(type, key -> new ExtensionList<>());
    }

    public void putItem(final Object item) {
        items.add(item);
    }

    public <T> List<T> getAllItems(final Class<T> type) {
        return items.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
