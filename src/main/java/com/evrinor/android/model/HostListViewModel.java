/*
 * Fetches the host list for one account on a background thread and exposes the outcome as
 * LiveData. getHosts submits a HostsCallable to the ViewModel's single-thread executor and hands
 * the Future to BzAPI.LiveDataDelegate, which updates the one MutableLiveData kept across calls.
 * The callable runs a blocking Retrofit request and turns each outcome (body, parsed server error,
 * I/O failure or empty response) into a BzAPI.Result, logging the elapsed time on the paths that
 * return.
 */
package com.evrinor.android.model;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.utils.LogUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

public class HostListViewModel extends ViewModel {
    private final static String TAG = HostListViewModel.class.getSimpleName();
    /**
     * There is one worker thread per ViewModel, so repeated getHosts calls run their requests one
     * after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private MutableLiveData<BzAPI.Result<List<Host>>> mHosts;

    /**
     * Always returns the same LiveData instance; with a null authorization no request starts, and
     * observers see only the previous result, if there is one.
     */
    public LiveData<BzAPI.Result<List<Host>>> getHosts(final Authorization authorization, final String hguid) {
        if (mHosts == null) {
            mHosts = new MutableLiveData<>();
        }

        if (authorization != null) {
            final Future<BzAPI.Result<List<Host>>> future = executor.submit(new HostsCallable(authorization, hguid));
            new BzAPI.LiveDataDelegate<List<Host>>("HostList").updateAsync(mHosts, future);
        }

        return mHosts;
    }

    @Override
    protected void onCleared() {
        // Lets requests already submitted finish but refuses new ones, so a submit from getHosts
        // after this point would be rejected by the executor.
        executor.shutdown();
    }

    public static class HostsCallable implements Callable<BzAPI.Result<List<Host>>> {
        private final Authorization authorization;
        private final String hguid;

        public HostsCallable(final Authorization authorization, final String hguid) {
            this.authorization = authorization;
            this.hguid = hguid;
        }

        @Override
        public BzAPI.Result<List<Host>> call() throws Exception {
            // Missing input is thrown rather than wrapped in a Result, so it surfaces to whoever
            // reads the Future instead of arriving as a Result value.
            if (this.authorization == null
                    || TextUtils.isEmpty(this.hguid)
                    || TextUtils.isEmpty(authorization.getClusterNum())
                    || TextUtils.isEmpty(authorization.getUserId())
                    || TextUtils.isEmpty(authorization.getAuthToken())) {
                throw new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR);
            }
            // The start time is taken before the call is built, so each logged duration covers
            // both building and executing the request.
            final long startDateInMilliseconds = System.currentTimeMillis();
            Call<List<Host>> listPrivateDeviceForBackupUserIdCall = BzRetrofit.getInstance()
                    .getClusterAuthorityAPI(authorization.getClusterNum())
                    .getHosts(authorization.getUserId(),
                            authorization.getAuthToken(),
                            authorization.getClusterNum(),
                            hguid);

            Response<List<Host>> response = null;
            try {
                response = listPrivateDeviceForBackupUserIdCall.execute();
            } catch (final IOException e) {
                LogUtils.getInstance().logAPI(LogUtils.Endpoint.HOSTS,
                        startDateInMilliseconds,
                        System.currentTimeMillis());
                return new BzAPI.Result<>(e);
            }

            if (response != null) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        LogUtils.getInstance().logAPI(LogUtils.Endpoint.HOSTS,
                                startDateInMilliseconds,
                                System.currentTimeMillis());

                        return new BzAPI.Result<>(response.body());
                    }
                    LogUtils.getInstance().logAPI(LogUtils.Endpoint.HOSTS,
                            startDateInMilliseconds,
                            System.currentTimeMillis());
                    return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
                } else if (response.errorBody() != null) {
                    LogUtils.getInstance().logAPI(LogUtils.Endpoint.HOSTS,
                            startDateInMilliseconds,
                            System.currentTimeMillis());

                    final Gson gson = new Gson();
                    // Gson returns null for an empty error body, and that case falls through to
                    // the shared VALUE_WAS_NULL_ERROR result below; malformed JSON is not caught
                    // here and leaves call() as an exception.
                    final BzError error = gson.fromJson(response.errorBody().charStream(), BzError.class);
                    if (error != null) {
                        return new BzAPI.Result<>(error);
                    }
                }
            }
            // Reached when there is no response, or when a non-2xx response has an empty error body
            // or none.
            LogUtils.getInstance().logAPI(LogUtils.Endpoint.HOSTS,
                    startDateInMilliseconds,
                    System.currentTimeMillis());

            return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
        }
    }
}
