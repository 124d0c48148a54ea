/*
 * Converts configs between the stored SettingsConfig form and the DTO used by the REST layer.
 * Boolean access flags become the strings "on"/"off" and back. The group, project and issue-type
 * lists are carried across only when their flag is on.
 */
package io.qameta.allure.jira.settings;

import io.qameta.allure.jira.settings.dto.SettingsConfigDTO;

import java.util.Collections;

public class SettingsMapper {

    public SettingsConfigDTO daoToDto(final SettingsConfig config) {
        final SettingsConfigDTO dto = new SettingsConfigDTO();
        dto.setId(config.getId());
        dto.setEndpoint(config.getEndpoint());
        dto.setVersion(config.getVersion());
        dto.setIntegrationId(config.getIntegrationId());
        dto.setTestCasesPanel(config.getTestCasesPanel());
        dto.setLaunchesPanel(config.getLaunchesPanel());

        // In the DTO, each boolean flag becomes Settings.ON or Settings.OFF.
        dto.setGroupAccess(config.isGroupAccess() ? Settings.ON : Settings.OFF);
        dto.setProjectAccess(config.isProjectAccess() ? Settings.ON : Settings.OFF);
        dto.setIssueTypesAccess(config.isIssueTypesAccess() ? Settings.ON : Settings.OFF);

        // When a flag is off, its list is left unset on the DTO, so clients only see lists that
        // are in force.
        if (config.isGroupAccess()) {
            dto.setGroups(config.getGroups());
        }

        if (config.isProjectAccess()) {
            dto.setProjects(config.getProjects());
        }

        if (config.isIssueTypesAccess()) {
            dto.setIssueTypes(config.getIssuesTypes());
        }

        return dto;
    }

    /**
     * Any flag value other than exactly "on", including null, turns the flag off. When a flag is
     * off, its list is stored as empty whatever the DTO sent.
     */
    public SettingsConfig dtoToDao(final SettingsConfigDTO dto) {
        final SettingsConfig config = new SettingsConfig();
        config.setId(dto.getId());
        config.setEndpoint(stripSlash(dto.getEndpoint()));
        config.setVersion(dto.getVersion());
        config.setIntegrationId(dto.getIntegrationId());
        config.setTestCasesPanel(dto.getTestCasesPanel());
        config.setLaunchesPanel(dto.getLaunchesPanel());

        config.setGroupAccess(Settings.ON.equals(dto.getGroupAccess()));
        config.setProjectAccess(Settings.ON.equals(dto.getProjectAccess()));
        config.setIssueTypesAccess(Settings.ON.equals(dto.getIssueTypesAccess()));

        config.setGroups(config.isGroupAccess() ? dto.getGroups() : Collections.emptyList());
        config.setProjects(config.isProjectAccess() ? dto.getProjects() : Collections.emptyList());
        config.setIssuesTypes(config.isIssueTypesAccess() ? dto.getIssueTypes() : Collections.emptyList());

        return config;
    }

    private String stripSlash(final String endpoint) {
        return endpoint != null && endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }
}
