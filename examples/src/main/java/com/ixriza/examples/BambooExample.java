/*
 * Stands in for Bamboo so the Allure Bamboo plugin classes can run outside it. Plan settings are
 * filled through AllureServerConfigurator, validated, and copied into the chain's custom
 * configuration. Plan variables supply the build name, the build number, a browser value and a
 * launch id. The plan wrapper action runs first; then each job runs the start uploader task,
 * writes two result files and runs the stop task. Finally the action runs again with a results
 * summary.
 */
package com.ixriza.examples;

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

import io.qameta.allure.bamboo.ee.AllurePlanWrapperAction;
import io.qameta.allure.bamboo.ee.AllureStartUploaderTask;
import io.qameta.allure.bamboo.ee.AllureStopUploaderTask;
import io.qameta.allure.bamboo.ee.config.AllureServerConfigurator;
import io.qameta.allure.bamboo.ee.config.AllureUploadConfigurator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Does Bamboo's part for a plan with one stage and two jobs:
 * {@code BambooExample <endpoint> <token> <work folder>}. The plan reuses the seeded launch 10.
 */
public final class BambooExample {

    private BambooExample() {
    }

    public static void main(final String[] args) throws Exception {
        // The arguments are endpoint, token and work folder, in that order. The folder is made
        // absolute, so every job folder built from it is absolute too.
        final Path work = Paths.get(args[2]).toAbsolutePath();
        // One logger manager is shared by the action and every task.
        final BuildLoggerManager loggers = new BuildLoggerManager();

        final ImmutableChain chain = new ImmutableChain("DEMO-PLAN", "Demo plan", null);
        final BuildConfiguration planForm = new BuildConfiguration();
        final AllureServerConfigurator serverConfigurator = new AllureServerConfigurator();
        // The form is prepared before the example sets its own keys, so those keys replace
        // whatever the preparation put there.
        serverConfigurator.prepareConfigObject(planForm);
        planForm.setProperty("custom.allure.upload.enabled", "true");
        planForm.setProperty("custom.allure.server.endpoint", args[0]);
        planForm.setProperty("custom.allure.server.token", args[1]);
        planForm.setProperty("custom.allure.project.id", "1");
        // The tag list mixes a fixed tag with a reference to the browser plan variable defined
        // below.
        planForm.setProperty("custom.allure.launch.tags", "bamboo, ${browser}");
        // Validation errors are only printed; the example carries on either way.
        System.out.println("plan settings errors: " + serverConfigurator.validate(planForm).getErrors());
        // Only these six keys are copied into the plan's custom configuration. The launch name is
        // never set here, so it carries whatever the prepared form holds.
        for (String key : List.of("custom.allure.upload.enabled", "custom.allure.server.endpoint",
                "custom.allure.server.token", "custom.allure.project.id", "custom.allure.launch.name",
                "custom.allure.launch.tags")) {
            chain.getBuildDefinition().getCustomConfiguration().put(key, planForm.getString(key));
        }

        final CustomVariableContext variables = new CustomVariableContext();
        // The global variables give the plan name and build number 12; browser and
        // ALLURE_LAUNCH_ID are plan variables, the latter naming launch 10.
        variables.getVariableContexts().put("buildPlanName", new VariableDefinitionContext("Demo - Plan", VariableType.GLOBAL));
        variables.getVariableContexts().put("buildNumber", new VariableDefinitionContext("12", VariableType.GLOBAL));
        variables.getVariableContexts().put("browser", new VariableDefinitionContext("chromium", VariableType.PLAN));
        variables.getVariableContexts().put("ALLURE_LAUNCH_ID", new VariableDefinitionContext("10", VariableType.PLAN));

        // The chain context's key DEMO-PLAN-12 matches the execution's key and build number 12,
        // and each job context takes this context as its parent.
        final BuildContext chainContext = new BuildContext(null, new PlanResultKey("DEMO-PLAN-12"),
                chain.getBuildDefinition(), work.toFile());
        // Job keys are the plan key, a job part and the build number, for example
        // DEMO-PLAN-UNIT-12; both jobs run in the single stage.
        final List<BuildContext> jobs = List.of(job(chainContext, "DEMO-PLAN-UNIT-12", work),
                job(chainContext, "DEMO-PLAN-UI-12", work));
        final ChainExecution execution = new ChainExecution(new PlanResultKey("DEMO-PLAN-12"), 12, "manual",
                List.of(new StageExecution(List.of(new BuildExecution(jobs.get(0)), new BuildExecution(jobs.get(1))))));

        // The last argument supplies Bamboo's base URL through a lambda.
        final AllurePlanWrapperAction action = new AllurePlanWrapperAction(loggers, variables,
                () -> new AdministrationConfiguration("http://127.0.0.1/bamboo"));
        // This first call, given only the execution, comes before any job task.
        action.execute(chain, execution);
        for (BuildContext job : jobs) {
            // Each job runs start, then writes its results, then runs stop, in that order. The job
            // result's custom build data is printed after start to show what the task left there.
            final AllureStartUploaderTask start = new AllureStartUploaderTask(loggers);
            start.init(job);
            start.call();
            System.out.println(job.getPlanResultKey().getKey() + " build data: " + job.getCurrentResult().getCustomBuildData());
            // Results go under the work folder, the job key and target/allure-results, for example
            // DEMO-PLAN-UI-12/target/allure-results.
            final Path results = Files.createDirectories(work.resolve(job.getPlanResultKey().getKey()).resolve("target/allure-results"));
            Files.writeString(results.resolve("result-1.json"), "{\"name\": \"first\"}");
            Files.writeString(results.resolve("result-2.json"), "{\"name\": \"second\"}");
            final AllureStopUploaderTask stop = new AllureStopUploaderTask(loggers);
            stop.init(job);
            stop.call();
        }
        // The second call, with a results summary, comes after every job has stopped.
        action.execute(chain, new ChainResultsSummary(), execution);
    }

    /**
     * Builds a job context under the chain context, with its own empty build definition and the
     * folder work/key. Only the results-directory setting is copied, from a form prepared by
     * AllureUploadConfigurator.
     */
    private static BuildContext job(final BuildContext chain, final String key, final Path work) {
        final BuildConfiguration form = new BuildConfiguration();
        new AllureUploadConfigurator().prepareConfigObject(form);
        final BuildContext job = new BuildContext(chain, new PlanResultKey(key), new BuildDefinition(),
                work.resolve(key).toFile());
        job.getBuildDefinition().getCustomConfiguration()
                .put("custom.allure.results.directory", form.getString("custom.allure.results.directory"));
        return job;
    }
}
