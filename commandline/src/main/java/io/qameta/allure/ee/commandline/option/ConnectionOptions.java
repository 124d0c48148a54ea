/*
 * Holds the picocli options that name the server and how to authenticate to it, and decides
 * whether enough credentials were given. Both commands call validateCredentialsExist before
 * building a client, then pass the getters straight through. The descriptionKey values on
 * endpoint, token and validateSsl link those options to the environment lookup in
 * DefaultValueProvider.
 */
package io.qameta.allure.ee.commandline.option;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

public class ConnectionOptions {

    /**
     * Messages shared with the commands, which print them before returning GENERIC_ERROR.
     */
    public static final String NO_CREDENTIALS = "Allure: There is no credentials to connect to Allure server.";
    public static final String NO_RESULTS = "Allure: There is no results directories";

    @CommandLine.Option(
            names = {"--endpoint"},
            description = "This is an endpoint for allure server.",
            descriptionKey = "endpoint",
            required = true
    )
    private String endpoint;

    /**
     * No descriptionKey, so username and password are never filled from the environment and must
     * be given as flags.
     */
    @CommandLine.Option(
            names = {"--username"},
            description = "This username will be used to connect to the allure server."
    )
    private String username;

    @CommandLine.Option(
            names = {"--password"},
            description = "This password will be used to connect to the allure server."
    )
    private String password;

    @CommandLine.Option(
            names = {"--token"},
            description = "This token will be used to connect to the allure server.",
            descriptionKey = "token"
    )
    private String token;

    @CommandLine.Option(
            names = {"--validateSsl"},
            description = "Validate SSL when context to the allure server.",
            defaultValue = "true",
            descriptionKey = "validateSsl"
    )
    private boolean validateSsl;

    /**
     * && binds tighter than ||, so this is true for a non-blank token alone, or for a non-blank
     * username together with a non-blank password. For example, username "a" with a blank password
     * and no token gives false. Blank means null, empty or whitespace only.
     */
    public boolean validateCredentialsExist() {
        return StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password) || StringUtils.isNotBlank(token);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public boolean shouldValidateSsl() {
        return validateSsl;
    }
}
