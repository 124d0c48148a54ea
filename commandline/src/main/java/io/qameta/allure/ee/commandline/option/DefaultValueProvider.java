/*
 * Supplies picocli default values from an injected variable map, usually the environment. Each
 * option is looked up by its descriptionKey, first in DEFAULT_ENV, whose ${NAME} templates are
 * expanded against the map. If that yields nothing and GITLAB_CI is present, GITLAB_ENV builds the
 * value from GitLab CI variables. Options whose key is in neither map get null.
 */
package io.qameta.allure.ee.commandline.option;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

public class DefaultValueProvider implements CommandLine.IDefaultValueProvider {

    private static final Map<String, String> DEFAULT_ENV = new HashMap<String, String>() {

        {
            put("endpoint", "${ALLURE_ENDPOINT}");
            put("token", "${ALLURE_TOKEN}");
            put("validateSsl", "${ALLURE_VALIDATE_SSL}");

            put("projectId", "${ALLURE_PROJECT_ID}");

            put("launchId", "${ALLURE_LAUNCH_ID}");
            put("launchName", "${ALLURE_LAUNCH_NAME}");

            put("executionId", "${ALLURE_EXECUTION_ID}");
            put("executionUrl", "${ALLURE_EXECUTION_URL}");
            put("executionName", "${ALLURE_EXECUTION_NAME}");

            put("jobUrl", "${ALLURE_JOB_URL}");
            put("jobName", "${ALLURE_JOB_NAME}");
            put("jobExternalId", "${ALLURE_JOB_EXTERNAL_ID}");

            put("executor", "${ALLURE_EXECUTOR}");

            put("additionalResultsDirectories", "${ALLURE_RESULTS}");
        }
    };

    private static final String GITLAB_KEY = "GITLAB_CI";

    private static final Map<String, String> GITLAB_ENV = new HashMap<String, String>() {
        {
            put("launchName", "${CI_PROJECT_NAME} #${CI_COMMIT_SHORT_SHA}");
            put("executionUrl", "${CI_PIPELINE_URL}");
            put("executionName", "${CI_PIPELINE_ID}");
            put("jobUrl", "${CI_PROJECT_URL}/pipelines");
            put("jobName", "${CI_PROJECT_NAME}");
            put("jobExternalId", "${CI_PROJECT_ID}");
            put("executor", "gitlab");
        }
    };

    private final Map<String, String> variables;

    public DefaultValueProvider(Map<String, String> variables) {
        this.variables = variables;
    }

    @Override
    public String defaultValue(CommandLine.Model.ArgSpec argSpec) throws Exception {

        // Positional parameters get an empty string instead of null.
        if (!argSpec.isOption()) {
            return "";
        }

        // A blank expansion is dropped so the GitLab fallback can apply; for example, with
        // ALLURE_LAUNCH_NAME unset, "${ALLURE_LAUNCH_NAME}" expands to "" and is dropped.
        Optional<String> defaultOption = Optional.ofNullable(DEFAULT_ENV.get(argSpec.descriptionKey()))
                .map(this::expand)
                .filter(StringUtils::isNotBlank);

        if (defaultOption.isPresent()) {
            return defaultOption.get();
        }

        // Only the presence of GITLAB_CI is tested, not its value. GitLab values are not filtered
        // for blankness, so "${CI_PROJECT_NAME} #${CI_COMMIT_SHORT_SHA}" with both variables unset
        // yields " #".
        if (variables.containsKey(GITLAB_KEY)) {
            return Optional.ofNullable(GITLAB_ENV.get(argSpec.descriptionKey())).map(this::expand).orElse(null);
        }

        return null;
    }

    /**
     * Replaces each ${NAME} with the map value for NAME in upper case, or with an empty string
     * when the map has no such key. For example, with CI_PROJECT_URL set to "a",
     * "${CI_PROJECT_URL}/pipelines" becomes "a/pipelines".
     */
    private String expand(String value) {

        String pattern = "\\$\\{(.*?)\\}";
        Pattern expr = Pattern.compile(pattern);
        Matcher matcher = expr.matcher(value);

        String text = value;

        // The matcher scans the unchanged input while text is rewritten, so every placeholder is
        // found; a repeated placeholder is replaced everywhere at its first match.
        while (matcher.find()) {

            String envValue = variables.get(matcher.group(1).toUpperCase());
            if (envValue == null) {
                envValue = "";
            } else {
                // Backslashes and dollar signs are escaped because replaceAll treats them as
                // escapes and group references in the replacement string.
                envValue = envValue.replace("\\", "\\\\").replace("$", "\\$");
            }

            // Quoting the whole placeholder makes its dollar sign and braces match literally.
            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            text = subexpr.matcher(text).replaceAll(envValue);
        }

        return text;
    }
}
