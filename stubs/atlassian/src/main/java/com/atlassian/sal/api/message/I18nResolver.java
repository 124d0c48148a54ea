/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.message;

public interface I18nResolver {

    String getText(String key);
}
