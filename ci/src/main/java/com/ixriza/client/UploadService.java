/*
 * Declares the Retrofit endpoints of the upload flow. A job run is started or looked up, a session
 * is opened against it, result files are posted to that session, and the job run is stopped with a
 * status. The start and lookup calls answer with the same ExternalRunResponse ids.
 */
package com.ixriza.client;

import com.ixriza.client.dto.ExternalRunResponse;
import com.ixriza.client.dto.ExternalRunStartRequest;
import com.ixriza.client.dto.ExternalRunStopRequest;
import com.ixriza.client.dto.JobRunSessionRequest;
import com.ixriza.client.dto.TestSessionResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UploadService {

    @GET("api/upload/project/{projectId}/jobrun/{id}")
    Call<ExternalRunResponse> getJobRunByID(@Path("projectId") Long projectId, @Path("id") Long jobRunId);

    /**
     * Finds a job run by the caller's own job and job-run uids rather than by the server's id.
     */
    @GET("api/upload/jobrun")
    Call<ExternalRunResponse> getJobRunByUID(@Query("projectId") Long projectId, @Query("jobUid") String jobUid,
                                             @Query("jobRunUid") String jobRunUid);

    @POST("api/upload/jobrun/start")
    Call<ExternalRunResponse> startJobRun(@Body ExternalRunStartRequest request);

    /**
     * The stop request names the run by uids and carries one of the Status constants; the answer
     * has no body.
     */
    @POST("api/upload/jobrun/stop")
    Call<Void> stopJobRun(@Body ExternalRunStopRequest request);

    @POST("api/upload/session")
    Call<TestSessionResponse> createSession(@Body JobRunSessionRequest request);

    /**
     * The session id travels as its own text part, and each file travels as a separate part of the
     * same multipart body.
     */
    @Multipart
    @POST("api/upload/session/files")
    Call<Void> uploadFiles(@Part("sessionId") RequestBody sessionId, @Part List<MultipartBody.Part> files);
}
