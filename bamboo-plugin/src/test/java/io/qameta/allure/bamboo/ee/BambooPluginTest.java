/*
 * Drives the plugin end to end against a stub server seeded from a JSON file. Each test gets a
 * fresh server, a plan whose custom configuration comes from the server configurator's form, and a
 * set of Bamboo variables. runChain plays one chain in its required order: the plan action before
 * the chain, then for each job the start task, a written result file and the stop task, then the
 * plan action after the chain. Tests then read each job's custom build data and the records the
 * server stored. The remaining tests check the chain context, variable aliases and the
 * configurators on their own.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.chains.BuildExecution;
import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.VariableType;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.ixriza.stub.server.StubServer;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import io.qameta.allure.bamboo.ee.config.AllureServerConfigurator;
import io.qameta.allure.bamboo.ee.config.AllureUploadConfigurator;
import io.qameta.allure.bamboo.ee.util.AllureBambooUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BambooPluginTest {

    /**
     * Fresh for each test; it holds the stub server's data folder and one working folder per job
     * key.
     */
    @TempDir
    Path temp;

    private StubServer server;

    /**
     * loggers and variables are made with each test instance and shared by every action and task
     * in it, so variables added inside a test are seen by later calls.
     */
    private final BuildLoggerManager loggers = new BuildLoggerManager();

    private final CustomVariableContext variables = new CustomVariableContext();

    private ImmutableChain chain;

    private BuildContext chainContext;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is asked for and the endpoint below is built from getPort(), so tests don't
        // depend on a fixed port.
        server = new StubServer(0, Paths.get("../stubs/server/seed.json"), temp.resolve("data"));
        server.start();
        chain = new ImmutableChain("PROJ-PLAN", "Plan", null);
        final AllureServerConfigurator configurator = new AllureServerConfigurator();
        final BuildConfiguration form = new BuildConfiguration();
        // Seeds the form's defaults first, so the launch name key read in the loop below has a
        // value even though it isn't set here.
        configurator.prepareConfigObject(form);
        form.setProperty("custom.allure.upload.enabled", "true");
        form.setProperty("custom.allure.server.endpoint", "http://127.0.0.1:" + server.getPort() + "/");
        form.setProperty("custom.allure.server.token", "secret-token");
        form.setProperty("custom.allure.project.id", "1");
        // The ${browser} reference is resolved from the plan variable set below; the launch test
        // expects it to arrive as "firefox".
        form.setProperty("custom.allure.launch.tags", "nightly, ${browser}");
        // Checks the filled form is valid before its values are used, so a failure points at the
        // configurator rather than at the run.
        assertTrue(configurator.validate(form).getErrors().isEmpty());
        // Copies the form's values into the plan's custom configuration, where AllureServerConfig
        // reads them; a key left out here would read as absent.
        for (String key : List.of("custom.allure.upload.enabled", "custom.allure.server.endpoint",
                "custom.allure.server.token", "custom.allure.project.id", "custom.allure.launch.name",
                "custom.allure.launch.tags")) {
            chain.getBuildDefinition().getCustomConfiguration().put(key, form.getString(key));
        }
        // Result key PROJ-PLAN-7 and build number 7 match the ChainExecution built in runChain.
        chainContext = new BuildContext(null, new PlanResultKey("PROJ-PLAN-7"), chain.getBuildDefinition(),
                temp.toFile());
        // buildPlanName and buildNumber are what the launch test expects to see joined as "Project
        // - Plan - #7".
        variable("buildPlanName", "Project - Plan", VariableType.GLOBAL);
        variable("buildNumber", "7", VariableType.GLOBAL);
        variable("browser", "firefox", VariableType.PLAN);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void variable(final String name, final String value, final VariableType type) {
        variables.getVariableContexts().put(name, new VariableDefinitionContext(value, type));
    }

    /**
     * Each job has its own empty build definition, the chain context as parent and a working
     * folder named after its key. Only the results folder setting is copied from the upload
     * configurator's seeded defaults; it is "target/allure-results", the folder runChain writes
     * into.
     */
    private BuildContext job(final String key) {
        final BuildContext job = new BuildContext(chainContext, new PlanResultKey(key),
                new BuildDefinition(), temp.resolve(key).toFile());
        final BuildConfiguration form = new BuildConfiguration();
        new AllureUploadConfigurator().prepareConfigObject(form);
        job.getBuildDefinition().getCustomConfiguration()
                .put("custom.allure.results.directory", form.getString("custom.allure.results.directory"));
        return job;
    }

    private AllurePlanWrapperAction action() {
        return new AllurePlanWrapperAction(loggers, variables, () -> new AdministrationConfiguration("http://bamboo"));
    }

    /**
     * All jobs are placed in a single stage.
     */
    private ChainExecution runChain(final String trigger, final BuildContext... jobs) throws Exception {
        final List<BuildExecution> builds = Arrays.stream(jobs).map(BuildExecution::new)
                .collect(Collectors.toList());
        final ChainExecution execution = new ChainExecution(new PlanResultKey("PROJ-PLAN-7"), 7, trigger,
                List.of(new StageExecution(builds)));
        // Runs before any job, so the launch and job run it sets up are in place when the jobs
        // start.
        action().execute(chain, execution);
        for (BuildContext job : jobs) {
            final AllureStartUploaderTask startTask = new AllureStartUploaderTask(loggers);
            startTask.init(job);
            startTask.call();
            // Written between start and stop so the stop task has one file to send; naming it
            // after the job key lets the first test find each job's file in its session folder.
            final Path results = Files.createDirectories(job.getWorkingDirectory().toPath().resolve("target/allure-results"));
            Files.writeString(results.resolve(job.getPlanResultKey().getKey() + "-result.json"), "{}");
            final AllureStopUploaderTask stopTask = new AllureStopUploaderTask(loggers);
            stopTask.init(job);
            stopTask.call();
        }
        // Runs after every job has stopped, with an empty results summary.
        action().execute(chain, new ChainResultsSummary(), execution);
        return execution;
    }

    @Test
    void runsAChainWithTwoJobsThroughOneJobRun() throws Exception {
        // With a launch id already set, the chain uses that launch, so the data shows "10" rather
        // than a new id.
        variable("ALLURE_LAUNCH_ID", "10", VariableType.PLAN);
        final BuildContext first = job("PROJ-PLAN-JOB1-7");
        final BuildContext second = job("PROJ-PLAN-JOB2-7");
        runChain("manual", first, second);

        final Map<String, String> data = first.getCurrentResult().getCustomBuildData();
        assertEquals("10", data.get("ALLURE_LAUNCH_ID"));
        assertEquals("PROJ-PLAN", data.get("ALLURE_JOB_UID"));
        final long jobRunId = Long.parseLong(data.get("ALLURE_JOB_RUN_ID"));
        // Both jobs must share the job run made for the chain, and the server must mark it passed
        // once the chain ends.
        assertEquals(data.get("ALLURE_JOB_RUN_ID"), second.getCurrentResult().getCustomBuildData().get("ALLURE_JOB_RUN_ID"));
        assertEquals("passed", server.get("jobrun", jobRunId).path("status").asText());

        // These test plan ids come from the stub's seed data.
        assertEquals("101,103", data.get("ALLURE_TESTPLAN_IDS"));
        final Path plan = Paths.get(data.get("ALLURE_TESTPLAN_PATH"));
        assertTrue(Files.readString(plan).contains("com.example.SearchTest.findsItems"));
        for (BuildContext job : List.of(first, second)) {
            final String session = job.getCurrentResult().getCustomBuildData().get("ALLURE_SESSION_ID");
            assertTrue(Files.exists(server.getDataDir().resolve("session-" + session)
                    .resolve(job.getPlanResultKey().getKey() + "-result.json")));
        }
    }

    @Test
    void aNewLaunchTakesTheNameAndTagsAndGivesNoTestPlan() throws Exception {
        final BuildContext job = job("PROJ-PLAN-JOB1-7");
        runChain("manual", job);
        final Map<String, String> data = job.getCurrentResult().getCustomBuildData();
        final long launchId = Long.parseLong(data.get("ALLURE_LAUNCH_ID"));
        // With no launch id variable a launch is created; its name and tags are read back from the
        // server's record.
        assertEquals("Project - Plan - #7", server.get("launch", launchId).path("name").asText());
        assertEquals("[\"nightly\",\"firefox\"]", server.get("launch", launchId).path("tags").toString());
        // A new launch has no test plan, so no ids are stored and no plan file is written.
        assertFalse(data.containsKey("ALLURE_TESTPLAN_IDS"));
        assertFalse(Files.exists(job.getWorkingDirectory().toPath().resolve(".allure-ee/testplan.json")));
    }

    @Test
    void aRerunOrTheChildVariableMakesAChildOfTheGivenJobRun() {
        // The rerun trigger reason alone makes a child run; the manual trigger below does not.
        final ChainExecution rerun = new ChainExecution(new PlanResultKey("PROJ-PLAN-7"), 7,
                "com.atlassian.bamboo.plugin.system.triggerReason:RerunBuildTriggerReason", List.of());
        final AllureServerConfig config = new AllureServerConfig(chain.getBuildDefinition());
        assertTrue(new AllureBambooChainContext(config, "", chain, rerun, variables.getVariableContexts()).isJobRunChild());

        final ChainExecution manual = new ChainExecution(new PlanResultKey("PROJ-PLAN-7"), 7, "manual", List.of());
        assertFalse(new AllureBambooChainContext(config, "", chain, manual, variables.getVariableContexts()).isJobRunChild());
        // The child variable counts by being present, even with an empty value, and the job run id
        // is then taken from the AS_EXECUTION_ID alias, 55 here.
        variable("ALLURE_JOB_RUN_CHILD", "", VariableType.MANUAL);
        variable("AS_EXECUTION_ID", "55", VariableType.MANUAL);
        final AllureBambooChainContext child = new AllureBambooChainContext(config, "", chain, manual,
                variables.getVariableContexts());
        assertTrue(child.isJobRunChild());
        assertEquals(55L, child.getJobRunId());
    }

    @Test
    void aBranchPlanReportsItsMasterAndTheBranch() {
        // A branch chain with the main plan as master: the uid and job URL use the master key
        // PROJ-PLAN, while the job run URL uses the branch's own result key PROJ-PLAN0-3.
        final ImmutableChain branch = new ImmutableChain("PROJ-PLAN0", "Plan - feature", chain);
        variable("shortJobName", "feature", VariableType.GLOBAL);
        final AllureBambooChainContext context = new AllureBambooChainContext(
                new AllureServerConfig(chain.getBuildDefinition()), "http://bamboo", branch,
                new ChainExecution(new PlanResultKey("PROJ-PLAN0-3"), 3, "manual", List.of()),
                variables.getVariableContexts());
        assertEquals("PROJ-PLAN", context.getJobUid());
        assertEquals("http://bamboo/browse/PROJ-PLAN", context.getJobUrl());
        assertEquals("feature", context.getJobRunParameters().get("Branch"));
        // Job parameters list the plan variable browser and Branch with empty values; the branch
        // value appears only among the job run parameters.
        assertEquals(Map.of("browser", "", "Branch", ""), context.getJobParameters());
        assertEquals("http://bamboo/browse/PROJ-PLAN0-3", context.getJobRunUrl());
    }

    @Test
    void variablesAreReadUnderTheirAliases() {
        // A variable set only under an alias is still found: AS_LAUNCH_ID gives 42 for
        // ALLURE_LAUNCH_ID.
        assertEquals(42L, AllureBambooUtils.getLongVariable("ALLURE_LAUNCH_ID", Map.of("AS_LAUNCH_ID", "42")).get());
        // With all three names set, the ALLURE_ name wins over both aliases.
        assertEquals("first", AllureBambooUtils.getStringVariable("ALLURE_JOB_RUN_ID",
                Map.of("AS_EXECUTION_ID", "third", "AS_JOB_RUN_ID", "second", "ALLURE_JOB_RUN_ID", "first")).get());
        // A negative number is not accepted as a long here, so "-1" gives an empty result.
        assertFalse(AllureBambooUtils.getLongVariable("ALLURE_PROJECT_ID", Map.of("ALLURE_PROJECT_ID", "-1")).isPresent());
    }

    @Test
    void theStopTaskWithoutASessionLeavesTheBuildAlone() {
        final BuildContext job = job("PROJ-PLAN-JOB1-7");
        final AllureStopUploaderTask stopTask = new AllureStopUploaderTask(loggers);
        stopTask.init(job);
        // A stop task whose job never started a session returns the same context and adds no
        // session id.
        assertEquals(job, stopTask.call());
        assertNull(job.getCurrentResult().getCustomBuildData().get("ALLURE_SESSION_ID"));
    }

    @Test
    void theConfiguratorsValidateAndSeedDefaults() {
        final AllureServerConfigurator server = new AllureServerConfigurator();
        final BuildConfiguration plan = new BuildConfiguration();
        server.prepareConfigObject(plan);
        // The seeded defaults are upload off and the default launch name, and the seeded form
        // passes validation.
        assertEquals(Boolean.FALSE, plan.getProperty("custom.allure.upload.enabled"));
        assertEquals(AllureConstants.DEFAULT_ALLURE_LAUNCH_NAME, plan.getProperty("custom.allure.launch.name"));
        assertTrue(server.validate(plan).getErrors().isEmpty());

        plan.setProperty("custom.allure.upload.enabled", "true");
        plan.setProperty("custom.allure.server.endpoint", "http://bad host");
        // The list comparison is order-sensitive, so it fixes the order of errors: a malformed URL
        // under the "Server URL" key, then the missing token and project id under their property
        // keys.
        assertEquals(List.of("Server URL", "custom.allure.server.token", "custom.allure.project.id"),
                List.copyOf(server.validate(plan).getErrors().keySet()));
        // A blank endpoint is reported under the property key instead.
        plan.setProperty("custom.allure.server.endpoint", " ");
        assertTrue(server.validate(plan).getErrors().containsKey("custom.allure.server.endpoint"));

        final AllureUploadConfigurator upload = new AllureUploadConfigurator();
        final BuildConfiguration job = new BuildConfiguration();
        upload.prepareConfigObject(job);
        assertEquals("target/allure-results", job.getProperty("custom.allure.results.directory"));
        // The job form's own upload flag turns on the check that rejects an empty results folder.
        job.setProperty("custom.allure.upload.enabled", "true");
        job.setProperty("custom.allure.results.directory", "");
        assertTrue(upload.validate(job).getErrors().containsKey("custom.allure.results.directory"));
    }
}
