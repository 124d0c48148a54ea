/*
 * Declares one contract: implementers report a name through getName.
 */
package io.qameta.allure.jira;

public interface AllurePluginComponent {
    String getName();
}
