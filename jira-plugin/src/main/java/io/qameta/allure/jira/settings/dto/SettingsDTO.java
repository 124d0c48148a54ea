/*
 * Holds plugin settings as a mutable bean that Jackson serializes field by field, with
 * Lombok-generated accessors whose setters return the instance for chaining.
 */
package io.qameta.allure.jira.settings.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@Data
@Accessors(chain = true)
public class SettingsDTO implements Serializable {

    @JsonProperty
    private String endpoint;

    @JsonProperty
    private String version;

    @JsonProperty
    private String integrationId;

    @JsonProperty
    private String testCasesPanel;

    @JsonProperty
    private String launchesPanel;

    /**
     * Has no initializer, so a JSON payload without this key leaves it null rather than empty.
     */
    @JsonProperty
    private List<String> groups;

    @JsonProperty
    private String groupAccess;

    @JsonProperty
    private List<String> projects;

    @JsonProperty
    private String projectAccess;
}
