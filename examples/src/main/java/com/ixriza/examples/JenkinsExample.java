/*
 * Builds a Jenkins instance in a folder under the work path, installs the plugin, adds its
 * environment contributor and stores the token as a string credential. It then submits a global
 * configuration with one server, "local", that names that credential. Three scenarios then run
 * against that same instance, which they reach through Jenkins.get() and Hudson.getInstance()
 * rather than a parameter: a freestyle build under the upload wrapper, pipeline steps started on
 * hand-made step contexts, and a job action that queues a build. Each scenario writes result files
 * into its own workspace while an upload is open and prints only the ALLURE_ variables, leaving
 * the token out. The allureServer global variable is read last.
 */
package com.ixriza.examples;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.PluginWrapper;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.BuildListener;
import hudson.model.EnvironmentContributor;
import hudson.model.Hudson;
import hudson.model.ParameterDefinition;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildWrapper;
import hudson.util.Secret;

import io.qameta.allure.jenkins.AllureBuildAction;
import io.qameta.allure.jenkins.AllureDSL;
import io.qameta.allure.jenkins.AllureJobAction;
import io.qameta.allure.jenkins.AllureParametersAction;
import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.jenkins.AllureUploadWrapper;
import io.qameta.allure.jenkins.StartAllureJobRunStep;
import io.qameta.allure.jenkins.StopAllureJobRunStep;
import io.qameta.allure.jenkins.WithAllureLaunchStep;
import io.qameta.allure.jenkins.WithAllureTestPlanStep;
import io.qameta.allure.jenkins.WithAllureUploadStep;
import io.qameta.allure.jenkins.config.AllurePluginConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.jenkinsci.plugins.workflow.steps.AbstractStepImpl;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Does Jenkins's part against a running server: {@code JenkinsExample <endpoint> <token> <work folder>}.
 * The global configuration gets one server whose token is a string credential; then a freestyle
 * build runs through the upload wrapper, pipelines run the steps, the job action schedules a build
 * with an extra parameter, and the allureServer variable is read.
 */
public final class JenkinsExample {

    /**
     * Shared by the pipeline step contexts and by every run's getEnvironment call; it writes to
     * standard output.
     */
    private static final TaskListener LISTENER = () -> System.out;

    private JenkinsExample() {
    }

    public static void main(final String[] args) throws Exception {
        final Path work = Paths.get(args[2]).toAbsolutePath();
        // Must be created before the scenarios below, which look the instance up instead of
        // receiving it.
        final Jenkins jenkins = new Hudson(work.resolve("jenkins").toFile(), "http://127.0.0.1/jenkins/");
        jenkins.getPluginManager().install(AllurePlugin.class, new PluginWrapper("allure-jenkins", "1.0"));
        // The job action scenario reads EXTRA from a run's environment, so this contributor is
        // registered before that scenario runs.
        jenkins.getExtensionList(EnvironmentContributor.class).add(new AllureParametersAction.AllureEnvironmentContributor());
        // The id "allure-token" is the credentialsId that the server configuration below refers
        // to; the token itself lives only in this credential.
        CredentialsProvider.getStore(jenkins).add(new StringCredentialsImpl("allure-token", Secret.fromString(args[1])));

        final AllurePluginConfig form = new AllurePluginConfig();
        // The form values arrive as strings, as they would from a submitted page.
        // delayBeforeUploadFinish of 1 becomes the number of seconds AllureUploader.stopUploader
        // waits when the environment gives no numeric ALLURE_DELAYBEFOREUPLOADFINISH.
        form.configure(new StaplerRequest(Map.of()), JSONObject.fromObject(Map.of("serverConfigs", List.of(Map.of(
                "id", "local", "endpoint", args[0], "credentialsId", "allure-token",
                "processInterval", "1", "delayInterval", "0", "delayBeforeUploadFinish", "1")))));
        // A second instance that never saw the form; reading its first server shows what the
        // configuration kept after the form was submitted, and get(0) throws if no server was
        // kept.
        final AllurePluginConfig loaded = new AllurePluginConfig();
        jenkins.getExtensionList(GlobalConfiguration.class).add(loaded);
        // The token is looked up through the server id "local" and printed only as whether it is
        // non-null.
        System.out.printf("== global configuration, loaded back: server %s at %s, token from its credential: %s%n",
                loaded.getServerConfigs().get(0).getId(), loaded.getServerConfigs().get(0).getEndpoint(),
                AllurePlugin.requireServerConfig("local").getToken() != null);

        freestyle(work);
        pipelines(work);
        jobAction(work);

        // An empty script that only serves as the argument getValue needs.
        final CpsScript script = new CpsScript() {
            @Override
            public Object run() {
                return null;
            }
        };
        System.out.println("== allureServer: " + new AllureDSL().getValue(script));
    }

    private static void freestyle(final Path work) throws Exception {
        System.out.println("== freestyle build through the upload wrapper");
        final AbstractProject<?, ?> project = new AbstractProject<>(Jenkins.get(), "freestyle");
        final FilePath workspace = new FilePath(Files.createDirectories(work.resolve("freestyle")).toFile());
        // The build's own variables set BUILD_NUMBER to "1", which the wrapper's name "Freestyle
        // #${BUILD_NUMBER}" refers to.
        final AbstractBuild<?, ?> build = new AbstractBuild(project, 1, work.resolve("builds/freestyle-1").toFile(),
                Map.of("BUILD_NUMBER", "1"), workspace);
        final AllureUploadWrapper wrapper = StaplerRequest.bind(AllureUploadWrapper.class, JSONObject.fromObject(Map.of(
                "results", List.of(Map.of("path", "allure-results")), "serverId", "local", "projectId", "1",
                "name", "Freestyle #${BUILD_NUMBER}")));
        final BuildListener listener = () -> System.out;
        // Results are written between setUp and tearDown, the span in which the wrapper's
        // environment is open.
        final BuildWrapper.Environment environment = wrapper.setUp(build, new Launcher(), listener);
        final Map<String, String> env = new TreeMap<>();
        // The TreeMap sorts the variables by key, and allure() keeps that order.
        environment.buildEnvVars(env);
        System.out.println("build environment: " + allure(env));
        writeResults(workspace, "allure-results");
        environment.tearDown(build, listener);
        // The counts come from the build's AllureBuildAction; in AllureUploader, startUploader
        // adds that action and stopUploader records each session's upload status in it.
        build.getAction(AllureBuildAction.class).getSessions().values().forEach(session -> System.out.printf(
                "badge: session %d indexed %d processed %d errors %d icon %s%n", session.getSessionId(),
                session.getIndexed(), session.getProcessed(), session.getErrors(), session.getStatusIconPath()));
        // AllureUploader.stopUploader archives each session as allure-testops-session-<id>.zip
        // through the run's artifact manager; this lists the build's archive folder.
        System.out.println("archived: " + List.of(build.getRootDir().toPath().resolve("archive").toFile().list()));
    }

    /**
     * Each pipeline scenario gets its own run number of one job, and so its own builds folder; the
     * start and stop steps share number 3 but get separate run objects.
     */
    private static void pipelines(final Path work) throws Exception {
        System.out.println("== pipeline: withAllureUpload { withAllureTestPlan('id in [101,103]') { ... } }");
        final WorkflowJob job = new WorkflowJob(Jenkins.get(), "pipeline");
        final FilePath workspace = new FilePath(Files.createDirectories(work.resolve("pipeline")).toFile());
        final AbstractStepImpl upload = step(WithAllureUploadStep.class, Map.of("projectId", "1", "serverId", "local",
                "results", List.of(Map.of("path", "allure-results"))));
        final AbstractStepImpl testPlan = step(WithAllureTestPlanStep.class, Map.of("filter", "id in [101,103]"));
        // The test plan step is started from inside the upload step's body through outer.child, so
        // it runs nested in the upload and its body prints the environment of that nested context.
        // Results are written in the innermost body, while both steps are open.
        final StepContext first = context(job, 1, work, workspace, outer -> {
            System.out.println("withAllureUpload body: " + allure(outer.get(EnvVars.class)));
            testPlan.start(outer.child(inner -> {
                System.out.println("withAllureTestPlan body: " + allure(inner.get(EnvVars.class)));
                writeResults(workspace, "allure-results");
            }));
        });
        upload.start(first);
        // The outcome is read from the context after start has returned; a failure the step
        // recorded shows up here with its exception.
        System.out.println("withAllureUpload ended: " + outcome(first));

        System.out.println("== pipeline: withAllureLaunch { ... }");
        final StepContext second = context(job, 2, work, workspace,
                body -> System.out.println("withAllureLaunch body: " + allure(body.get(EnvVars.class))));
        step(WithAllureLaunchStep.class, Map.of("projectId", "1", "name", "Launch of a pipeline")).start(second);
        System.out.println("withAllureLaunch ended: " + outcome(second));

        System.out.println("== pipeline: startAllureJobRun, stopAllureJobRun");
        // These two steps take no block, so the context gets a null body.
        final StepContext start = context(job, 3, work, workspace, null);
        step(StartAllureJobRunStep.class, Map.of("projectId", "1", "serverId", "local")).start(start);
        // getResult holds what the start step returned, printed as the job run.
        System.out.println("startAllureJobRun returned job run " + start.getResult());
        final StepContext stop = context(job, 3, work, workspace, null);
        step(StopAllureJobRunStep.class, Map.of("projectId", "1", "serverId", "local")).start(stop);
        System.out.println("stopAllureJobRun ended: " + outcome(stop));
    }

    /**
     * The action factory's first action is cast to AllureJobAction, and its doBuild gets a request
     * carrying the parameter EXTRA. The queued item's actions are copied onto a hand-made run, and
     * that run's environment is read to show EXTRA.
     */
    private static void jobAction(final Path work) throws Exception {
        System.out.println("== job action: build with an extra parameter");
        final WorkflowJob job = new WorkflowJob(Jenkins.get(), "parameterized");
        // A job parameter BRANCH with default "main" makes the job parameterized.
        job.addProperty(new ParametersDefinitionProperty(new ParameterDefinition("BRANCH", "main")));
        final AllureJobAction action = (AllureJobAction) new AllureJobAction.AllureRunBuildActionFactory()
                .createFor(job).iterator().next();
        action.doBuild(new StaplerRequest(Map.of("EXTRA", new String[]{"from Allure"}), job), null);
        // The first queue item is taken as the build that doBuild scheduled.
        final Queue.Item scheduled = Hudson.getInstance().getQueue().getItems().get(0);
        final Run<?, ?> run = new WorkflowRun(job, 1, work.resolve("builds/parameterized-1").toFile(), Map.of());
        scheduled.getActions().forEach(run::addAction);
        final EnvVars env = run.getEnvironment(LISTENER);
        System.out.printf("scheduled build environment: EXTRA=%s%n", env.get("EXTRA"));
        for (Action scheduledAction : scheduled.getActions()) {
            System.out.println("scheduled with: " + scheduledAction.getDisplayName());
        }
    }

    /**
     * Binds the map onto a new instance of the step class in the same way a submitted form is
     * bound, with the keys naming the step's settings.
     */
    private static AbstractStepImpl step(final Class<? extends AbstractStepImpl> type, final Map<String, Object> args) {
        return StaplerRequest.bind(type, JSONObject.fromObject(args));
    }

    /**
     * Step contexts hand out their values by class: run, listener, launcher, workspace and
     * environment. The environment is taken from the run once, when the context is made.
     */
    private static StepContext context(final WorkflowJob job, final int number, final Path work,
                                       final FilePath workspace, final StepContext.Body body) throws Exception {
        final Run<?, ?> run = new WorkflowRun(job, number, work.resolve("builds/pipeline-" + number).toFile(), Map.of());
        final Map<Class<?>, Object> values = new HashMap<>();
        values.put(Run.class, run);
        values.put(TaskListener.class, LISTENER);
        values.put(Launcher.class, new Launcher());
        values.put(FilePath.class, workspace);
        values.put(EnvVars.class, run.getEnvironment(LISTENER));
        return new StepContext(values, body);
    }

    private static String outcome(final StepContext context) {
        // Gives "success" when the step recorded no failure, otherwise "failure" followed by the
        // recorded exception.
        return context.getFailure() == null ? "success" : "failure " + context.getFailure();
    }

    /**
     * Keeps only keys starting with ALLURE_, except ALLURE_TOKEN, in the given order; for
     * {ALLURE_ENDPOINT=e, ALLURE_TOKEN=t, PATH=p} it returns {ALLURE_ENDPOINT=e}.
     */
    private static Map<String, String> allure(final Map<String, String> env) {
        final Map<String, String> shown = new LinkedHashMap<>();
        env.forEach((key, value) -> {
            if (key.startsWith("ALLURE_") && !key.equals("ALLURE_TOKEN")) {
                shown.put(key, value);
            }
        });
        return shown;
    }

    /**
     * Creates the folder if it is missing, waits 1.5 s and writes one small JSON result. The
     * nanoTime suffix gives each call its own file name, so repeated calls into the same folder
     * add files rather than overwrite one.
     */
    private static void writeResults(final FilePath workspace, final String folder) throws Exception {
        final Path results = Files.createDirectories(new File(workspace.getRemote(), folder).toPath());
        Thread.sleep(1500);
        Files.writeString(results.resolve("result-" + System.nanoTime() + ".json"), "{\"name\": \"a test\"}");
    }
}
