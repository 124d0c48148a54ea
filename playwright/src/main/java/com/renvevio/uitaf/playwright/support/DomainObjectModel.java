package com.renvevio.uitaf.playwright.support;

/**
 * Define domain object model to interact with UI.
 */
public class DomainObjectModel<T> extends PageObjectModel<T> {
}
