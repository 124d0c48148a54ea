/*
 * Drives the settings REST service, the legacy migration, the issue panels, the display conditions
 * and the settings servlet against one shared PluginSettings instance. The factory always returns
 * that same instance, so every Settings object built during a test sees what earlier calls wrote.
 * JUnit creates a new test-class instance for each test method, so the store starts empty in every
 * test. The admin flag and Jira component state are changed within tests to exercise permission
 * and visibility branches.
 */
package io.qameta.allure.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.qameta.allure.jira.condition.PluginCondition;
import io.qameta.allure.jira.condition.ShowIframeCondition;
import io.qameta.allure.jira.condition.ShowOldIframeCondition;
import io.qameta.allure.jira.external.ExternalPanel;
import io.qameta.allure.jira.operation.ValidationError;
import io.qameta.allure.jira.settings.Settings;
import io.qameta.allure.jira.settings.SettingsService;
import io.qameta.allure.jira.settings.SettingsServlet;
import io.qameta.allure.jira.settings.dto.SettingsConfigDTO;
import io.qameta.allure.jira.testcase.TestCasePanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JiraPluginTest {

    /**
     * The single store behind every Settings object in the test; the factory lambda hands out this
     * same instance each time.
     */
    private final PluginSettings store = new PluginSettings();

    private final PluginSettingsFactory factory = () -> store;

    /**
     * Read on each isAdmin call, so setting it to false partway through a test changes the outcome
     * of later service and servlet calls.
     */
    private boolean admin = true;

    private final UserManager users = new UserManager() {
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
            return admin;
        }
    };

    /**
     * Loads the bundled properties file again on every lookup and returns the text for the key, so
     * the validation messages asserted below come from that resource. A read failure is rethrown
     * as IllegalStateException.
     */
    private final I18nResolver i18n = key -> {
        try (InputStream in = getClass().getResourceAsStream("/i18n/allure.properties")) {
            final Properties texts = new Properties();
            texts.load(in);
            return texts.getProperty(key);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    };

    private final SettingsService service = new SettingsService(factory, users, i18n);

    /**
     * Builds a DTO with integration id "7", the test-cases panel on and the launches panel off.
     * Project access is on only when project keys are passed, so a call without projects makes a
     * config that applies to all projects.
     */
    private static SettingsConfigDTO dto(final String endpoint, final String version, final String... projects) {
        final SettingsConfigDTO dto = new SettingsConfigDTO();
        dto.setEndpoint(endpoint);
        dto.setVersion(version);
        dto.setIntegrationId("7");
        dto.setTestCasesPanel("on");
        dto.setLaunchesPanel("off");
        dto.setProjectAccess(projects.length > 0 ? "on" : "off");
        dto.setProjects(List.of(projects));
        return dto;
    }

    private String add(final SettingsConfigDTO dto) {
        // Passes null for the second argument and casts the response entity to the DTO to return
        // the id the service assigned.
        return ((SettingsConfigDTO) service.addSettingsConfig(dto, null).getEntity()).getId();
    }

    private String error(final Response response) {
        // Formats a rejection as "field: message", matching the form the assertions compare
        // against.
        final ValidationError error = (ValidationError) response.getEntity();
        return error.getField() + ": " + error.getMessage();
    }

    @Test
    void theRestResourceListsGetsAddsUpdatesAndDeletesConfigs() {
        // The trailing slash in the submitted endpoint is expected to be stripped on storage, as
        // SettingsMapper does.
        final String id = add(dto("http://allure.one/", "5.17.x", "ONE"));
        final SettingsConfigDTO stored = (SettingsConfigDTO) service.getSettingsConfig(id).getEntity();
        assertEquals("http://allure.one", stored.getEndpoint());
        assertEquals("on", stored.getTestCasesPanel());
        assertEquals(List.of("ONE"), stored.getProjects());

        // Updating under the same id must keep a single config in the list rather than add a
        // second one.
        final SettingsConfigDTO changed = dto("http://allure.two", "3.x.x", "ONE", "TWO");
        assertEquals(id, ((SettingsConfigDTO) service.updateSettingsConfig(id, changed, null).getEntity()).getId());
        assertEquals(1, ((List<?>) service.getSettingsConfigs().getEntity()).size());
        assertEquals("http://allure.two", ((SettingsConfigDTO) service.getSettingsConfig(id).getEntity()).getEndpoint());

        service.deleteSettingsConfig(id, null);
        // Once a config is deleted, looking it up again must answer 404.
        assertEquals(404, service.getSettingsConfig(id).getStatus());
    }

    @Test
    void addAndUpdateRejectInvalidConfigs() {
        // A blank endpoint and a null endpoint are both expected to fail with the same message.
        assertEquals("endpoint: Cannot be empty", error(service.addSettingsConfig(dto(" ", "5.17.x"), null)));
        assertEquals("endpoint: Cannot be empty", error(service.addSettingsConfig(dto(null, "5.17.x"), null)));
        final SettingsConfigDTO noIntegration = dto("http://allure", "5.17.x");
        noIntegration.setIntegrationId("");
        assertEquals("integrationId: Cannot be empty", error(service.addSettingsConfig(noIntegration, null)));

        add(dto("http://all", "5.17.x"));
        final String one = add(dto("http://one", "5.17.x", "ONE"));
        assertEquals("endpoint: A config for this endpoint already exists",
                error(service.addSettingsConfig(dto("http://one/", "5.17.x", "TWO"), null)));
        assertEquals("projects: The config of http://all already applies to all projects",
                error(service.addSettingsConfig(dto("http://other", "5.17.x"), null)));
        assertEquals("projects: A project is already taken by the config of http://one",
                error(service.addSettingsConfig(dto("http://other", "5.17.x", "ONE"), null)));
        // Updating a config may keep its own endpoint and project ONE without tripping the
        // duplicate and project-taken checks that apply to new configs.
        assertEquals("http://one", ((SettingsConfigDTO) service
                .updateSettingsConfig(one, dto("http://one", "5.17.x", "ONE", "TWO"), null).getEntity()).getEndpoint());

        // Once admin rights are withdrawn, add, update and delete are each expected to answer 403.
        admin = false;
        assertEquals(403, service.addSettingsConfig(dto("http://new", "5.17.x", "NEW"), null).getStatus());
        assertEquals(403, service.updateSettingsConfig(one, dto("http://one", "5.17.x"), null).getStatus());
        assertEquals(403, service.deleteSettingsConfig(one, null).getStatus());
    }

    @Test
    void theOlderSingleSettingsBecomeAConfig() {
        // Writes the older flat keys directly, with no version key, so migration takes the default
        // "3.x.x" path and reads issueTrackerId as the integration id.
        store.put("allure.endpoint", "http://old");
        store.put("allure.issueTrackerId", "3");
        store.put("allure.projectAccess", "on");
        store.put("allure.projectKeys", List.of("OLD"));
        // The legacy getters read the flat keys before anything has migrated them.
        final Settings settings = new Settings(factory);
        assertEquals("http://old", settings.getEndpoint());
        assertTrue(settings.isProjectAccess());
        assertEquals(List.of("OLD"), settings.getProjectKeys());

        // Listing configs through the service triggers the migration; the old endpoint key must be
        // gone afterwards.
        final SettingsConfigDTO migrated = (SettingsConfigDTO) ((List<?>) service.getSettingsConfigs().getEntity()).get(0);
        assertEquals("3.x.x", migrated.getVersion());
        assertEquals("3", migrated.getIntegrationId());
        assertEquals(List.of("OLD"), migrated.getProjects());
        assertEquals(null, store.get("allure.endpoint"));
        // A fresh Settings still sees exactly one config, which shows that the migration does not
        // run a second time.
        assertEquals(1, new Settings(factory).getConfigs().size());
    }

    @Test
    void thePanelsQueryTheConfigOfTheIssuesProject() {
        // Both configs are project-restricted, so a project listed by neither (X) has no config at
        // all and its panel context is empty.
        add(dto("http://old", "3.x.x", "OLD"));
        add(dto("http://new", "5.17.x", "NEW"));
        final Map<String, Object> old = new TestCasePanel(factory).getContextMap(null,
                new JiraHelper(Map.of("issue", "OLD-1"), new Project("OLD", "Old")));
        assertEquals("http://old", old.get("endpoint"));
        // A "3.x.x" config is expected to send its id as issueTrackerId, while the 5.17.x config
        // below sends integrationId.
        assertTrue(old.get("queryParams").toString().startsWith("issueTrackerId=7&issueKey=OLD-1&timestamp="));
        final Map<String, Object> current = new ExternalPanel(factory).getContextMap(null,
                new JiraHelper(Map.of("issue", "NEW-1"), new Project("NEW", "New")));
        assertTrue(current.get("queryParams").toString().startsWith("integrationId=7&issueKey=NEW-1&"));
        assertTrue(new TestCasePanel(factory).getContextMap(null,
                new JiraHelper(Map.of("issue", "X-1"), new Project("X", "X"))).isEmpty());
    }

    @Test
    void theConditionsFollowTheProjectsConfig() {
        // The OLD config is limited to issue type id "10" and the group "testers", so the old
        // iframe shows only when both match.
        final SettingsConfigDTO restricted = dto("http://old", "3.x.x", "OLD");
        restricted.setIssueTypesAccess("on");
        restricted.setIssueTypes(List.of("10"));
        restricted.setGroupAccess("on");
        restricted.setGroups(List.of("testers"));
        add(restricted);
        add(dto("http://new", "5.17.x", "NEW"));
        final ApplicationUser user = new ApplicationUser("ann");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);

        final Map<String, Object> bug = Map.of("project", new Project("OLD", "Old"), "issue", new Issue(new IssueType("10", "Bug")));
        final Map<String, Object> task = Map.of("project", new Project("OLD", "Old"), "issue", new Issue(new IssueType("11", "Task")));
        final Map<String, Object> current = Map.of("project", new Project("NEW", "New"));
        final Condition old = new ShowOldIframeCondition(factory);
        // Before ann joins "testers", the group restriction hides the iframe even for a matching
        // issue type.
        assertFalse(old.shouldDisplay(bug));
        ComponentAccessor.getGroupManager().addUserToGroup(user, new com.atlassian.crowd.embedded.api.Group("testers"));
        assertTrue(old.shouldDisplay(bug));
        assertFalse(old.shouldDisplay(task));
        // Project NEW maps to the 5.17.x config, so the old iframe is hidden there while
        // ShowIframeCondition shows.
        assertFalse(old.shouldDisplay(current));
        assertTrue(new ShowIframeCondition(factory).shouldDisplay(current));
        // NONE is listed by neither restricted config and there is no unrestricted one, so nothing
        // is shown.
        assertFalse(new ShowIframeCondition(factory).shouldDisplay(Map.of("project", new Project("NONE", "None"))));

        final Condition testCases = new PluginCondition(factory);
        // The condition compares the named config field with the given value; dto() sets
        // testCasesPanel to "on" and launchesPanel to "off".
        testCases.init(Map.of("parameter", "testCasesPanel", "value", "on"));
        assertTrue(testCases.shouldDisplay(bug));
        final Condition launches = new PluginCondition(factory);
        launches.init(Map.of("parameter", "launchesPanel", "value", "on"));
        assertFalse(launches.shouldDisplay(bug));

        // A context without a project, or a project context without an issue, must throw rather
        // than default to hidden, as must init without a "parameter".
        assertThrows(PluginParseException.class, () -> old.shouldDisplay(Map.of()));
        assertThrows(PluginParseException.class, () -> old.shouldDisplay(Map.of("project", new Project("OLD", "Old"))));
        assertThrows(PluginParseException.class, () -> new PluginCondition(factory).init(Map.of("value", "on")));
    }

    @Test
    void theSettingsPageIsRenderedForAdminsOnly() throws Exception {
        add(dto("http://allure", "5.17.x", "ONE"));
        // Registers project ONE so that the page context maps its key to the name "First".
        ComponentAccessor.getProjectManager().getProjects().add(new Project("ONE", "First"));
        final Map<String, Object> rendered = new HashMap<>();
        final StringWriter page = new StringWriter();
        final Map<String, Object> answer = new HashMap<>();
        // Only getRequestURL returns a value; every other request method answers null.
        final HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> {
            switch (method) {
                case "getRequestURL": return new StringBuffer("http://jira/plugins/servlet/allure/settings");
                default: return null;
            }
        });
        final HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> {
            switch (method) {
                case "getWriter": return new PrintWriter(page);
                case "sendRedirect": answer.put("redirect", args[0]); return null;
                default: return null;
            }
        });
        // The renderer records the context and writes the template name as the page body, so the
        // assertions can check which template was used and with what data.
        final SettingsServlet servlet = new SettingsServlet((template, context, writer) -> {
            rendered.putAll(context);
            writer.write(template);
        }, users, uri -> URI.create("http://jira/login?return=" + uri), factory);

        servlet.doGet(request, response);
        assertEquals("templates/pages/settings.vm", page.toString());
        // The page context is expected to map config ids to endpoints, so only the values are
        // compared.
        assertEquals(List.of("http://allure"), List.copyOf(((Map<?, ?>) rendered.get("configs")).values()));
        assertEquals(Map.of("ONE", "First"), rendered.get("projects"));

        // A non-admin is expected to be redirected to the login URI, with the original request URL
        // as the return parameter.
        admin = false;
        servlet.doGet(request, response);
        assertEquals("http://jira/login?return=http://jira/plugins/servlet/allure/settings", answer.get("redirect"));
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Builds a java.lang.reflect.Proxy for the interface that sends each call to the Answer by
     * method name only, so overloads with the same name get the same reply.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (self, method, args) -> answer.answer(method.getName(), args));
    }
}
