/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A job in a group (Jenkins itself, a folder or a multibranch project).
 */
public class Job<J extends Job<?, ?>, R extends Run<?, ?>> implements Item, Queue.Task {

    private final ItemGroup<?> parent;

    private final String name;

    private final List<Object> properties = new CopyOnWriteArrayList<>();

    public Job(final ItemGroup<?> parent, final String name) {
        this.parent = parent;
        this.name = name;
    }

    public ItemGroup<?> getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getFullName() {
        return parent instanceof Job || parent instanceof jenkins.model.Jenkins ? name
                : parent.getDisplayName() + "/" + name;
    }

    public String getUrl() {
        return "job/" + getFullName().replace("/", "/job/") + "/";
    }

    public void addProperty(final Object property) {
        properties.add(property);
    }

    public <T> T getProperty(final Class<T> type) {
        return properties.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
