/*
 * Drives TestNG from JUnit to check retrying, then checks PropStore settings and two converters.
 * The nested TestNG tests bump the shared CALLS counter and fail until it passes two, so the final
 * count shows how many tries ran. run resets the counter and gathers outcomes in a
 * TestListenerAdapter, and TEST_DEFAULT_RETRY is set between runs and cleared after each test.
 */
package com.renvevio.uitaf.playwright;

import com.renvevio.pom.config.PropStore;
import com.renvevio.uitaf.playwright.config.EnvironmentsSetup;
import com.renvevio.uitaf.playwright.config.TestProps;
import com.renvevio.uitaf.playwright.config.converter.EnvironmentPropertyConverter;
import com.renvevio.uitaf.playwright.config.converter.FileConverter;
import com.renvevio.uitaf.playwright.testng.Retry;
import com.renvevio.uitaf.playwright.testng.RetryListener;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class RetryAndSettingsTest {

  /**
   * Shared by both nested classes and read after each run, so it must be reset before a run
   * starts, which run does.
   */
  static final AtomicInteger CALLS = new AtomicInteger();

  public static class FailsTwice {
    @org.testng.annotations.Test(retryAnalyzer = RetryListener.class)
    public void underTheDefaultCount() {
      // Calls 1 and 2 throw and call 3 returns, so the test passes only if at least two retries
      // are allowed.
      if (CALLS.incrementAndGet() <= 2) {
        throw new AssertionError("fails");
      }
    }
  }

  public static class FailsTwiceWithOneRetry {
    @Retry(1)
    @org.testng.annotations.Test(retryAnalyzer = RetryListener.class)
    public void underRetryOne() {
      if (CALLS.incrementAndGet() <= 2) {
        throw new AssertionError("fails");
      }
    }
  }

  private static TestListenerAdapter run(Class<?> tests) {
    CALLS.set(0);
    TestNG testng = new TestNG();
    // Default listeners are off, so the run writes no report files and outcomes come only from the
    // adapter added below.
    testng.setUseDefaultListeners(false);
    testng.setTestClasses(new Class[]{tests});
    TestListenerAdapter results = new TestListenerAdapter();
    testng.addListener(results);
    testng.run();
    return results;
  }

  @AfterEach
  void clear() {
    // Without this, the 1 or 4 set inside a test would carry into the next test and break the
    // default of 2 checked below.
    System.clearProperty("TEST_DEFAULT_RETRY");
  }

  @Test
  void retriesByTheDefaultCountOrByRetry() {
    // With the default of two retries, calls 1 and 2 fail and call 3 passes, giving one passed
    // test and CALLS at 3.
    assertEquals(1, run(FailsTwice.class).getPassedTests().size());
    assertEquals(3, CALLS.get());

    // @Retry(1) allows a single retry, so calls 1 and 2 both fail and the test ends failed with
    // CALLS at 2.
    assertEquals(1, run(FailsTwiceWithOneRetry.class).getFailedTests().size());
    assertEquals(2, CALLS.get());

    // With no @Retry on the method, the property lowers the retry count to 1, giving the same
    // two-call failure.
    System.setProperty("TEST_DEFAULT_RETRY", "1");
    assertEquals(1, run(FailsTwice.class).getFailedTests().size());
    assertEquals(2, CALLS.get());
  }

  @Test
  void settingsTakeTheirDefaultsOrASystemProperty() {
    assertEquals(2, PropStore.getProperty(TestProps.TEST_DEFAULT_RETRY));
    assertEquals("chromium", PropStore.getProperty(TestProps.BROWSER_TYPE));
    assertEquals(Boolean.TRUE, PropStore.getProperty(TestProps.BROWSER_HEADLESS));
    assertEquals(30000L, PropStore.getProperty(TestProps.TIMEOUT_PAGE));
    assertEquals(new File("target/results"), PropStore.getProperty(TestProps.REPORT_RESULT));
    assertEquals("default", PropStore.getProperty(TestProps.TEST_ENV).getName());

    System.setProperty("TEST_DEFAULT_RETRY", "4");
    assertEquals(4, PropStore.getProperty(TestProps.TEST_DEFAULT_RETRY));
  }

  @Test
  void convertersGiveFilesAndOneEnvironmentPerName() {
    assertEquals(new File("target/report"), new FileConverter().convert("target/report"));
    EnvironmentsSetup.Environment staging = new EnvironmentPropertyConverter().convert("staging");
    assertEquals("staging", staging.getName());
    // The input is trimmed before lookup, so the padded name reaches the instance already cached
    // for "staging".
    assertSame(staging, new EnvironmentPropertyConverter().convert(" staging "));
  }
}
