/*
 * Plugin entry point holding shared file names, environment variable names and static lookups.
 * Server configs are found by id, or the first configured server is used when the id is null; each
 * result passes through lookupToken. requireServerConfig throws AllurePluginException when nothing
 * matches. Environment holds the variable names and maps some of them to alias lists, which
 * getAliases returns with the main name first.
 */
package io.qameta.allure.jenkins;

import hudson.Plugin;
import hudson.PluginWrapper;

import io.qameta.allure.jenkins.config.AllurePluginConfig;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.ObjectUtils;

public class AllurePlugin extends Plugin {

    public static final String META_PATH = ".allure-ee";
    public static final String FINISHED_FILE_NAME = "finished";
    public static final String LOG_FILE_NAME = "session.log";
    public static final String STATUS_FILE_NAME = "status.json";
    public static final String TESTPLAN_FILE_NAME = "testplan.json";

    /**
     * Returns plugin configuration.
     *
     * @return plugin configuration (never {@code null}).
     */
    @Nonnull
    public static AllurePluginConfig getPluginConfig() {
        // Falls back to EMPTY_CONFIG when no config is registered, so callers never get null.
        return ObjectUtils.defaultIfNull(
                AllurePluginConfig.all().get(AllurePluginConfig.class),
                AllurePluginConfig.EMPTY_CONFIG
        );
    }

    public static Optional<AllureServerConfig> getServerConfig(@Nonnull final String id) {
        return getPluginConfig().getServerConfigs().stream()
                .filter(config -> config.getId().equals(id))
                .findFirst()
                .map(AllureServerConfig::lookupToken);
    }

    public static AllureServerConfig requireServerConfig(@Nullable final String id) {
        if (Objects.isNull(id)) {
            // A null id picks the first configured server; the error is thrown only if there is
            // none.
            return getPluginConfig().getServerConfigs().stream().findFirst()
                    .map(AllureServerConfig::lookupToken)
                    .orElseThrow(() -> new AllurePluginException("No information about allure server installation"));
        } else {
            return getServerConfig(id).orElseThrow(() -> new AllurePluginException("Can't find allure server by id " + id));
        }
    }

    @Nonnull
    public static String getPluginVersion() {
        // Gives "unknown" when Jenkins is not running or the plugin wrapper cannot be found.
        return Optional.ofNullable(Jenkins.getInstanceOrNull())
                .map(Jenkins::getPluginManager)
                .map(manager -> manager.getPlugin(AllurePlugin.class))
                .map(PluginWrapper::getVersion)
                .orElse("unknown");
    }

    @Nonnull
    public static String getIconFilename() {
        final PluginWrapper wrapper = Jenkins.getInstance().getPluginManager().getPlugin(AllurePlugin.class);
        // For a plugin short name "x" this gives "/plugin/x/images/logo.png", and an empty string
        // when the wrapper is missing.
        return wrapper == null ? "" : String.format("/plugin/%s/images/logo.png", wrapper.getShortName());
    }

    public static final class Environment {

        public static final String ALLURE_SERVER_ID = "ALLURE_SERVER_ID";
        public static final String ALLURE_PROJECT_ID = "ALLURE_PROJECT_ID";
        public static final String ALLURE_AGENT_ENDPOINT = "ALLURE_AGENT_ENDPOINT";
        public static final String ALLURE_ENDPOINT = "ALLURE_ENDPOINT";
        public static final String ALLURE_TOKEN = "ALLURE_TOKEN";

        public static final String ALLURE_LAUNCH_ID = "ALLURE_LAUNCH_ID";
        public static final String ALLURE_LAUNCH_NAME = "ALLURE_LAUNCH_NAME";
        public static final String ALLURE_LAUNCH_TAGS = "ALLURE_LAUNCH_TAGS";

        public static final String ALLURE_JOB_UID = "ALLURE_JOB_UID";
        public static final String ALLURE_JOB_RUN_ID = "ALLURE_JOB_RUN_ID";
        public static final String ALLURE_JOB_RUN_UID = "ALLURE_JOB_RUN_UID";
        public static final String ALLURE_EXECUTION_ID = "ALLURE_EXECUTION_ID";
        public static final String ALLURE_JOB_RUN_CHILD = "ALLURE_JOB_RUN_CHILD";

        public static final String ALLURE_TESTPLAN_IDS = "ALLURE_TESTPLAN_IDS";
        public static final String ALLURE_TESTPLAN_TAGS = "ALLURE_TESTPLAN_TAGS";
        public static final String ALLURE_TESTPLAN_PATH = "ALLURE_TESTPLAN_PATH";
        public static final String ALLURE_DELAYBEFOREUPLOADFINISH = "ALLURE_DELAYBEFOREUPLOADFINISH";

        /**
         * Aliases
         */
        private static final String AS_LAUNCH_ID = "AS_LAUNCH_ID";
        private static final String AS_JOB_RUN_ID = "AS_JOB_RUN_ID";
        private static final String AS_EXECUTION_ID = "AS_EXECUTION_ID";
        private static final String AS_TESTPLAN_IDS = "AS_TESTPLAN_IDS";
        private static final String AS_TESTPLAN_TAGS = "AS_TESTPLAN_TAGS";
        private static final String AS_TESTPLAN_PATH = "AS_TESTPLAN_PATH";
        /**
         * Public, unlike the other aliases, and its value is "ALLURE_DEBUG"; AllureLogger reads
         * it.
         */
        public static final String AS_DEBUG = "ALLURE_DEBUG";

        /**
         * A name with aliases yields the main name first and then its aliases, so
         * ALLURE_JOB_RUN_ID gives four names. Any other name, such as ALLURE_TOKEN, yields only
         * itself.
         */
        public static Stream<String> getAliases(final String name) {
            return Arrays.stream(
                    Optional.ofNullable(ALIASES.get(name)).orElseGet(() -> new String[]{name})
            );
        }

        /**
         * Filled once at class initialization through an anonymous HashMap subclass, and only read
         * afterwards.
         */
        private static final Map<String, String[]> ALIASES = new HashMap<String, String[]>() {{
            put(ALLURE_LAUNCH_ID, new String[]{ALLURE_LAUNCH_ID, AS_LAUNCH_ID});
            put(ALLURE_JOB_RUN_ID, new String[]{ALLURE_JOB_RUN_ID, AS_JOB_RUN_ID, ALLURE_EXECUTION_ID, AS_EXECUTION_ID});
            put(ALLURE_TESTPLAN_IDS, new String[]{ALLURE_TESTPLAN_IDS, AS_TESTPLAN_IDS});
            put(ALLURE_TESTPLAN_TAGS, new String[]{ALLURE_TESTPLAN_TAGS, AS_TESTPLAN_TAGS});
            put(ALLURE_TESTPLAN_PATH, new String[]{ALLURE_TESTPLAN_PATH, AS_TESTPLAN_PATH});
        }};

    }

}
