/*
 * TestNG retry analyzer: the first call sets max from @Retry or TEST_DEFAULT_RETRY, then each call
 * returns true while count stays below max.
 */
package com.renvevio.uitaf.playwright.testng;

import com.renvevio.pom.config.PropStore;
import com.renvevio.uitaf.playwright.config.TestProps;

import org.testng.IRetryAnalyzer;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Test run failure retry listener for TestNG.
 */
public class RetryListener implements IRetryAnalyzer {
  private int count = 0;
  private int max = 0;

  @Override
  public boolean retry(ITestResult iTestResult) {
    ITestNGMethod method = iTestResult.getMethod();
    // A resolved limit of 0 leaves max at 0, so this lookup repeats on every call.
    if(max == 0){
      Retry retry = method.getConstructorOrMethod().getMethod().getAnnotation(Retry.class);
      max = retry != null && retry.value() != 0 ? retry.value() : PropStore.getProperty(TestProps.TEST_DEFAULT_RETRY);
    }
    if (count < max) {
      count++;
      return true;
    }
    return false;
  }
}
