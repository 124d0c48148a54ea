/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.util;

import java.util.ArrayList;

/**
 * The options of a drop-down list.
 */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    public void add(final String nameAndValue) {
        add(nameAndValue, nameAndValue);
    }

    public void add(final String name, final String value) {
        add(new Option(name, value));
    }

    public static class Option {

        public final String name;

        public final String value;

        public Option(final String name, final String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
