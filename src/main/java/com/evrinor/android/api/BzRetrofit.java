/*
 * Builds and caches Retrofit service proxies for the app's HTTP APIs, all sharing one OkHttpClient
 * created on first use. The single instance from getInstance holds the cached proxies, and each
 * getter builds its proxy lazily and returns the cached one afterwards. The B2 proxy follows the
 * authorization API URL and is rebuilt when that URL changes. The cluster-authority and
 * tree-browsing proxies keep the base URL they were first built with. Until a stored authorization
 * supplies a tree-browsing URL, the tree-browsing getters return null.
 */
package com.evrinor.android.api;

import android.text.TextUtils;

import com.evrinor.android.BuildConfig;
import com.evrinor.android.loader.SynchronousCallAdapterFactory;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BzRetrofit {
    private static final String TAG = BzRetrofit.class.getSimpleName();

    /**
     * Created lazily by getInstance and never reset here, so the cached proxies and base URLs
     * persist for as long as the process holds this class.
     */
    private static BzRetrofit bzRetrofit;
    private static OkHttpClient theOkHttpClient;            // re-used

    private B2ApiV1 b2ApiV1json;
    private B2ApiV1 b2ApiV1binary;
    private B1Api2 b1Api2json;
    private B1Api2 b1Api2binary;
    /**
     * Base URL used by the previous getB2ApiV1 call, compared with the current one to decide
     * whether the cached proxy must be rebuilt.
     */
    private String baseUrl = "";
    private BzRetrofitClusterAuthorityAPI bzRetrofitClusterAuthorityAPI;

    private BzRetrofit() {
    }

    public static BzRetrofit getInstance() {
        if (bzRetrofit == null) {
            bzRetrofit = new BzRetrofit();
        }

        return bzRetrofit;
    }

    public BzRetrofitClusterAuthorityAPI getClusterAuthorityAPI(final String clusterNum) {
        if (bzRetrofitClusterAuthorityAPI == null) {
            // clusterNum is only read on the first call; later calls return the cached proxy even
            // when given a different cluster number.
            String baseurl = String.format(BzLegacyAPI.DEFAULT_CLUSTER_AUTHORITY_URL_PATTERN, clusterNum);
            bzRetrofitClusterAuthorityAPI = new Retrofit.Builder()
                    .client(getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(baseurl)
                    .build()
                    .create(BzRetrofitClusterAuthorityAPI.class);
        }

        return bzRetrofitClusterAuthorityAPI;
    }

    public B2ApiV1 getB2ApiV1() {
        String baseUrlPrevious = baseUrl;
        // Falls back to the build-time SSO URL while no authorization API URL is known. Example: a
        // first call before an API URL exists builds against SSO_URL; once V5Authorization reports
        // an API URL, the next call sees the two URLs differ and builds a new proxy.
        baseUrl = ((V5Authorization.getApiURL() == null) ? BuildConfig.SSO_URL : V5Authorization.getApiURL());
        if (b2ApiV1json == null || !baseUrlPrevious.equals(baseUrl)) {
            final OkHttpClient okHttpClient = getOkHttpClient();
            b2ApiV1json = new Retrofit.Builder()
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(baseUrl)
                    .build()
                    .create(B2ApiV1.class);
        }
        return b2ApiV1json;
    }

    public B1Api2 getB1TreeAPI() {
        String treeBrowsingUrl = getTreeBrowsingUrl();
        if (!TextUtils.isEmpty(treeBrowsingUrl)) {
            // Built only once, so later calls reuse it even if the stored tree-browsing URL
            // changes; if the URL is empty and nothing was built yet, the method returns null.
            if (b1Api2json == null) {
                final OkHttpClient okHttpClient = getOkHttpClient();
                b1Api2json = new Retrofit.Builder()
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(SynchronousCallAdapterFactory.create())
                        .baseUrl(treeBrowsingUrl)
                        .build()
                        .create(B1Api2.class);
            }
        }
        return b1Api2json;
    }

    /**
     * Same as getB1TreeAPI but without the synchronous call adapter, cached in its own field so
     * both variants can exist side by side.
     */
    public B1Api2 getB1TreeAPIWithoutCallAdapter() {
        String treeBrowsingUrl = getTreeBrowsingUrl();
        if (!TextUtils.isEmpty(treeBrowsingUrl)) {
            if (b1Api2binary == null) {
                final OkHttpClient okHttpClient = getOkHttpClient();
                b1Api2binary = new Retrofit.Builder()
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(treeBrowsingUrl)
                        .build()
                        .create(B1Api2.class);
            }
        }
        return b1Api2binary;
    }

    private String getTreeBrowsingUrl() {
        // Null when no authorization is stored, which makes both tree-browsing getters skip
        // building.
        Authorization authorization = SessionManager.getAuthorization(BackblazeApplication.get().getApplicationContext());
        return (authorization != null) ? authorization.getTreeBrowsingUrl() : null;
    }

    /**
     * @return the sole OkHttpClient that'll be shared between all the retrofit api's
     */
    private OkHttpClient getOkHttpClient() {
        if (theOkHttpClient == null) {
            theOkHttpClient = makeOkHttpClient(null);
        }

        return theOkHttpClient;
    }

    /**
     * Make a client without any of the application specific credentials.
     * @param interceptors optional interceptors to add to the client
     */
    private OkHttpClient makeOkHttpClient(final List<Interceptor> interceptors) {
        // Cookies set by any response are kept in memory and sent back on later requests made
        // through every API sharing this client.
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        final JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Each timeout is ten minutes, so a stalled connect, write or read is abandoned only after
        // that long.
        builder.connectTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .cookieJar(cookieJar);

        // getOkHttpClient passes null, so the shared client has no interceptors.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }

        return builder.build();
    }
}
