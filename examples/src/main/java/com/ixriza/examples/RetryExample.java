/*
 * Runs TestNG on two tests that each fail their first two calls, with RetryListener as retry
 * analyzer. One listener prints every outcome and counts passes and failures. The first test
 * relies on the default retry count from the properties, while the second is limited by @Retry(1),
 * so which of them ends as passed depends on those limits.
 */
package com.ixriza.examples;

import com.renvevio.pom.config.PropStore;
import com.renvevio.uitaf.playwright.config.TestProps;
import com.renvevio.uitaf.playwright.testng.Retry;
import com.renvevio.uitaf.playwright.testng.RetryListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

/**
 * Runs a TestNG suite with RetryListener as retry analyzer. Settings such as TEST_DEFAULT_RETRY
 * or BROWSER_TYPE can be overridden with -D.
 */
public final class RetryExample {

    /**
     * Static, so the counts carry over between attempts whichever test instance TestNG runs them
     * on.
     */
    private static final AtomicInteger FIRST_CALLS = new AtomicInteger();

    private static final AtomicInteger SECOND_CALLS = new AtomicInteger();

    public static void main(final String[] args) {
        System.out.printf("TEST_DEFAULT_RETRY = %s, BROWSER_TYPE = %s%n",
                PropStore.getProperty(TestProps.TEST_DEFAULT_RETRY), PropStore.getProperty(TestProps.BROWSER_TYPE));
        final TestNG testng = new TestNG();
        // Default listeners are off, so only the listener added below reports.
        testng.setUseDefaultListeners(false);
        testng.setTestClasses(new Class[]{Tests.class});
        final TestListenerAdapter results = new TestListenerAdapter() {
            @Override
            public void onTestFailure(final ITestResult result) {
                super.onTestFailure(result);
                System.out.printf("%s failed%n", result.getName());
            }

            // TestNG marks an attempt that its retry analyzer will run again as skipped, hence the
            // message.
            @Override
            public void onTestSkipped(final ITestResult result) {
                super.onTestSkipped(result);
                System.out.printf("%s failed and is retried%n", result.getName());
            }

            @Override
            public void onTestSuccess(final ITestResult result) {
                super.onTestSuccess(result);
                System.out.printf("%s passed%n", result.getName());
            }
        };
        testng.addListener(results);
        testng.run();
        System.out.printf("passed %d, failed %d%n", results.getPassedTests().size(), results.getFailedTests().size());
    }

    public static class Tests {

        @Test(retryAnalyzer = RetryListener.class)
        public void failsTwiceThenPasses() {
            // Attempts 1 and 2 throw and attempt 3 returns, so the test passes only if at least
            // two retries are allowed.
            if (FIRST_CALLS.incrementAndGet() <= 2) {
                throw new AssertionError("attempt " + FIRST_CALLS.get());
            }
        }

        @Retry(1)
        @Test(retryAnalyzer = RetryListener.class)
        public void failsTwiceWithOneRetry() {
            if (SECOND_CALLS.incrementAndGet() <= 2) {
                throw new AssertionError("attempt " + SECOND_CALLS.get());
            }
        }
    }
}
