/*
 * Wraps each ServerApi call in execute, which runs it on the calling thread and returns the
 * decoded body. Failures never come back as values: execute turns them into ServerClientException,
 * so callers only need to catch that one type.
 */
package com.ixriza.client;

import com.ixriza.client.dto.Account;
import com.ixriza.client.dto.CreateLaunchEvent;
import com.ixriza.client.dto.Execution;
import com.ixriza.client.dto.Job;
import com.ixriza.client.dto.Launch;
import com.ixriza.client.dto.Page;
import com.ixriza.client.dto.Project;
import com.ixriza.client.dto.StartExecutionEvent;
import com.ixriza.client.dto.StopExecutionEvent;
import com.ixriza.client.dto.TestCase;
import com.ixriza.client.dto.TestCaseId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Blocking calls over ServerApi. Every unsuccessful answer or transport failure is thrown as
 * ServerClientException.
 */
public class ServerClient {

    private final ServerApi api;

    public ServerClient(final ServerApi api) {
        this.api = api;
    }

    public Account getAccount() {
        return execute(api.getAccount());
    }

    public List<Project> listProjects() {
        return execute(api.listProjects());
    }

    public Launch findLaunch(final Long launchId) {
        return execute(api.findLaunch(launchId));
    }

    public Launch createLaunch(final CreateLaunchEvent event) {
        return execute(api.createLaunch(event));
    }

    public Job findOrCreateJob(final Job job) {
        return execute(api.findOrCreateJob(job));
    }

    public Execution findExecution(final Long executionId) {
        return execute(api.findExecution(executionId));
    }

    public Execution startExecution(final StartExecutionEvent event) {
        return execute(api.startExecution(event));
    }

    public Execution stopExecution(final StopExecutionEvent event) {
        return execute(api.stopExecution(event));
    }

    /**
     * Each regular file goes as a "file" part named after its last path element.
     */
    public void uploadFiles(final Long executionId, final List<Path> files) {
        // Every file is read into memory before the request is made; a read failure stops the
        // upload before anything is sent.
        final List<MultipartBody.Part> parts = new ArrayList<>();
        try {
            for (Path file : files) {
                // Anything that isn't a regular file, such as a folder or a missing path, is left
                // out without an error.
                if (Files.isRegularFile(file)) {
                    final RequestBody body = RequestBody.create(Files.readAllBytes(file), MediaType.parse("*/*"));
                    parts.add(MultipartBody.Part.createFormData("file", file.getFileName().toString(), body));
                }
            }
        } catch (IOException e) {
            throw new ServerClientException("Can't read files to upload", e);
        }
        // The body of a Call<Void> is null, so nothing is returned.
        execute(api.uploadFiles(executionId, parts));
    }

    public List<TestCaseId> getExecutionPlan(final Long executionId) {
        return execute(api.getExecutionPlan(executionId));
    }

    public Page<TestCase> findTestCasesByRql(final Long projectId, final String rql, final int page, final int size) {
        return execute(api.findTestCasesByRql(projectId, rql, page, size));
    }

    private static <T> T execute(final Call<T> call) {
        final Response<T> response;
        try {
            // Blocks the calling thread until the answer arrives.
            response = call.execute();
        } catch (IOException e) {
            // IOException covers failing to connect or losing the connection; the message includes
            // the cause's text.
            throw new ServerClientException("Can't connect to the server: " + e.getMessage(), e);
        }
        if (!response.isSuccessful()) {
            throw new ServerClientException(String.format("Server answered %d %s for %s",
                    response.code(), response.message(), call.request().url()));
        }
        // A successful answer with no content gives a null body.
        return response.body();
    }
}
