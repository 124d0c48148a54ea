/*
 * Declares a Retrofit call that fetches one page of a project's test cases matching an RQL filter
 * string, given a zero-or-more page index and a page size.
 */
package com.ixriza.client;

import com.ixriza.client.dto.Page;
import com.ixriza.client.dto.TestCase;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TestCaseService {

    @GET("api/testcase/rql")
    Call<Page<TestCase>> findByRql(@Query("projectId") Long projectId, @Query("rql") String rql,
                                   @Query("page") int page, @Query("size") int size);
}
