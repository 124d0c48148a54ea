/*
 * Serves the plugin's settings page and lets only administrators see it. doGet looks up the user
 * behind the request. When that user is an admin, it renders the settings template with a context
 * of four maps. These are the stored configs (id to endpoint), Jira groups, projects and issue
 * types. Anyone else is sent to the login page with a return URI that points back to the same
 * request. The context is rebuilt on every request, so the page reflects the current Jira state
 * and stored settings.
 */
package io.qameta.allure.jira.settings;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SettingsServlet extends HttpServlet {

    protected final TemplateRenderer renderer;
    protected final UserManager userManager;
    protected final LoginUriProvider loginUriProvider;
    protected final PluginSettingsFactory settingsFactory;

    public SettingsServlet(TemplateRenderer renderer,
                           UserManager userManager,
                           LoginUriProvider loginUriProvider,
                           PluginSettingsFactory settingsFactory) {
        this.loginUriProvider = loginUriProvider;
        this.settingsFactory = settingsFactory;
        this.userManager = userManager;
        this.renderer = renderer;
    }

    public void doGet(final HttpServletRequest request,
                      final HttpServletResponse response) throws IOException {
        // A request with no logged-in user yields a null profile, so the nonNull check must come
        // before isAdmin to avoid calling getUserKey on null.
        final UserProfile profile = userManager.getRemoteUser(request);
        if (Objects.nonNull(profile) && userManager.isAdmin(profile.getUserKey())) {
            // The charset has to be set before getWriter is called so that the writer encodes the
            // page as UTF-8.
            response.setContentType("text/html;charset=utf-8");
            renderer.render("templates/pages/settings.vm", getContext(), response.getWriter());
        } else {
            redirectToLogin(request, response);
        }
    }

    private void redirectToLogin(final HttpServletRequest request,
                                 final HttpServletResponse response) throws IOException {
        // The login provider receives the full current URI so that, after login, the user can be
        // returned to this page.
        response.sendRedirect(
                loginUriProvider.getLoginUri(getUri(request)).toASCIIString()
        );
    }

    private URI getUri(final HttpServletRequest request) {
        return Objects.nonNull(request.getQueryString())
                ? URI.create(String.format("%s?%s", request.getRequestURL(), request.getQueryString()))
                : URI.create(request.getRequestURL().toString());
    }

    private Map<String, Object> getContext() {
        // These keys are the names the template reads, so renaming one here requires the same
        // change in the template.
        final Map<String, Object> context = new HashMap<>();
        context.put("configs", getConfigs());
        context.put("groups", getGroups());
        context.put("projects", getProjects());
        context.put("issueTypes", getIssueTypes());
        return context;
    }

    private Map<String, String> getConfigs() {
        // Stored configs are reduced to id-to-endpoint pairs; two configs with the same id make
        // toMap throw IllegalStateException and the page fails to render.
        return new Settings(settingsFactory.createGlobalSettings())
                .getConfigs()
                .stream()
                .collect(Collectors.toMap(SettingsConfig::getId, SettingsConfig::getEndpoint));
    }

    private Map<String, String> getProjects() {
        return ComponentAccessor.getProjectManager().getProjects().stream()
                .collect(Collectors.toMap(Project::getKey, Project::getName));
    }

    private Map<String, String> getGroups() {
        // Group names serve as both key and value, so the template gets a name-to-name map.
        return ComponentAccessor.getGroupManager().getAllGroups().stream()
                .collect(Collectors.toMap(Group::getName, Group::getName));
    }

    private Map<String, String> getIssueTypes() {
        final List<FieldConfigScheme> schemas = ComponentAccessor.getIssueTypeSchemeManager().getAllSchemes();
        // Issue types from every scheme are gathered in a HashSet so that a type shared by several
        // schemes is added once before mapping id to name.
        final Set<IssueType> types = new HashSet<>();
        schemas.stream()
                .map(s -> ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForScheme(s))
                .forEach(types::addAll);
        return types.stream().collect(Collectors.toMap(IssueConstant::getId, IssueConstant::getName));
    }

}
