/*
 * Base servlet that takes four host services through its constructor and keeps them as protected
 * fields for subclasses to use. It also offers one redirect helper. The helper rebuilds the full
 * address of the current request, with any query string, and passes it to the login URI provider
 * as the address to return to.
 */
package io.qameta.allure.jira.common;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommonServlet extends HttpServlet {

    @ComponentImport
    protected final TemplateRenderer renderer;
    @ComponentImport
    protected final UserManager userManager;
    @ComponentImport
    protected final LoginUriProvider loginUriProvider;
    @ComponentImport
    protected final PluginSettingsFactory settingsFactory;

    @Inject
    public CommonServlet(TemplateRenderer renderer, UserManager userManager,
                         LoginUriProvider loginUriProvider, PluginSettingsFactory settingsFactory) {
        this.loginUriProvider = loginUriProvider;
        this.settingsFactory = settingsFactory;
        this.userManager = userManager;
        this.renderer = renderer;
    }

    protected void redirectToLogin(final HttpServletRequest request,
                                   final HttpServletResponse response) throws IOException {
        // The login address is built from the current request's address and sent as a redirect;
        // toASCIIString percent-encodes any non-ASCII characters so the header value stays ASCII.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(final HttpServletRequest request) {
        return Objects.nonNull(request.getQueryString())
                ? URI.create(String.format("%s?%s", request.getRequestURL(), request.getQueryString()))
                : URI.create(request.getRequestURL().toString());
    }
}
