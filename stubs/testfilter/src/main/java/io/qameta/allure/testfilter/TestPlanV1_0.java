/*
 * Stand-in for the test plan model of io.qameta.allure.testfilter: the plan written as JSON.
 */
package io.qameta.allure.testfilter;

import java.io.Serializable;
import java.util.List;

/**
 * A test plan in version 1.0 of its JSON form: {"version": "1.0", "tests": [{"id": .., "selector": ..}]}.
 */
public class TestPlanV1_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TestCase> tests;

    public String getVersion() {
        return "1.0";
    }

    public List<TestCase> getTests() {
        return tests;
    }

    public TestPlanV1_0 setTests(final List<TestCase> tests) {
        this.tests = tests;
        return this;
    }

    /**
     * One planned test: its id and its selector (the full name).
     */
    public static class TestCase implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;

        private String selector;

        public String getId() {
            return id;
        }

        public TestCase setId(final String id) {
            this.id = id;
            return this;
        }

        public String getSelector() {
            return selector;
        }

        public TestCase setSelector(final String selector) {
            this.selector = selector;
            return this;
        }
    }
}
