/*
 * Helpers for talking to the results server: normalizing an endpoint so paths can be appended, and
 * building the API client. A token, when given, takes precedence over username and password.
 */
package io.qameta.allure.ee.uploader.util;

import com.ixriza.client.ServerClient;
import com.ixriza.client.ServerClientBuilderUtil;

import java.util.Objects;

/**
 * Connection utils.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * Example: "a" becomes "a/", while "a/" is returned unchanged. A null endpoint throws
     * NullPointerException from endsWith.
     */
    public static String addSlashIfMissing(final String endpoint) {
        String slash = "/";
        return endpoint.endsWith(slash) ? endpoint : endpoint + slash;
    }

    public static ServerClient createServerClient(final String endpoint,
                                                  final String username,
                                                  final String password,
                                                  final String token,
                                                  final boolean validateSsl) {
        // Only null falls through to password auth. An empty token still chooses the token path.
        return Objects.nonNull(token)
                ? new ServerClient(ServerClientBuilderUtil.createApi(endpoint, token, validateSsl))
                : new ServerClient(ServerClientBuilderUtil.createApi(endpoint, username, password, validateSsl));
    }

}
