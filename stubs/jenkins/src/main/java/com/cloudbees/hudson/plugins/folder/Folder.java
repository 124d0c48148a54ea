/*
 * Stand-in for the Jenkins folders plugin: a plain stand-in with the members this project calls.
 */
package com.cloudbees.hudson.plugins.folder;

import hudson.model.ItemGroup;

/**
 * A folder of items.
 */
public class Folder implements ItemGroup<Object> {

    private final String name;

    public Folder(final String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
