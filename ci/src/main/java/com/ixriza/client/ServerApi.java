/*
 * Retrofit interface for the server's REST calls; paths have no leading slash, so they resolve
 * under the base URL, including any path the endpoint carries. Methods only build calls;
 * ServerClient executes them.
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

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The older API: launches, jobs and executions. ServerClient wraps it.
 */
public interface ServerApi {

    @GET("api/user/me")
    Call<Account> getAccount();

    @GET("api/project")
    Call<List<Project>> listProjects();

    @GET("api/launch/{id}")
    Call<Launch> findLaunch(@Path("id") Long launchId);

    @POST("api/launch")
    Call<Launch> createLaunch(@Body CreateLaunchEvent event);

    @POST("api/job")
    Call<Job> findOrCreateJob(@Body Job job);

    @GET("api/execution/{id}")
    Call<Execution> findExecution(@Path("id") Long executionId);

    @POST("api/execution/start")
    Call<Execution> startExecution(@Body StartExecutionEvent event);

    @POST("api/execution/stop")
    Call<Execution> stopExecution(@Body StopExecutionEvent event);

    /**
     * Multipart upload; each part carries its own field name, file name and body, as built in
     * ServerClient.uploadFiles.
     */
    @Multipart
    @POST("api/execution/{id}/upload")
    Call<Void> uploadFiles(@Path("id") Long executionId, @Part List<MultipartBody.Part> files);

    @GET("api/execution/{id}/plan")
    Call<List<TestCaseId>> getExecutionPlan(@Path("id") Long executionId);

    /**
     * Paged RQL search within one project; page and size are sent as query parameters.
     */
    @GET("api/testcase/rql")
    Call<Page<TestCase>> findTestCasesByRql(@Query("projectId") Long projectId, @Query("rql") String rql,
                                            @Query("page") int page, @Query("size") int size);
}
