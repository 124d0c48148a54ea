/*
 * Exposes a job's results-directory setting from its custom configuration; getResultsPath returns
 * the stored path, or null when the key is absent.
 */
package io.qameta.allure.bamboo.ee.config;

import com.atlassian.bamboo.build.BuildDefinition;

import java.io.Serializable;

public class AllureUploadConfig extends BaseConfig implements Serializable {

    protected static final String ALLURE_RESULTS_DIRECTORY = "custom.allure.results.directory";

    public AllureUploadConfig(final BuildDefinition build) {
        super(build);
    }

    public String getResultsPath() {
        return getStringProperty(ALLURE_RESULTS_DIRECTORY).orElse(null);
    }

}
