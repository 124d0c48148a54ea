/*
 * Adds the server settings to Bamboo's plan configuration, for top-level plans only.
 * prepareConfigObject fills in defaults for the upload flag and launch name when they are absent.
 * validate checks the endpoint, token and project id only while upload is enabled. Errors pile up
 * in the collection returned by the parent validate, so every failing field is reported at once
 * instead of stopping at the first.
 */
package io.qameta.allure.bamboo.ee.config;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanClassHelper;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plan.configuration.MiscellaneousPlanConfigurationPlugin;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BaseBuildConfigurationAwarePlugin;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

import io.qameta.allure.bamboo.ee.AllureConstants;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllureServerConfigurator extends BaseBuildConfigurationAwarePlugin
        implements MiscellaneousPlanConfigurationPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(AllureServerConfigurator.class);

    /**
     * Limits these settings to top-level plans; jobs get the results-directory setting from
     * AllureUploadConfigurator instead.
     */
    public boolean isApplicableTo(@NotNull final ImmutablePlan immutablePlan) {
        return PlanClassHelper.isTopLevelPlan(immutablePlan);
    }

    public boolean isApplicableTo(@NotNull final Plan plan) {
        return PlanClassHelper.isTopLevelPlan(plan);
    }

    @Override
    @NotNull
    public ErrorCollection validate(@NotNull final BuildConfiguration buildConfiguration) {
        final ErrorCollection collection = super.validate(buildConfiguration);

        // With upload off, no server field is checked, so a plan can keep blank or partial values
        // while disabled.
        if (buildConfiguration.getBoolean(AllureServerConfig.ALLURE_UPLOAD_ENABLED)) {
            validateEmptyProperty(buildConfiguration, collection, AllureServerConfig.ALLURE_SERVER_ENDPOINT);
            // Runs after the emptiness check. A blank endpoint gets only the empty error, because
            // validateServerUrl skips blank values, while a non-blank but malformed one gets only
            // the syntax error.
            validateServerUrl(buildConfiguration, collection);
            validateEmptyProperty(buildConfiguration, collection, AllureServerConfig.ALLURE_SERVER_TOKEN);
            validateEmptyProperty(buildConfiguration, collection, AllureServerConfig.ALLURE_PROJECT_ID);
        }

        return collection;
    }

    @Override
    public void prepareConfigObject(@NotNull final BuildConfiguration buildConfiguration) {
        super.prepareConfigObject(buildConfiguration);

        // Only null is replaced, so a stored false or a user-entered launch name is kept each time
        // the configuration is prepared.
        if (buildConfiguration.getProperty(AllureServerConfig.ALLURE_UPLOAD_ENABLED) == null) {
            buildConfiguration.setProperty(AllureServerConfig.ALLURE_UPLOAD_ENABLED, Boolean.FALSE);
        }

        if (buildConfiguration.getProperty(AllureServerConfig.ALLURE_LAUNCH_NAME) == null) {
            buildConfiguration.setProperty(AllureServerConfig.ALLURE_LAUNCH_NAME, AllureConstants.DEFAULT_ALLURE_LAUNCH_NAME);
        }

    }

    private void validateServerUrl(@NotNull final BuildConfiguration buildConfiguration,
                                   @NotNull final ErrorCollection collection) {
        final String url = buildConfiguration.getString(AllureServerConfig.ALLURE_SERVER_ENDPOINT);
        if (StringUtils.isNotBlank(url)) {
            try {
                new URI(url);
            } catch (URISyntaxException e) {
                collection.addError("Server URL", "Server URL is not valid with error: " + e.getMessage());
            }
        }
    }

    /**
     * Blank means null, empty or whitespace only, so "   " is rejected; the error is keyed by the
     * property name, so it attaches to that field.
     */
    private void validateEmptyProperty(@NotNull final BuildConfiguration buildConfiguration,
                                       @NotNull final ErrorCollection collection,
                                       @NotNull final String name) {
        if (StringUtils.isBlank(buildConfiguration.getString(name))) {
            collection.addError(name, "Cannot be empty!");
        }
    }

}
