/*
 * Defines which directories hold the result files and whether files already present in them are
 * skipped. UploadCommand joins the positional directories with the additional ones and passes
 * isIgnoreExistingFiles to startUploader.
 */
package io.qameta.allure.ee.commandline.option;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import picocli.CommandLine;

public class ResultsOptions {

    @CommandLine.Option(
            names = {"--ignoreExistingFiles"},
            description = "Ignore existing files in allure results"
    )
    private boolean ignoreExistingFiles;

    /**
     * Stays null unless the option is given; UploadCommand guards for that.
     */
    @CommandLine.Option(
            hidden = false,
            names = {"--additionalResultsDirectories"},
            description = "The additional directories with allure results"
    )
    private List<Path> additionalResultsDirectories;

    /**
     * Starts as a mutable list holding the relative allure-results directory, which is used when
     * no positional directory is given.
     */
    @CommandLine.Parameters(
            arity = "0..*",
            description = "The directories with allure results"
    )
    private List<Path> resultsDirectories = new ArrayList<>(Collections.singletonList(Paths.get("allure-results")));

    public boolean isIgnoreExistingFiles() {
        return ignoreExistingFiles;
    }

    public List<Path> getResultsDirectories() {
        return resultsDirectories;
    }

    public List<Path> getAdditionalResultsDirectories() {
        return additionalResultsDirectories;
    }
}
