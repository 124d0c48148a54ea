/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Something that carries actions.
 */
public abstract class Actionable {

    private final List<Action> actions = new CopyOnWriteArrayList<>();

    public void addAction(final Action action) {
        actions.add(action);
    }

    public void replaceAction(final Action action) {
        actions.removeIf(existing -> existing.getClass() == action.getClass());
        actions.add(action);
    }

    public <T extends Action> T getAction(final Class<T> type) {
        // Looks only at added actions; Jenkins also includes actions from TransientActionFactory
        // extensions.
        return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public <T extends Action> List<T> getActions(final Class<T> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
