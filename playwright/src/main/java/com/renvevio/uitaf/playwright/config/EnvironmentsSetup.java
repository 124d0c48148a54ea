package com.renvevio.uitaf.playwright.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The test environments in use, one per name.
 */
public final class EnvironmentsSetup {

  private static final Map<String, Environment> ENVIRONMENTS = new ConcurrentHashMap<>();

  private EnvironmentsSetup() {
  }

  /**
   * The same name always gives the same environment.
   */
  public static Environment getEnvironment(String name) {
    return ENVIRONMENTS.computeIfAbsent(name, Environment::new);
  }

  /**
   * A named test environment.
   */
  public static final class Environment {
    private final String name;

    private Environment(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
