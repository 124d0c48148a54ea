/*
 * Declares the framework's global settings as static PropKey fields. Each field carries a string
 * default, and most also name a converter class that turns that string into the field's type. None
 * of the fields has an initializer, so each holds null until something assigns it. The static
 * block passes the class to PropsUtils.init. Other code reads values through
 * PropStore.getProperty, as RetryListener does with TEST_DEFAULT_RETRY.
 */
package com.renvevio.uitaf.playwright.config;

import com.renvevio.pom.config.PropClass;
import com.renvevio.pom.config.PropKey;
import com.renvevio.pom.config.Property;
import com.renvevio.pom.config.PropsUtils;
import com.renvevio.pom.config.converter.BooleanConverter;
import com.renvevio.pom.config.converter.ConverterClass;
import com.renvevio.pom.config.converter.IntegerConverter;
import com.renvevio.pom.config.converter.LongConverter;
import com.renvevio.pom.config.converter.StringConverter;
import com.renvevio.uitaf.playwright.config.converter.EnvironmentPropertyConverter;
import com.renvevio.uitaf.playwright.config.converter.FileConverter;

import java.io.File;
import java.util.List;

/**
 * Playwright UI Test automation framework global parameters list.
 */
public final class TestProps extends PropClass {

  /**
   * EnvironmentPropertyConverter turns the "default" string into an EnvironmentsSetup.Environment
   * value.
   */
  @Property(defaultValue = "default", isGlobal = true)
  @ConverterClass(EnvironmentPropertyConverter.class)
  public static PropKey<EnvironmentsSetup.Environment> TEST_ENV;

  @Property(defaultValue = "", isGlobal = true)
  @ConverterClass(StringConverter.class)
  public static PropKey<List<String>> TEST_SUITES;

  @Property(defaultValue = "chromium", isGlobal = true)
  public static PropKey<String> BROWSER_TYPE;

  @Property(defaultValue = "true", isGlobal = true)
  @ConverterClass(BooleanConverter.class)
  public static PropKey<Boolean> BROWSER_HEADLESS;

  @Property(defaultValue = "5", isGlobal = true)
  @ConverterClass(IntegerConverter.class)
  public static PropKey<Integer> TEST_THREAD_COUNT;

  @Property(defaultValue = "30000", isGlobal = true)
  @ConverterClass(LongConverter.class)
  public static PropKey<Long> TIMEOUT_PAGE;

  @Property(defaultValue = "30000", isGlobal = true)
  @ConverterClass(LongConverter.class)
  public static PropKey<Long> TIMEOUT_ELEMENT;

  @Property(defaultValue = "", isGlobal = true)
  public static PropKey<String> SCREEN_SIZE;

  @Property(defaultValue = "", isGlobal = true)
  public static PropKey<String> VIEWPORT_SIZE;

  @Property(defaultValue = "2", isGlobal = true)
  @ConverterClass(IntegerConverter.class)
  public static PropKey<Integer> TEST_DEFAULT_RETRY;

  /**
   * FileConverter wraps the string in new File(s), so these relative defaults resolve against the
   * process working directory.
   */
  @Property(defaultValue = "target/results", isGlobal = true)
  @ConverterClass(FileConverter.class)
  public static PropKey<File> REPORT_RESULT;

  @Property(defaultValue = "target/report", isGlobal = true)
  @ConverterClass(FileConverter.class)
  public static PropKey<File> REPORT_FOLDER;

  @Property(defaultValue = "8090", isGlobal = true)
  @ConverterClass(IntegerConverter.class)
  public static PropKey<Integer> REPORT_PORT;

  @Property(defaultValue = "false", isGlobal = true)
  @ConverterClass(BooleanConverter.class)
  public static PropKey<Boolean> REPORT_SHOW;

  @Property(defaultValue = "report.tms.url", isGlobal = true)
  public static PropKey<String> TMS_URL_PATTERN;

  @Property(defaultValue = "report.issue.url", isGlobal = true)
  public static PropKey<String> ISSUE_URL_PATTERN;

  /**
   * The private constructor prevents instances; all settings live in the static keys.
   */
  private TestProps() {
  }

  static {
    // Runs once, when the JVM first initializes TestProps.
    PropsUtils.init(TestProps.class);
  }
}
