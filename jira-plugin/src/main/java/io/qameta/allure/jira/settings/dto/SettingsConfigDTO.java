/*
 * Carries one stored integration config: an id, endpoint, version, integration id, two panel
 * values, and three string lists (groups, projects, issue types), each paired with its own access
 * string. Every field is marked for both the older codehaus Jackson and the newer fasterxml
 * Jackson, so either mapper reads and writes the same property names. Properties that neither
 * mapper knows are ignored rather than failing, which lets extra JSON fields pass through. The
 * class is Serializable and exposes plain getters and setters.
 */
package io.qameta.allure.jira.settings.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown properties are ignored for both Jackson families, so input with additional fields still
 * binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsConfigDTO implements Serializable {

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String id;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String endpoint;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String version;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String integrationId;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String testCasesPanel;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String launchesPanel;

    /**
     * Lists start empty, so JSON that omits them leaves an empty list instead of null.
     */
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private List<String> groups = new ArrayList<>();

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String groupAccess;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private List<String> projects = new ArrayList<>();

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String projectAccess;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private List<String> issueTypes = new ArrayList<>();

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private String issueTypesAccess;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(final String integrationId) {
        this.integrationId = integrationId;
    }

    public String getTestCasesPanel() {
        return testCasesPanel;
    }

    public void setTestCasesPanel(final String testCasesPanel) {
        this.testCasesPanel = testCasesPanel;
    }

    public String getLaunchesPanel() {
        return launchesPanel;
    }

    public void setLaunchesPanel(final String launchesPanel) {
        this.launchesPanel = launchesPanel;
    }

    public List<String> getGroups() {
        // The held list itself is returned, so a caller that changes it changes this object.
        return groups;
    }

    public void setGroups(final List<String> groups) {
        // Any list, including null, replaces the empty default, so readers cannot rely on a
        // non-null list after a setter call.
        this.groups = groups;
    }

    public String getGroupAccess() {
        return groupAccess;
    }

    public void setGroupAccess(final String groupAccess) {
        this.groupAccess = groupAccess;
    }

    public List<String> getProjects() {
        return projects;
    }

    public void setProjects(final List<String> projects) {
        this.projects = projects;
    }

    public String getProjectAccess() {
        return projectAccess;
    }

    public void setProjectAccess(final String projectAccess) {
        this.projectAccess = projectAccess;
    }

    public List<String> getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(List<String> issueTypes) {
        this.issueTypes = issueTypes;
    }

    public String getIssueTypesAccess() {
        return issueTypesAccess;
    }

    public void setIssueTypesAccess(String issueTypesAccess) {
        this.issueTypesAccess = issueTypesAccess;
    }
}
