/*
 * Runs the plugin end to end against a stub Allure server and an in-memory Jenkins, both created
 * fresh in a temporary directory for every test. start() installs the plugin, registers the
 * environment contributor and stores a string credential "token", and most tests then call
 * configure() to save a global server config that points at the stub. The tests drive the real
 * steps, wrappers and actions through hand-built StepContext objects or builds, then check results
 * in three places: the environment variables the code sets, the shared log, and the records the
 * stub server keeps.
 */
package io.qameta.allure.jenkins;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.ixriza.stub.server.StubServer;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.PluginWrapper;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.EnvironmentContributor;
import hudson.model.Hudson;
import hudson.model.ParameterDefinition;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.security.Permission;
import hudson.tasks.BuildWrapper;
import hudson.util.FormValidation;
import hudson.util.Secret;

import io.qameta.allure.jenkins.config.AllurePluginConfig;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureDescriptorUtils;
import io.qameta.allure.jenkins.util.AllureJenkinsUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.jenkinsci.plugins.workflow.cps.CpsScript;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;
import org.jenkinsci.plugins.workflow.steps.AbstractStepImpl;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.StaplerRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JenkinsPluginTest {

    @TempDir
    Path temp;

    private StubServer server;

    private Jenkins jenkins;

    /**
     * Everything the plugin logs through the listener is collected here, so tests can assert on
     * log.toString().
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * The PrintStream auto-flushes, so each message reaches the buffer as soon as it is printed.
     */
    private final BuildListener listener = () -> new PrintStream(log, true);

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the stub choose its own port; tests always build the endpoint from
        // server.getPort(). The stub is seeded from the shared seed file and keeps its data under
        // the temp directory.
        server = new StubServer(0, Paths.get("../stubs/server/seed.json"), temp.resolve("data"));
        server.start();
        jenkins = new Hudson(temp.resolve("jenkins").toFile(), "http://jenkins/");
        jenkins.getPluginManager().install(AllurePlugin.class, new PluginWrapper("allure-jenkins", "2.0"));
        jenkins.getExtensionList(EnvironmentContributor.class).add(new AllureParametersAction.AllureEnvironmentContributor());
        // The credential that configure() references by id; the first test expects the loaded
        // config to resolve it to "secret-token".
        CredentialsProvider.getStore(jenkins).add(new StringCredentialsImpl("token", Secret.fromString("secret-token")));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Submits a form holding a single server config, then replaces every registered
     * GlobalConfiguration with a new AllurePluginConfig, so later lookups go through a fresh
     * instance rather than the one that handled the form.
     */
    private void configure(final Map<String, Object> server) {
        new AllurePluginConfig().configure(new StaplerRequest(Map.of()),
                JSONObject.fromObject(Map.of("serverConfigs", List.of(server))));
        jenkins.getExtensionList(GlobalConfiguration.class).clear();
        jenkins.getExtensionList(GlobalConfiguration.class).add(new AllurePluginConfig());
    }

    /**
     * The short intervals keep upload sessions fast. delayInterval and delayBeforeUploadFinish are
     * 0 and processInterval is 1. Values are passed as strings and converted during binding, as
     * the first test checks with getDelayInterval() == 0.
     */
    private void configure() {
        configure(Map.of("id", "local", "endpoint", "http://127.0.0.1:" + server.getPort(), "credentialsId", "token",
                "processInterval", "1", "delayInterval", "0", "delayBeforeUploadFinish", "0"));
    }

    /**
     * Collects the objects a step can ask its context for, keyed by type. The workspace directory
     * is created first, and the EnvVars come from the run itself, so variables stored on the run
     * reach the step.
     */
    private StepContext context(final Run<?, ?> run, final Path workspace, final StepContext.Body body) throws Exception {
        final Map<Class<?>, Object> values = new HashMap<>();
        values.put(Run.class, run);
        values.put(TaskListener.class, listener);
        values.put(Launcher.class, new Launcher());
        values.put(FilePath.class, new FilePath(Files.createDirectories(workspace).toFile()));
        values.put(EnvVars.class, run.getEnvironment(listener));
        return new StepContext(values, body);
    }

    /**
     * Each run gets its own build directory, named from the job and the build number, for example
     * "pipeline1".
     */
    private WorkflowRun run(final String job, final int number) {
        return new WorkflowRun(new WorkflowJob(jenkins, job), number, temp.resolve(job + number).toFile(), Map.of());
    }

    /**
     * Builds a step the way a pipeline argument map would, through Stapler binding, so defaults
     * and type conversion match real use.
     */
    private static AbstractStepImpl step(final Class<? extends AbstractStepImpl> type, final Map<String, Object> args) {
        return StaplerRequest.bind(type, JSONObject.fromObject(args));
    }

    /**
     * Covers the global config lifecycle: lookup before and after saving, resolving the token,
     * form checks, the credential list, credential verification and a rejected form.
     */
    @Test
    void theGlobalConfigurationIsSavedLoadedAndChecked() {
        // Nothing has been saved yet, so asking for the default (null) server id must fail.
        assertThrows(AllurePluginException.class, () -> AllurePlugin.requireServerConfig(null));
        configure();
        final AllureServerConfig loaded = AllurePlugin.requireServerConfig(null);
        assertEquals("local", loaded.getId());
        assertEquals("secret-token", loaded.getToken());
        assertEquals(0, loaded.getDelayInterval());
        assertEquals(25, loaded.getBatchSize());
        assertTrue(jenkins.getRootDir().toPath().resolve("allure-config.xml").toFile().exists());
        // Only "local" exists, so any other id fails instead of falling back to the default
        // server.
        assertThrows(AllurePluginException.class, () -> AllurePlugin.requireServerConfig("other"));

        // Project names and ids come from the stub's seed data.
        assertEquals(List.of("Demo project=1", "Second project=2"),
                AllureDescriptorUtils.listProjects("local", "").stream().map(Object::toString).toList());
        // The server list starts with an empty "- none -" choice, followed by one entry per
        // configured id.
        assertEquals(List.of("- none - =", "local=local"), AllureDescriptorUtils.listServers().stream().map(Object::toString).toList());
        assertEquals("/plugin/allure-jenkins/images/logo.png", AllurePlugin.getIconFilename());

        final AllureServerConfig.DescriptorImpl descriptor = new AllureServerConfig.DescriptorImpl();
        final String endpoint = "http://127.0.0.1:" + server.getPort();
        // Uses the valid token against the stub. The default Hudson allows every permission, so
        // the administrator check passes.
        assertEquals("Successfully authorized as admin",
                descriptor.doVerifyCredentials(endpoint, "token", true).getMessage());
        CredentialsProvider.getStore(jenkins).add(new StringCredentialsImpl("wrong", Secret.fromString("wrong")));
        assertEquals(FormValidation.Kind.ERROR, descriptor.doVerifyCredentials(endpoint, "wrong", true).kind);
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckEndpoint("not a url").kind);
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckEndpoint("").kind);
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckId("").kind);
        // "-1" contains a minus sign, so the digits-only check rejects it; "0" on the next line
        // passes.
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckBatchSize("-1").kind);
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckDelayInterval("0").kind);
        // Lists "wrong" as well, because it was added to the store above; the empty entry comes
        // first.
        assertEquals(List.of("- none -=", "token=token", "wrong=wrong"),
                descriptor.doFillCredentialsIdItems("", "").stream().map(Object::toString).toList());

        // A non-numeric batchSize makes configure return false.
        assertFalse(new AllurePluginConfig().configure(new StaplerRequest(Map.of()), JSONObject.fromObject(
                Map.of("serverConfigs", List.of(Map.of("id", "local", "batchSize", "many"))))));
        // This Hudson denies every permission. After it is created, verifying with the valid token
        // is expected to return an error.
        final Jenkins notAdmin = new Hudson(temp.resolve("user").toFile(), "http://jenkins/") {
            @Override
            public boolean hasPermission(final Permission permission) {
                return false;
            }
        };
        CredentialsProvider.getStore(notAdmin).add(new StringCredentialsImpl("token", Secret.fromString("secret-token")));
        assertEquals(FormValidation.Kind.ERROR, descriptor.doVerifyCredentials(endpoint, "token", true).kind);
    }

    /**
     * Runs a freestyle build through the upload wrapper. The build already carries
     * ALLURE_LAUNCH_ID 10, so the wrapper reuses launch 10, and the session is later looked up
     * under key 10L.
     */
    @Test
    void theUploadWrapperUploadsAFreestyleBuildAndShowsItsBadge() throws Exception {
        configure();
        final AbstractProject<?, ?> project = new AbstractProject<>(jenkins, "freestyle");
        final FilePath workspace = new FilePath(Files.createDirectories(temp.resolve("ws")).toFile());
        final AbstractBuild<?, ?> build = new AbstractBuild(project, 4, temp.resolve("build").toFile(),
                Map.of("ALLURE_LAUNCH_ID", "10"), workspace);
        final AllureUploadWrapper wrapper = StaplerRequest.bind(AllureUploadWrapper.class, JSONObject.fromObject(Map.of(
                "results", List.of(Map.of("path", "allure-results")), "projectId", "1")));
        final BuildWrapper.Environment environment = wrapper.setUp(build, new Launcher(), listener);
        final Map<String, String> env = new TreeMap<>();
        environment.buildEnvVars(env);
        assertEquals("10", env.get("ALLURE_LAUNCH_ID"));
        // The test plan ids come from the stub; the next line expects the tag form that joins them
        // with " or ".
        assertEquals("101,103", env.get("ALLURE_TESTPLAN_IDS"));
        assertEquals("@allure.id:101 or @allure.id:103", env.get("ALLURE_TESTPLAN_TAGS"));
        // The two variables carry the same job run id.
        assertEquals(env.get("ALLURE_JOB_RUN_ID"), env.get("ALLURE_EXECUTION_ID"));

        // Waits 1.2 s, longer than the one-second processInterval set by configure(), before the
        // result file appears.
        Thread.sleep(1200);
        // Exactly one result file is written, which is why the session must report 1 processed.
        Files.writeString(Files.createDirectories(temp.resolve("ws/allure-results")).resolve("r.json"), "{}");
        environment.tearDown(build, listener);

        final AllureBuildAction badge = build.getAction(AllureBuildAction.class);
        final AllureBuildAction.SessionStatus session = badge.getSessions().get(10L);
        assertEquals(1, session.getProcessed());
        assertTrue(session.getStatusIconPath().endsWith("green.gif"));
        // Checks three outcomes of the upload: the file stored by the stub for this session, the
        // zipped archive in the build directory, and the job run marked "passed".
        assertTrue(Files.exists(server.getDataDir().resolve("session-" + session.getSessionId()).resolve("r.json")));
        assertTrue(Files.exists(temp.resolve("build/archive/allure-testops-session-" + session.getSessionId() + ".zip")));
        assertEquals("passed", server.get("jobrun", session.getJobRunId()).path("status").asText());
    }

    /**
     * Gives the build an agent endpoint that cannot work, so stopping the upload fails. Because
     * the wrapper is silent, tearDown must still return true and log the failure, and the job run
     * must still be finished as "passed".
     */
    @Test
    void aFailedUploadStillStopsTheJobRunAndASilentWrapperGoesOn() throws Exception {
        configure();
        final AbstractBuild<?, ?> build = new AbstractBuild(new AbstractProject<>(jenkins, "freestyle"), 5,
                temp.resolve("build").toFile(), Map.of("ALLURE_AGENT_ENDPOINT", "no endpoint"),
                new FilePath(Files.createDirectories(temp.resolve("ws")).toFile()));
        final AllureUploadWrapper wrapper = StaplerRequest.bind(AllureUploadWrapper.class, JSONObject.fromObject(Map.of(
                "results", List.of(Map.of("path", "allure-results")), "projectId", "1", "silent", true)));
        final BuildWrapper.Environment environment = wrapper.setUp(build, new Launcher(), listener);
        final Map<String, String> env = new TreeMap<>();
        environment.buildEnvVars(env);
        assertTrue(environment.tearDown(build, listener));
        assertTrue(log.toString().contains("Could not stop an upload"));
        assertEquals("passed", server.get("jobrun", Long.parseLong(env.get("ALLURE_JOB_RUN_ID"))).path("status").asText());

        // The messages contain "%", which must come out literally. The expected line has the form
        // "[Allure] [thread id] message: cause message" followed by a newline.
        new AllureLogger(listener, false).error("Upload at 100%", new IllegalStateException("disk 100% full"));
        assertTrue(log.toString().contains("[Allure] [" + Thread.currentThread().getId() + "] Upload at 100%: disk 100% full\n"));
    }

    /**
     * Nests the test-plan step inside the upload step's body. The inner child context copies its
     * EnvVars into seen, which exposes the variables both steps set.
     */
    @Test
    void pipelineStepsStartUploadPlanAndStopJobRuns() throws Exception {
        configure();
        final Map<String, String> seen = new HashMap<>();
        final AbstractStepImpl testPlan = step(WithAllureTestPlanStep.class, Map.of("filter", "name ~= \"works\""));
        final StepContext upload = context(run("pipeline", 1), temp.resolve("ws"), outer ->
                testPlan.start(outer.child(inner -> seen.putAll(inner.get(EnvVars.class)))));
        step(WithAllureUploadStep.class, Map.of("projectId", "1", "results", List.of(Map.of("path", "out")))).start(upload);
        assertNull(upload.getFailure());
        // The filter matches names containing "works"; in the stub's data that is tests 101 and
        // 102.
        assertEquals("101,102", seen.get("ALLURE_TESTPLAN_IDS"));
        // The job uid is the bare job name "pipeline".
        assertEquals("pipeline", seen.get("ALLURE_JOB_UID"));
        final long uploadRun = Long.parseLong(seen.get("ALLURE_JOB_RUN_ID"));
        assertEquals("passed", server.get("jobrun", uploadRun).path("status").asText());

        final StepContext launch = context(run("pipeline", 2), temp.resolve("ws"), body -> seen.putAll(body.get(EnvVars.class)));
        step(WithAllureLaunchStep.class, Map.of("projectId", "1", "name", "Named")).start(launch);
        final long launchId = Long.parseLong(seen.get("ALLURE_LAUNCH_ID"));
        assertEquals("Named", server.get("launch", launchId).path("name").asText());

        // A null body: this step returns the new job run id as its result, a string, instead of
        // running a body.
        final StepContext start = context(run("pipeline", 3), temp.resolve("ws"), null);
        step(StartAllureJobRunStep.class, Map.of("projectId", "1")).start(start);
        final long jobRunId = Long.parseLong((String) start.getResult());
        assertEquals("running", server.get("jobrun", jobRunId).path("status").asText());
        // A second context for the same run number 3 finds and stops the job run started above,
        // changing "running" to "passed".
        final StepContext stop = context(run("pipeline", 3), temp.resolve("ws"), null);
        step(StopAllureJobRunStep.class, Map.of("projectId", "1")).start(stop);
        assertEquals("passed", server.get("jobrun", jobRunId).path("status").asText());

        // Marks the run as a child of job run 999, which the stub does not know. The stop step
        // records the failure on the context rather than throwing it.
        final WorkflowRun child = new WorkflowRun(new WorkflowJob(jenkins, "pipeline"), 9, temp.toFile(),
                Map.of("ALLURE_JOB_RUN_CHILD", "true", "ALLURE_JOB_RUN_ID", "999"));
        final StepContext unknown = context(child, temp.resolve("ws"), null);
        step(StopAllureJobRunStep.class, Map.of("projectId", "1")).start(unknown);
        assertInstanceOf(AllurePluginException.class, unknown.getFailure());
    }

    /**
     * A disabled server or a silent step must still run the body; non-silent steps with
     * unresolvable credentials must fail before the body runs.
     */
    @Test
    void aDisabledServerOrASilentFailureLetsTheBodyRun() throws Exception {
        configure(Map.of("id", "off", "endpoint", "http://127.0.0.1:" + server.getPort(), "enabled", "false"));
        final boolean[] ran = new boolean[1];
        final StepContext disabled = context(run("pipeline", 1), temp.resolve("ws"), body -> ran[0] = true);
        // The step is stopped with an InterruptedException after start; the body has already run
        // by then, and the log names the disabled server.
        step(WithAllureLaunchStep.class, Map.of("projectId", "1")).start(disabled).stop(new InterruptedException());
        assertTrue(ran[0]);
        assertTrue(log.toString().contains("Allure server 'off' is disabled"));
        ran[0] = false;
        step(WithAllureUploadStep.class, Map.of("projectId", "1", "results", List.of()))
                .start(context(run("pipeline", 7), temp.resolve("ws"), body -> ran[0] = true)).stop(new InterruptedException());
        assertTrue(ran[0]);
        ran[0] = false;
        step(WithAllureTestPlanStep.class, Map.of("filter", "id in [101]"))
                .start(context(run("pipeline", 6), temp.resolve("ws"), body -> ran[0] = true));
        assertTrue(ran[0]);

        // The id "missing" names no stored credential, so the token cannot be resolved for server
        // "bad".
        configure(Map.of("id", "bad", "endpoint", "http://127.0.0.1:" + server.getPort(), "credentialsId", "missing"));
        ran[0] = false;
        final StepContext silent = context(run("pipeline", 2), temp.resolve("ws"), body -> ran[0] = true);
        step(WithAllureLaunchStep.class, Map.of("projectId", "1", "serverId", "bad", "silent", true)).start(silent);
        assertTrue(ran[0]);
        assertNull(silent.getFailure());
        ran[0] = false;
        // Without silent, both block steps throw from start itself, and the ran flag checked below
        // shows their bodies never ran.
        assertThrows(AllurePluginException.class, () -> step(WithAllureLaunchStep.class, Map.of("projectId", "1",
                "serverId", "bad")).start(context(run("pipeline", 3), temp.resolve("ws"), body -> ran[0] = true)));
        assertThrows(AllurePluginException.class, () -> step(WithAllureUploadStep.class, Map.of("projectId", "1",
                "serverId", "bad", "results", List.of())).start(context(run("pipeline", 8), temp.resolve("ws"), body -> ran[0] = true)));
        assertFalse(ran[0]);

        final StepContext quiet = context(run("pipeline", 4), temp.resolve("ws"), null);
        // With silent, the start step swallows the failure: it records neither a result nor an
        // error.
        step(StartAllureJobRunStep.class, Map.of("projectId", "1", "serverId", "bad", "silent", true)).start(quiet);
        assertNull(quiet.getResult());
        assertNull(quiet.getFailure());
        final StepContext loud = context(run("pipeline", 5), temp.resolve("ws"), null);
        // Without silent, the stop step reports the failure on the context instead of throwing.
        step(StopAllureJobRunStep.class, Map.of("projectId", "1", "serverId", "bad")).start(loud);
        assertInstanceOf(AllurePluginException.class, loud.getFailure());
    }

    /**
     * doBuild sends EXTRA and PATH as extra parameters. The run then takes its actions from the
     * first queued item, so its environment shows what the scheduled build will see.
     */
    @Test
    void theJobActionSchedulesABuildWhoseEnvironmentHasTheExtraParameters() throws Exception {
        final WorkflowJob job = new WorkflowJob(jenkins, "parameterized");
        job.addProperty(new ParametersDefinitionProperty(new ParameterDefinition("BRANCH", "main")));
        final AllureJobAction action = (AllureJobAction) new AllureJobAction.AllureRunBuildActionFactory()
                .createFor(job).iterator().next();
        action.doBuild(new StaplerRequest(Map.of("EXTRA", new String[]{"yes"}, "PATH", new String[]{"bin"}), job), null);

        final WorkflowRun run = new WorkflowRun(job, 1, temp.toFile(), Map.of("PATH", "/usr/bin"));
        Hudson.getInstance().getQueue().getItems().get(0).getActions().forEach(run::addAction);
        final EnvVars env = run.getEnvironment(listener);
        assertEquals("yes", env.get("EXTRA"));
        // The run's own PATH, "/usr/bin", wins over the submitted "bin"; BRANCH is only a declared
        // parameter with a default, so it is absent from the environment.
        assertEquals("/usr/bin", env.get("PATH"));
        assertFalse(env.containsKey("BRANCH"));
        final AllureJenkinsContext context = new AllureJenkinsContext(1L, run, new EnvVars(Map.of("BRANCH", "dev")));
        // Job parameters list every known name with an empty value, while job run parameters come
        // from the EnvVars passed to the context.
        assertEquals(Map.of("BRANCH", "", "EXTRA", "", "PATH", ""), context.getJobParameters());
        assertEquals(Map.of("BRANCH", "dev"), context.getJobRunParameters());
    }

    /**
     * Checks variable aliases, tag parsing, name and URL building for a plain job, and the name
     * for a multibranch job.
     */
    @Test
    void variablesAndNamesFollowAliasesAndMultibranchProjects() {
        final EnvVars env = new EnvVars(Map.of("AS_EXECUTION_ID", "7", "NAME", "x", "ALLURE_LAUNCH_TAGS", " a, ,${NAME} "));
        // ALLURE_JOB_RUN_ID is not set, but its alias AS_EXECUTION_ID is, so 7 is returned.
        assertEquals(7L, AllureJenkinsUtils.getLongVariable("ALLURE_JOB_RUN_ID", env).get());
        final WorkflowRun plain = run("app", 1);
        final AllureJenkinsContext context = new AllureJenkinsContext(1L, plain, env);
        // " a, ,${NAME} " gives ["a", "x"]: each tag is trimmed, the blank one is dropped and
        // ${NAME} is expanded from the same env.
        assertEquals(List.of("a", "x"), context.getLaunchTags());
        assertEquals("app - #1", context.getLaunchName());
        assertEquals("http://jenkins/job/app/1/", context.getJobRunUrl());

        final WorkflowRun branch = new WorkflowRun(new WorkflowJob(new WorkflowMultiBranchProject("App"), "main"), 2,
                temp.toFile(), Map.of());
        // A multibranch job is named "project > branch", while a plain job keeps just its own
        // name.
        assertEquals("App > main", AllureJenkinsUtils.getBuildName(branch));
        assertEquals("app", AllureJenkinsUtils.getBuildName(plain));
    }

    /**
     * Two separate AllureDSL instances return the same object for one script, so the value is kept
     * per script rather than per AllureDSL instance.
     */
    @Test
    void theAllureServerVariableIsCreatedOncePerScript() throws Exception {
        final CpsScript script = new CpsScript() {
            @Override
            public Object run() {
                return null;
            }
        };
        final Object value = new AllureDSL().getValue(script);
        assertInstanceOf(AllureServer.class, value);
        assertSame(value, new AllureDSL().getValue(script));
    }
}
