/*
 * Adds the results-directory setting to Bamboo job configuration. It applies only to jobs, fills
 * in a default directory when none is stored, and requires a non-blank value while the upload flag
 * is on. The flag is read under AllureServerConfig's key, so one key governs both the plan checks
 * and the job checks.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllureUploadConfigurator extends BaseBuildConfigurationAwarePlugin
        implements MiscellaneousPlanConfigurationPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(AllureUploadConfigurator.class);

    public boolean isApplicableTo(@NotNull final ImmutablePlan immutablePlan) {
        return PlanClassHelper.isJob(immutablePlan);
    }

    public boolean isApplicableTo(@NotNull final Plan plan) {
        return PlanClassHelper.isJob(plan);
    }

    @Override
    @NotNull
    public ErrorCollection validate(@NotNull final BuildConfiguration buildConfiguration) {
        final ErrorCollection collection = super.validate(buildConfiguration);

        // Uses the server-level flag key, so the results directory is required only while upload
        // is enabled.
        if (buildConfiguration.getBoolean(AllureServerConfig.ALLURE_UPLOAD_ENABLED)) {
            validateEmptyProperty(buildConfiguration, collection, AllureUploadConfig.ALLURE_RESULTS_DIRECTORY);
        }

        return collection;
    }

    private void validateEmptyProperty(@NotNull final BuildConfiguration buildConfiguration,
                                       @NotNull final ErrorCollection collection,
                                       @NotNull final String name) {
        // Whitespace-only values count as blank, so a directory of "  " is rejected just like a
        // missing one.
        if (StringUtils.isBlank(buildConfiguration.getString(name))) {
            collection.addError(name, "Cannot be empty!");
        }
    }

    @Override
    public void prepareConfigObject(@NotNull final BuildConfiguration buildConfiguration) {
        super.prepareConfigObject(buildConfiguration);

        // Defaults only a null value; an explicitly blank directory is kept here and then rejected
        // by validate while upload is on.
        if (buildConfiguration.getProperty(AllureUploadConfig.ALLURE_RESULTS_DIRECTORY) == null) {
            buildConfiguration.setProperty(AllureUploadConfig.ALLURE_RESULTS_DIRECTORY, AllureConstants.DEFAULT_ALLURE_RESULTS_DIRECTORY);
        }

    }

}
