package com.ixriza.client;

import com.ixriza.client.dto.TestCaseInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JobRunService {

    /**
     * With selector set, each test case carries its full name as its selector.
     */
    @GET("api/jobrun/{id}/testplan")
    Call<List<TestCaseInfo>> getTestPlan(@Path("id") Long jobRunId, @Query("selector") boolean selector);
}
