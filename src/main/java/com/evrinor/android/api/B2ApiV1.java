/*
 * Retrofit interface for three B2 v1 calls: presenting credentials to re-authenticate, creating a
 * session and downloading a file by its id. The two POST calls take an untyped map as the JSON
 * body and parse the reply into B2PresentCredentials or B2CreateSession responses. Only
 * b2CreateSession sends no Authorization header, and the streamed download returns a raw
 * ResponseBody.
 */
package com.evrinor.android.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * B2 API#1.
 */
public interface B2ApiV1 {
    /**
     * Because it starts with a slash, Retrofit resolves these paths from the host root of the base
     * URL, not from any path the base URL already has.
     */
    String B2API = "/b2api/v1/";

    // Present credentials to re-auth.
    @POST(B2API + "b2_present_credentials/")
    @Headers("Content-Type: application/json")
    Call<B2PresentCredentials.Response> b2PresentCredentials(@Header("Authorization") String authToken,
                                                             @Body Map<String, Object> data);

    // Establish a new B2 session.
    @POST(B2API + "b2_create_session/")
    @Headers("Content-Type: application/json")
    Call<B2CreateSession.Response> b2CreateSession(@Body Map<String, Object> data);

    // Download a B2 file by fileId.
    @GET(B2API + "b2_download_file_by_id/")
    @Streaming
    Call<ResponseBody> b2DownloadFileById(@Header("Authorization") String authToken,
                                          @Query("fileId") String b2FileId);
}
