package com.renvevio.uitaf.playwright.support;

/**
 * Define page object model to interact with UI.
 */
public class PageObjectModel<T> {
}
