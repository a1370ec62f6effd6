/*
 * Declares the cluster-authority endpoints, a logout call and a host listing; BzRetrofit supplies
 * the base URL from a cluster number. The host request sends credentials as headers and the
 * cluster and device as query parameters.
 */
package com.evrinor.android.api;

import com.evrinor.android.model.Host;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface BzRetrofitClusterAuthorityAPI {

    @GET("/api/v2/logout")
    Call<Void> logout();

    @Headers("Content-Type: application/json")
    @GET("/api/v2/hosts")
    Call<List<Host>> getHosts(@Header("Account-Id") String accountId,
                              @Header("Authorization") String authToken,
                              @Query("cluster_num") String clusterNum,
                              @Query("bz_device_id") String deviceId);
}
