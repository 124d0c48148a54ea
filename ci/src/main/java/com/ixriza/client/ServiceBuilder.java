/*
 * Collects connection settings through chained setters and turns them into a Retrofit service in
 * create. Each request passes the authorize interceptor and then retry, so every retried attempt
 * carries the same Authorization header. Settings are read when create runs, so setters called
 * afterwards don't change services already made.
 */
package com.ixriza.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Creates the Retrofit services of one server. Paths are resolved against the endpoint, so a
 * missing trailing slash is added.
 */
public class ServiceBuilder {

    private final String endpoint;

    /**
     * False unless insecure(true) is called.
     */
    private boolean insecure;

    /**
     * The full header value, or null for no header; authToken and credentials each overwrite it,
     * so the last one called wins.
     */
    private String authorization;

    /**
     * Starts at 0: one attempt and no retries.
     */
    private int retryCount;

    public ServiceBuilder(final String endpoint) {
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

    /**
     * With true, any certificate and host name is accepted.
     */
    public ServiceBuilder insecure(final boolean insecure) {
        this.insecure = insecure;
        return this;
    }

    public ServiceBuilder authToken(final String token) {
        // A null token clears the value, so requests go without an Authorization header.
        this.authorization = Objects.isNull(token) ? null : "Bearer " + token;
        return this;
    }

    public ServiceBuilder credentials(final String username, final String password) {
        // Basic scheme built from the username and password.
        this.authorization = Credentials.basic(username, password);
        return this;
    }

    /**
     * A request that fails to connect, or gets a 5xx answer, is sent again up to this many times.
     */
    public ServiceBuilder retryCount(final int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public <T> T create(final Class<T> service) {
        // Interceptors run in the order added: authorize first, so retry resends the request that
        // already has the header.
        final OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(this::authorize)
                .addInterceptor(this::retry);
        if (insecure) {
            // One manager serves both the socket factory and OkHttp's certificate check, and the
            // host name check is replaced to accept every name.
            final X509TrustManager trustAll = new TrustAllManager();
            try {
                final SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                client.sslSocketFactory(context.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Can't turn off SSL validation", e);
            }
        }
        final ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(client.build())
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build()
                .create(service);
    }

    private Response authorize(final Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        return Objects.isNull(authorization) ? chain.proceed(request)
                : chain.proceed(request.newBuilder().header("Authorization", authorization).build());
    }

    private Response retry(final Interceptor.Chain chain) throws IOException {
        // With retryCount 2 there are at most three attempts, numbered 0, 1 and 2. A 5xx on the
        // last attempt is returned as is, and a transport failure on the last attempt is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                final Response response = chain.proceed(chain.request());
                if (response.code() < 500 || attempt >= retryCount) {
                    return response;
                }
                // The unused 5xx answer is closed so its connection is released before the next
                // attempt.
                response.close();
            } catch (IOException e) {
                if (attempt >= retryCount) {
                    throw e;
                }
            }
        }
    }

    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            // every client is trusted
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            // every server is trusted
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
