/*
 * Holds one workspace-relative results folder path, bound by Stapler from form or step data
 * through the constructor and read back through getPath; it is Serializable so it can be stored
 * with the objects that hold it.
 */
package io.qameta.allure.jenkins.config;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;

import java.io.Serializable;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * A results folder to upload from, relative to the workspace.
 */
public class AllureResultsConfig extends AbstractDescribableImpl<AllureResultsConfig> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;

    @DataBoundConstructor
    public AllureResultsConfig(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Extension
    public static class DescriptorImpl extends Descriptor<AllureResultsConfig> {

        @Override
        public String getDisplayName() {
            // Label that Jenkins shows for this describable in forms and lists.
            return "Allure results";
        }
    }
}
