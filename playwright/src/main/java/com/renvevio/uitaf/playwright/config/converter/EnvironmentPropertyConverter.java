package com.renvevio.uitaf.playwright.config.converter;

import com.renvevio.pom.config.converter.Converter;
import com.renvevio.uitaf.playwright.config.EnvironmentsSetup;

/**
 * Converts string value to the test environment of that name.
 */
public class EnvironmentPropertyConverter implements Converter<EnvironmentsSetup.Environment> {
  @Override
  public EnvironmentsSetup.Environment convert(String s) {
    return EnvironmentsSetup.getEnvironment(s.trim());
  }
}
