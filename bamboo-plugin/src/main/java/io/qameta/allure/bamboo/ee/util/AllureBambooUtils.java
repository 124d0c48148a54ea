/*
 * Static helpers for the build side: they build Bamboo and Allure links, rebuild a JobRun from ids
 * stored in the result's custom build data, and resolve the results directory against the build's
 * working directory. Variable lookups try each alias of a name in order and return the first
 * present value, falling back to the name itself when no alias list exists.
 */
package io.qameta.allure.bamboo.ee.util;

import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildContextHelper;
import com.atlassian.bamboo.v2.build.CommonContext;

import io.qameta.allure.bamboo.ee.AllureConstants;
import io.qameta.allure.bamboo.ee.config.AllureUploadConfig;
import com.ixriza.ci.JobRun;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class AllureBambooUtils {

    private AllureBambooUtils() {
        throw new IllegalStateException("do not instance");
    }

    @NotNull
    public static String getBaseUrl(final AdministrationConfigurationAccessor accessor) {
        final AdministrationConfiguration adminConfig = accessor.getAdministrationConfiguration();
        // A blank or null base URL becomes an empty string, so getKeyUrl then gives a relative
        // link such as "/browse/PROJ-PLAN-1".
        return StringUtils.isNotBlank(adminConfig.getBaseUrl()) ? adminConfig.getBaseUrl() : "";
    }

    public static String getKeyUrl(final String baseUrl, final String key) {
        return String.format("%s/browse/%s", baseUrl, key);
    }

    @NotNull
    public static String getJobRunUrl(@NotNull final String endpoint, @NotNull final JobRun jobRun) {
        if (Objects.nonNull(jobRun.getJobRunId())) {
            return String.format("%sjobrun/%s", endpoint, jobRun.getJobRunId());
        }
        return String.format("%slaunch/%s", endpoint, jobRun.getLaunchId());
    }

    public static JobRun getJobRun(final BuildContext context) {
        final Map<String, String> env = context.getCurrentResult().getCustomBuildData();
        final JobRun jobRun = new JobRun();
        // Each id is set only if its value is all digits; absent or non-numeric ones stay unset on
        // the new JobRun.
        getLongVariable(AllureConstants.ALLURE_PROJECT_ID, env).ifPresent(jobRun::setProjectId);
        getLongVariable(AllureConstants.ALLURE_JOB_RUN_ID, env).ifPresent(jobRun::setJobRunId);
        getLongVariable(AllureConstants.ALLURE_LAUNCH_ID, env).ifPresent(jobRun::setLaunchId);
        return jobRun;
    }

    public static List<Path> getResultsPaths(@NotNull final AllureUploadConfig config,
                                             @NotNull final CommonContext buildContext) {
        final List<Path> paths = new ArrayList<>();
        // Joins the absolute working directory with the configured path, so "/work" and
        // "allure-results" give "/work/allure-results".
        paths.add(Paths.get(getWorkingDirectory(buildContext), config.getResultsPath()));
        return paths;
    }

    public static String getWorkingDirectory(@NotNull final CommonContext buildContext) {
        return BuildContextHelper.getBuildWorkingDirectory(buildContext).getAbsolutePath();
    }

    public static Optional<String> getStringVariable(final String name, final Map<String, String> env) {
        // Keys present with a null value are skipped, so a later alias can still supply the value.
        return getAliases(name).filter(env::containsKey).map(env::get).filter(Objects::nonNull).findFirst();
    }

    public static Optional<Long> getLongVariable(final String name, final Map<String, String> env) {
        return getStringVariable(name, env)
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong);
    }

    private static Stream<String> getAliases(final String name) {
        return Arrays.stream(Optional.ofNullable(AllureConstants.ALIASES.get(name)).orElseGet(() -> new String[] {name}));
    }
}
