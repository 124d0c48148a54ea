/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.configuration;

public interface AdministrationConfigurationAccessor {

    AdministrationConfiguration getAdministrationConfiguration();
}
