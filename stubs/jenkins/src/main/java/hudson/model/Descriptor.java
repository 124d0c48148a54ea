/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

/**
 * Describes a kind of configurable object; its own settings are kept in an XML file under the
 * Jenkins folder.
 */
public abstract class Descriptor<T> {

    private final transient Class<?> clazz;

    protected Descriptor() {
        this.clazz = getClass();
    }

    protected Descriptor(final Class<?> clazz) {
        this.clazz = clazz;
    }

    public String getId() {
        return clazz.getName();
    }

    public abstract String getDisplayName();

    protected XmlFile getConfigFile() {
        return new XmlFile(Jenkins.XSTREAM2, new File(Jenkins.get().getRootDir(), getId() + ".xml"));
    }

    public synchronized void load() {
        if (Jenkins.getInstanceOrNull() == null) {
            return;
        }
        final XmlFile file = getConfigFile();
        if (file.exists()) {
            try {
                file.unmarshal(this);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized void save() {
        try {
            getConfigFile().write(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean configure(final StaplerRequest req, final JSONObject json) {
        return true;
    }
}
