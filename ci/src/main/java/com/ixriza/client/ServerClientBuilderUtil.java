/*
 * Builds ServerApi through ServiceBuilder; validateSsl is passed inverted as insecure, so false
 * accepts any certificate.
 */
package com.ixriza.client;

/**
 * Builds the ServerApi with a token or with a username and password.
 */
public final class ServerClientBuilderUtil {

    private ServerClientBuilderUtil() {
        // Throws even when reached by reflection, so no instance can exist.
        throw new IllegalStateException("do not instance");
    }

    public static ServerApi createApi(final String endpoint, final String token, final boolean validateSsl) {
        return new ServiceBuilder(endpoint).insecure(!validateSsl).authToken(token).create(ServerApi.class);
    }

    public static ServerApi createApi(final String endpoint, final String username, final String password,
                                      final boolean validateSsl) {
        return new ServiceBuilder(endpoint).insecure(!validateSsl).credentials(username, password)
                .create(ServerApi.class);
    }
}
