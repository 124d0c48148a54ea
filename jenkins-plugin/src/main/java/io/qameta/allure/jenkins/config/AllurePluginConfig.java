/*
 * Jenkins global configuration that holds the list of server configs. The no-argument constructor
 * loads the persisted state. The list constructor builds an in-memory instance without loading, as
 * EMPTY_CONFIG does. configure binds submitted form JSON onto this object and saves it; if binding
 * throws, the error is logged and nothing is saved.
 */
package io.qameta.allure.jenkins.config;

import hudson.Extension;
import hudson.XmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Extension
public class AllurePluginConfig extends GlobalConfiguration {

    /**
     * Built with the list constructor, so it never calls load. It starts with an empty immutable
     * list until setServerConfigs replaces it.
     */
    public static final AllurePluginConfig EMPTY_CONFIG = new AllurePluginConfig(Collections.emptyList());
    private static final Logger LOGGER = LoggerFactory.getLogger(AllurePluginConfig.class);
    private List<AllureServerConfig> serverConfigs = new ArrayList<>();

    public AllurePluginConfig() {
        load();
    }

    public AllurePluginConfig(final List<AllureServerConfig> serverConfigs) {
        this.serverConfigs = serverConfigs;
    }

    public void setServerConfigs(final List<AllureServerConfig> serverConfigs) {
        this.serverConfigs = serverConfigs;
    }

    public List<AllureServerConfig> getServerConfigs() {
        return serverConfigs;
    }

    @Override
    public String getId() {
        return "allure-config";
    }

    @Override
    public String getDisplayName() {
        return "Allure";
    }

    @Override
    protected XmlFile getConfigFile() {
        // Uses the same file location as the default, but reads and writes it with
        // Jenkins.XSTREAM2.
        return new XmlFile(Jenkins.XSTREAM2,
                super.getConfigFile().getFile());
    }

    /**
     * Returns false when binding fails, leaving the stored configuration untouched. Returns true
     * only after save has run.
     */
    public boolean configure(final StaplerRequest req, final JSONObject json) {
        try {
            req.bindJSON(this, json);
        } catch (Exception e) {
            LOGGER.warn("Problem while submitting form for Allure Plugin ({})", e.getMessage(), e);
            return false;
        }
        save();
        return true;
    }

}
