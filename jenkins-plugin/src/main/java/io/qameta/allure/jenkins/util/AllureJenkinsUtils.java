package io.qameta.allure.jenkins.util;

import com.ixriza.ci.JobRun;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.model.ItemGroup;
import hudson.model.Job;
import hudson.model.Run;

import io.qameta.allure.jenkins.AllurePlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;

/**
 * Utilities for Jenkins API.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class AllureJenkinsUtils {

    private static final String SLASH = "/";

    private static final String DELIMITER = ",";

    private static final String MULTI_BRANCH_SEPARATOR = "%s > %s";

    private AllureJenkinsUtils() {
        throw new IllegalStateException("do not instance");
    }

    public static FilePath getAllureMetaPath(final FilePath workspace) throws IOException, InterruptedException {
        // Called on every lookup; mkdirs leaves an existing directory as it is.
        final FilePath allureMetaPath = workspace.child(AllurePlugin.META_PATH);
        allureMetaPath.mkdirs();
        return allureMetaPath;
    }

    public static FilePath getAllureSessionPath(final FilePath workspace, final Long sessionId)
            throws IOException, InterruptedException {
        // For example, session 42 maps to ".allure-ee/session-42". A null id gives "session-null".
        final String sessionName = getSessionFileName(sessionId);
        final FilePath sessionPath = getAllureMetaPath(workspace).child(sessionName);
        sessionPath.mkdirs();
        return sessionPath;
    }

    public static FilePath getFinishedFilePath(final FilePath workspace, final Long sessionId)
            throws IOException, InterruptedException {
        // Only the session directory is created here; the "finished" file itself is not.
        return getAllureSessionPath(workspace, sessionId).child(AllurePlugin.FINISHED_FILE_NAME);
    }

    public static String getSessionFileName(final Long sessionId) {
        return String.format("session-%s", sessionId);
    }

    public static Optional<String> getStringVariable(final String name, final EnvVars env) {
        // Aliases are tried in order, and the first non-blank value wins after references to other
        // variables are expanded.
        return AllurePlugin.Environment.getAliases(name)
                .map(env::get)
                .filter(StringUtils::isNotBlank)
                .map(env::expand)
                .findFirst();
    }

    /**
     * Returns long value of the first-non empty environment variable among specified variable and its aliases.
     *
     * @param name the variable name to check.
     * @param env  the map with environment.
     * @return Optional with value or empty optional.
     */
    public static Optional<Long> getLongVariable(final String name, final EnvVars env) {
        return AllurePlugin.Environment.getAliases(name)
                .map(env::get)
                .filter(StringUtils::isNotBlank)
                .map(env::expand)
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong)
                .findFirst();
    }

    public static Optional<String> expandValue(final String value, final EnvVars env) {
        return Optional.ofNullable(value).map(env::expand);
    }

    public static List<String> expandValues(final String value, final EnvVars env) {
        // For example, " a, ,b " gives [a, b]. A null or blank value gives an empty list.
        final List<String> splitted = Optional.ofNullable(value)
                .filter(StringUtils::isNotBlank)
                .map(line -> line.split(DELIMITER))
                .map(Arrays::asList)
                .orElseGet(ArrayList::new);
        return splitted.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(env::expand)
                .collect(Collectors.toList());
    }

    public static Map<String, String> getEnvironment(final EnvVars env) {
        // Only entries whose key and value are both non-blank and shorter than 256 characters are
        // kept.
        return env.entrySet()
                .stream()
                .filter(entry -> isNotEmptyAndLess256Symbols(entry.getKey()))
                .filter(entry -> isNotEmptyAndLess256Symbols(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns the build name for the giving one. The name depend on what project is run with multibranch pipelines.
     *
     * @param build the given build.
     * @return build name.
     */
    public static String getBuildName(final Run<?, ?> build) {
        if (isMultiBranchProject(build)) {
            // For example, branch "main" of multibranch project "App" gives "App > main".
            return String.format(MULTI_BRANCH_SEPARATOR,
                    build.getParent().getParent().getDisplayName(),
                    build.getParent().getName());
        }
        return build.getParent().getName();
    }

    /**
     * Returns the display build name for the giving one. The name depend on what project is run with multibranch
     * pipelines.
     *
     * @param build the given build.
     * @return build name.
     */
    public static String getBuildDisplayName(final Run<?, ?> build) {
        if (isMultiBranchProject(build)) {
            // Same as getBuildName, but uses the branch job's display name instead of its name.
            return String.format(MULTI_BRANCH_SEPARATOR,
                    build.getParent().getParent().getDisplayName(),
                    build.getParent().getDisplayName());
        }
        return build.getParent().getDisplayName();
    }

    public static boolean isMultiBranchProject(final Run<?, ?> build) {
        if (build instanceof WorkflowRun) {
            @SuppressWarnings("unchecked") final Job<?, ?> job = build.getParent();
            final ItemGroup<?> parent = job.getParent();
            // Only pipeline runs whose job sits directly inside a multibranch project count. All
            // other run types return false.
            return parent instanceof WorkflowMultiBranchProject;
        } else {
            return false;
        }
    }

    /**
     * Returns link to Jenkins, root url with removed last slash.
     *
     * @return string link.
     */
    public static String getJenkinsBaseUrl() {
        // Returns "" when Jenkins is not running or no root URL is configured.
        return Optional.ofNullable(Jenkins.getInstance())
                .map(Jenkins::getRootUrl)
                .map(AllureJenkinsUtils::removeLastSlash)
                .orElse("");
    }

    /**
     * Generates full url for the given relative url.
     *
     * @param relative relative url.
     * @return full url.
     */
    public static String getJenkinsRelativeUrl(final String relative) {
        // The base has no trailing slash, so one separator is added. A leading slash in relative
        // gives "//", and with no root URL the result starts with "/".
        return String.format("%s/%s", getJenkinsBaseUrl(), relative);
    }

    /**
     * Returns url to server based on job run launch or job run data.
     *
     * @param endpoint base server endpoint.
     * @param jobRun   job run entity.
     * @return url.
     */
    public static String getJobRunUrl(final String endpoint, final JobRun jobRun) {
        // A job run id takes precedence; the launch link is used only when that id is null.
        if (Objects.nonNull(jobRun.getJobRunId())) {
            return String.format("%s/jobrun/%s", removeLastSlash(endpoint), jobRun.getJobRunId());
        } else {
            return String.format("%s/launch/%s", removeLastSlash(endpoint), jobRun.getLaunchId());
        }
    }

    /**
     * List all files in directories.
     *
     * @param directories the directories to find.
     * @return list of found files.
     */
    public static List<Path> listFiles(final List<Path> directories) {
        return directories.stream()
                .flatMap(AllureJenkinsUtils::listFiles)
                .collect(Collectors.toList());
    }

    private static Stream<Path> listFiles(final Path path) {
        try {
            // The walk is recursive. Only errors raised when the walk starts, such as a missing
            // directory, are swallowed. Errors during iteration surface later as
            // UncheckedIOException.
            return Files.walk(path)
                    .filter(Files::isRegularFile);
        } catch (Exception e) {
            return Stream.empty();
        }
    }

    private static boolean isNotEmptyAndLess256Symbols(final String value) {
        return StringUtils.isNotBlank(value) && value.length() < 256;
    }

    private static String removeLastSlash(final String baseUrl) {
        // Removes a single trailing slash, so "a//" becomes "a/".
        return baseUrl.endsWith(SLASH) ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }


}
