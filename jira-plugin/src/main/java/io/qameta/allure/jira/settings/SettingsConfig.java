/*
 * Holds Jira integration settings as a serializable bean; Lombok's @Data generates getters,
 * setters, equals, hashCode and toString, and chain = true makes each setter return this so
 * settings can be built in one expression.
 */
package io.qameta.allure.jira.settings;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SettingsConfig implements Serializable {

    private String id;
    private boolean enabled;
    private String endpoint;
    private String version;
    private String integrationId;
    private String testCasesPanel;
    private String launchesPanel;

    private boolean groupAccess;
    private List<String> groups;

    private boolean projectAccess;
    private List<String> projects;

    private boolean issueTypesAccess;
    private List<String> issuesTypes;
}
