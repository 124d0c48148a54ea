/*
 * Supplies the given test plan and the plugin's fixed test-plan file name to the base writer, so
 * invoking it stores the plan as JSON in that file.
 */
package io.qameta.allure.jenkins.callable;

import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.testfilter.TestPlanV1_0;

public class AddTestPlanInfo extends AbstractAddInfo {

    private final TestPlanV1_0 testPlan;

    public AddTestPlanInfo(final TestPlanV1_0 testPlan) {
        this.testPlan = testPlan;
    }

    @Override
    protected Object getData() {
        return testPlan;
    }

    @Override
    protected String getFileName() {
        return AllurePlugin.TESTPLAN_FILE_NAME;
    }
}
