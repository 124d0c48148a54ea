/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered extensions of one type.
 */
public class ExtensionList<T> extends CopyOnWriteArrayList<T> {

    public <U extends T> U get(final Class<U> type) {
        return stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
