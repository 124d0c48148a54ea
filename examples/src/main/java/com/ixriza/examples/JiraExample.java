/*
 * Starts an embedded Jetty server that hosts the plugin's settings servlet and its Jersey REST
 * resource, wired to in-memory SAL services. These are one settings store shared by all users, a
 * user manager that treats every user as admin, texts read from the plugin's properties file, and
 * a Velocity renderer that loads templates from the classpath. Before serving, it seeds the
 * component accessor with a logged-in admin in two groups, two projects and an issue type scheme,
 * and writes settings in their older single-key form. After the server starts, it prints the
 * panels' context maps and the conditions' answers, then blocks until the process is stopped.
 */
package com.ixriza.examples;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import io.qameta.allure.jira.condition.PluginCondition;
import io.qameta.allure.jira.condition.ShowIframeCondition;
import io.qameta.allure.jira.condition.ShowOldIframeCondition;
import io.qameta.allure.jira.external.ExternalPanel;
import io.qameta.allure.jira.launch.LaunchPanel;
import io.qameta.allure.jira.settings.SettingsService;
import io.qameta.allure.jira.settings.SettingsServlet;
import io.qameta.allure.jira.testcase.TestCasePanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does Jira's part: serves the settings page and the settings REST resource on
 * {@code http://127.0.0.1:<port>/plugins/servlet/allure/settings} with stand-in SAL services (settings
 * in memory, an admin user, the plugin's own texts, Velocity as renderer), and prints the panels'
 * context and the conditions' answers: {@code JiraExample <port>}.
 */
public final class JiraExample {

    private JiraExample() {
    }

    public static void main(final String[] args) throws Exception {
        final PluginSettings store = new PluginSettings();
        // The factory hands out the same store every time, so the servlet, the REST service, the
        // panels and the conditions all read and write one set of settings.
        final PluginSettingsFactory settings = () -> store;
        // Reports the admin user for any request and answers isAdmin with true for every key.
        final UserManager admin = new UserManager() {
            @Override
            public UserProfile getRemoteUser(final HttpServletRequest request) {
                return new UserProfile(getRemoteUserKey());
            }

            @Override
            public UserKey getRemoteUserKey() {
                return new UserKey("admin");
            }

            @Override
            public boolean isAdmin(final UserKey userKey) {
                return true;
            }
        };
        final Properties texts = new Properties();
        // getResourceAsStream returns null when the file is not on the classpath, and load then
        // fails with a NullPointerException.
        try (InputStream in = SettingsService.class.getResourceAsStream("/i18n/allure.properties")) {
            texts.load(in);
        }
        // Unknown keys resolve to null, as Properties.getProperty gives.
        final I18nResolver i18n = texts::getProperty;
        final VelocityEngine velocity = new VelocityEngine();
        // With the classpath loader, the template names passed to the renderer are looked up as
        // classpath resources.
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.init();
        final TemplateRenderer renderer = (template, context, writer) -> {
            velocity.getTemplate(template).merge(new VelocityContext(context), writer);
            // Flushed so the rendered page reaches the writer before render returns.
            writer.flush();
        };

        final ApplicationUser user = new ApplicationUser("admin");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        ComponentAccessor.getGroupManager().addUserToGroup(user, new Group("jira-administrators"));
        ComponentAccessor.getGroupManager().addUserToGroup(user, new Group("testers"));
        // The project keys stored below name OLD, the project the panels are later asked about;
        // DEMO is a project outside that list.
        ComponentAccessor.getProjectManager().getProjects().add(new Project("DEMO", "Demo"));
        ComponentAccessor.getProjectManager().getProjects().add(new Project("OLD", "Old project"));
        final IssueType bug = new IssueType("1", "Bug");
        // The Bug type is also the issue type of the issue given to the conditions in printPanels.
        ComponentAccessor.getIssueTypeSchemeManager().getAllSchemes()
                .add(new FieldConfigScheme(List.of(bug, new IssueType("2", "Task"))));

        // the older single settings, which the plugin moves into a config on first read
        store.put("allure.endpoint", "http://127.0.0.1:8480");
        store.put("allure.issueTrackerId", "4");
        store.put("allure.projectAccess", "on");
        store.put("allure.projectKeys", List.of("OLD"));

        final ServletContextHandler context = new ServletContextHandler();
        // The function builds a login redirect from the requested URI: for
        // /plugins/servlet/allure/settings it gives
        // /login.jsp?os_destination=/plugins/servlet/allure/settings.
        context.addServlet(new ServletHolder(new SettingsServlet(renderer, admin,
                uri -> URI.create("/login.jsp?os_destination=" + uri), settings)), "/plugins/servlet/allure/settings");
        final DefaultResourceConfig rest = new DefaultResourceConfig();
        rest.getSingletons().add(new SettingsService(settings, admin, i18n));
        rest.getSingletons().add(new JacksonJsonProvider());
        // Turns off the generated WADL description of the REST resources.
        rest.getFeatures().put("com.sun.jersey.config.feature.DisableWADL", true);
        context.addServlet(new ServletHolder(new ServletContainer(rest)), "/rest/allure/1.0/*");
        // Binds only the loopback interface; args[0] must be a port number, or parseInt throws.
        final Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        server.setHandler(context);
        server.start();

        // Runs after the server has started and before join, which blocks the main thread until
        // the server stops.
        printPanels(settings, bug);
        System.out.printf("Settings page: http://127.0.0.1:%s/plugins/servlet/allure/settings (Ctrl+C to stop)%n", args[0]);
        server.join();
    }

    /**
     * The page and the conditions both describe issue OLD-1 of project OLD, and the panels get a
     * null user. PluginCondition is initialised with parameter "version" and value "3.x.x" before
     * shouldDisplay is asked.
     */
    private static void printPanels(final PluginSettingsFactory settings, final IssueType bug) throws IOException {
        final Project old = new Project("OLD", "Old project");
        final JiraHelper page = new JiraHelper(Map.of("issue", "OLD-1"), old);
        System.out.println("test cases panel: " + new TestCasePanel(settings).getContextMap(null, page));
        System.out.println("launches panel: " + new LaunchPanel(settings).getContextMap(null, page));
        System.out.println("external panel: " + new ExternalPanel(settings).getContextMap(null, page));
        final Map<String, Object> issue = Map.of("project", old, "issue", new Issue(bug));
        System.out.println("ShowIframeCondition: " + new ShowIframeCondition(settings).shouldDisplay(issue));
        System.out.println("ShowOldIframeCondition: " + new ShowOldIframeCondition(settings).shouldDisplay(issue));
        final Condition testCases = new PluginCondition(settings);
        testCases.init(Map.of("parameter", "version", "value", "3.x.x"));
        System.out.println("PluginCondition version = 3.x.x: " + testCases.shouldDisplay(issue));
    }
}
