/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what is scheduled; nothing here runs it.
 */
public class Queue {

    private final List<Item> items = new CopyOnWriteArrayList<>();

    public Item schedule(final Task task, final int quietPeriod, final Action... actions) {
        final Item item = new Item(task, Arrays.asList(actions));
        items.add(item);
        return item;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Something that can be built.
     */
    public interface Task {
    }

    /**
     * A scheduled task with the actions it was scheduled with.
     */
    public static class Item {

        private final Task task;

        private final List<Action> actions;

        public Item(final Task task, final List<Action> actions) {
            this.task = task;
            this.actions = actions;
        }

        public List<Action> getActions() {
            return actions;
        }
    }
}
