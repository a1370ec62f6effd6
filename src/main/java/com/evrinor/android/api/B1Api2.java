/*
 * Retrofit interface for the B1 tree service, where every operation is a JSON POST to the same
 * path and the request body type selects the operation. Each call sends an Authorization token and
 * an encoded Account-Id header. Bodies and typed responses go through whatever converter the
 * Retrofit instance is built with. downloadFile is marked @Streaming and returns the raw
 * ResponseBody, so the content is not buffered in memory first and the caller must read and close
 * it.
 */
package com.evrinor.android.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * B1 API#2.
 */
public interface B1Api2 {
    /**
     * The leading slash makes Retrofit resolve this path from the host root of the base URL,
     * dropping any path segment the base URL has.
     */
    String B1_TREE_API = "/api2/user_b1_build_file_tree/";

    @POST(B1_TREE_API)
    @Headers({"Content-Type: application/json"})
    Call<BzAPI.FileInfo.Response> fileInfo(@Header("Authorization") String authToken,
                                           @Header("Account-Id") String encodedAccountId,
                                           @Body BzAPI.FileInfo.Request request);

    @POST(B1_TREE_API)
    @Headers({"Content-Type: application/json"})
    Call<BzAPI.FoldersAndFiles.Response> foldersAndFiles(@Header("Authorization") String authToken,
                                                         @Header("Account-Id") String encodedAccountId,
                                                         @Body BzAPI.FoldersAndFiles.Request request);

    /**
     * Same endpoint as the calls above, but the result is left as raw bytes instead of a parsed
     * BzAPI type.
     */
    @POST(B1_TREE_API)
    @Headers({"Content-Type: application/json"})
    @Streaming
    Call<ResponseBody> downloadFile(@Header("Authorization") String authToken,
                                    @Header("Account-Id") String encodedAccountId,
                                    @Body BzAPI.DownloadFile.Request request);

    @POST(B1_TREE_API)
    @Headers({"Content-Type: application/json"})
    Call<BzAPI.LoadTree.Response> loadTree(@Header("Authorization") String authToken,
                                           @Header("Account-Id") String encodedAccountId,
                                           @Body BzAPI.LoadTree.Request request);

    @POST(B1_TREE_API)
    @Headers({"Content-Type: application/json"})
    Call<BzAPI.Search.Response> search(@Header("Authorization") String authToken,
                                       @Header("Account-Id") String encodedAccountId,
                                       @Body BzAPI.Search.Request request);
}
