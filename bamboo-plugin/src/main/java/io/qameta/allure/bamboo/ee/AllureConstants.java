/*
 * Holds the variable names, defaults and alias table shared by the Bamboo contexts and the plan
 * action. The ALLURE_* names are the keys that the plan action writes into each job's custom build
 * data and that the contexts read back. The AS_* names appear only as alternates grouped under an
 * ALLURE_* name in ALIASES.
 */
package io.qameta.allure.bamboo.ee;

import java.util.HashMap;
import java.util.Map;

/**
 * Different constants.
 */
@SuppressWarnings("VisibilityModifier")
public final class AllureConstants {

    public static final String ALLURE_LAUNCH_ID = "ALLURE_LAUNCH_ID";
    public static final String ALLURE_LAUNCH_NAME = "ALLURE_LAUNCH_NAME";
    public static final String ALLURE_LAUNCH_TAGS = "ALLURE_LAUNCH_TAGS";
    public static final String ALLURE_JOB_UID = "ALLURE_JOB_UID";
    public static final String ALLURE_PROJECT_ID = "ALLURE_PROJECT_ID";
    public static final String ALLURE_JOB_RUN_ID = "ALLURE_JOB_RUN_ID";
    public static final String ALLURE_JOB_RUN_UID = "ALLURE_JOB_RUN_UID";
    public static final String ALLURE_JOB_RUN_CHILD = "ALLURE_JOB_RUN_CHILD";
    public static final String ALLURE_SESSION_ID = "ALLURE_SESSION_ID";
    public static final String ALLURE_TESTPLAN_IDS = "ALLURE_TESTPLAN_IDS";
    public static final String ALLURE_TESTPLAN_PATH = "ALLURE_TESTPLAN_PATH";
    public static final String AS_LAUNCH_ID = "AS_LAUNCH_ID";
    public static final String AS_JOB_RUN_ID = "AS_JOB_RUN_ID";
    public static final String AS_EXECUTION_ID = "AS_EXECUTION_ID";
    public static final String AS_TESTPLAN_IDS = "AS_TESTPLAN_IDS";
    public static final String AS_TESTPLAN_PATH = "AS_TESTPLAN_PATH";
    public static final String AS_LAUNCH_NAME = "AS_LAUNCH_NAME";
    public static final String AS_LAUNCH_TAGS = "AS_LAUNCH_TAGS";
    /**
     * Uses the ${name} placeholder form that AllureBambooChainContext resolves with
     * StrSubstitutor; any name missing from the variable map stays as literal text.
     */
    public static final String DEFAULT_ALLURE_LAUNCH_NAME = "${buildPlanName} - #${buildNumber}";
    public static final String DEFAULT_ALLURE_RESULTS_DIRECTORY = "target/allure-results";
    /**
     * Parameter name under which a branch chain's branch is declared in job parameters and given
     * its value in job run parameters.
     */
    public static final String BAMBOO_BRANCH_PARAMETER = "Branch";
    /**
     * Variable whose value is taken as the branch name, read only when the chain has a master.
     */
    public static final String BAMBOO_SHORT_JOB_NAME = "shortJobName";
    public static final String BAMBOO_PLAN_REPOSITORY_NAME = "planRepository.name";

    /**
     * Maps each canonical name to every name accepted for it, with the canonical name first; the
     * job run id has two alternates, the others one each. The double-brace initializer builds an
     * anonymous HashMap subclass that stays mutable; final only fixes the reference.
     */
    public static final Map<String, String[]> ALIASES = new HashMap<String, String[]>() {{
        put(ALLURE_LAUNCH_NAME, new String[]{ALLURE_LAUNCH_NAME, AS_LAUNCH_NAME});
        put(ALLURE_LAUNCH_TAGS, new String[]{ALLURE_LAUNCH_TAGS, AS_LAUNCH_TAGS});
        put(ALLURE_LAUNCH_ID, new String[]{ALLURE_LAUNCH_ID, AS_LAUNCH_ID});
        put(ALLURE_JOB_RUN_ID, new String[]{ALLURE_JOB_RUN_ID, AS_JOB_RUN_ID, AS_EXECUTION_ID});
        put(ALLURE_TESTPLAN_IDS, new String[]{ALLURE_TESTPLAN_IDS, AS_TESTPLAN_IDS});
        put(ALLURE_TESTPLAN_PATH, new String[]{ALLURE_TESTPLAN_PATH, AS_TESTPLAN_PATH});
    }};

    /**
     * Private so that the class serves only as a holder of constants and is never instantiated.
     */
    private AllureConstants() {

    }
}
