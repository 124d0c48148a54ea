/*
 * Builds dropdown models for plugin configuration forms: server ids from the plugin config, string
 * credentials matched against an API URL, and projects fetched live from a chosen server. Server
 * lookups go through AllurePlugin, and the project list goes through a client made by
 * AllureServerUtils. Each method returns a model, possibly holding only its placeholder or
 * nothing, instead of throwing when the config is missing or a request fails.
 */
package io.qameta.allure.jenkins.util;

import com.ixriza.client.ServerClient;
import com.ixriza.client.ServerClientException;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.queue.Tasks;
import hudson.util.ListBoxModel;

import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.util.Optional;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for descriptor methods.
 */
public final class AllureDescriptorUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AllureDescriptorUtils.class);

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private AllureDescriptorUtils() {
        throw new IllegalStateException("do not instance");
    }

    public static ListBoxModel listServers() {
        final ListBoxModel model = new ListBoxModel();
        // The first option has an empty value, so choosing "none" submits an empty string.
        model.add(new ListBoxModel.Option("- none - ", ""));
        AllurePlugin.getPluginConfig()
                .getServerConfigs().stream()
                .map(AllureServerConfig::getId)
                .forEach(model::add);
        return model;
    }

    public static StandardListBoxModel listCredentials(final Item context,
                                                       final String serverId,
                                                       final String apiUrl) {
        final StandardListBoxModel model = new StandardListBoxModel();
        // Added before the permission check, so even the early return offers this empty-valued
        // default.
        model.add(new ListBoxModel.Option("- server default -", ""));
        // do nothing without security context
        if (context == null || !context.hasPermission(Item.CONFIGURE)) {
            return model;
        }

        // The server config serves only as a gate: credentials are listed only when Jenkins is
        // running and serverId resolves.
        final Optional<AllureServerConfig> config = Optional.ofNullable(Jenkins.getInstance())
                .flatMap(jenkins -> AllurePlugin.getServerConfig(serverId));
        config.ifPresent(cfg -> {
            // The context must also be a Queue.Task for this cast. A blank apiUrl becomes an empty
            // URI requirement.
            model.includeMatchingAs(
                    Tasks.getAuthenticationOf((Queue.Task) context),
                    context,
                    StringCredentialsImpl.class,
                    URIRequirementBuilder.fromUri(StringUtils.defaultIfBlank(apiUrl, "")).build(),
                    CredentialsMatchers.always()
            );
        });
        return model;
    }

    public static ListBoxModel listProjects(final String serverId,
                                            final String credentialsId) {
        final ListBoxModel model = new ListBoxModel();
        final Optional<AllureServerConfig> config = AllurePlugin.getServerConfig(serverId);
        config.ifPresent(conf -> {
            // The client uses the server config with credentialsId applied, so projects are listed
            // as those credentials see them.
            final AllureServerConfig uploaderConfig = conf.copy().withCredentials(credentialsId);
            final ServerClient client = AllureServerUtils.createDefaultClient(uploaderConfig);
            try {
                // Each option shows the project name and submits its id as text, for example id 42
                // submits "42".
                client.listProjects()
                        .forEach(p -> model.add(p.getName(), Long.toString(p.getId())));
            } catch (ServerClientException e) {
                // On failure the model keeps whatever was added so far, possibly nothing, since it
                // has no placeholder.
                LOGGER.error("Unable to get project list", e);
            }
        });
        return model;
    }
}
