/*
 * Requests the backup file tree of one host and publishes the response or failure through a
 * LiveData kept across calls. getTree runs a LoadTreeCallable on a fresh single-thread executor
 * and hands its Future to BzAPI.LiveDataDelegate. The callable builds a LoadTree request from the
 * account's cluster and the host's hguid and encryption key hex, executes it through Retrofit, and
 * maps each outcome to a BzAPI.Result.
 */
package com.evrinor.android.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evrinor.android.api.B1Api2;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.api.BzRetrofit;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

public class LoadTreeViewModel extends ViewModel {
    private final static String TAG = LoadTreeViewModel.class.getSimpleName();

    private MutableLiveData<BzAPI.Result<BzAPI.LoadTree.Response>> mLoadTree;

    public LiveData<BzAPI.Result<BzAPI.LoadTree.Response>> getTree(final Authorization authorization, final Host host) {
        if (mLoadTree == null) {
            mLoadTree = new MutableLiveData<>();
        }

        if (authorization != null) {
            // A new executor is made per call; calling shutdown right after submit still lets the
            // queued task run, and the thread ends once it finishes, so onCleared has nothing to
            // close.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            final Future<BzAPI.Result<BzAPI.LoadTree.Response>> future = executor.submit(new LoadTreeCallable(authorization, host));
            executor.shutdown();
            new BzAPI.LiveDataDelegate<BzAPI.LoadTree.Response>("LoadTree").updateAsync(mLoadTree, future);
        }

        return mLoadTree;
    }

    private static class LoadTreeCallable implements Callable<BzAPI.Result<BzAPI.LoadTree.Response>> {
        private final Authorization authorization;
        private final Host host;

        public LoadTreeCallable(final Authorization authorization, final Host host) {
            this.authorization = authorization;
            this.host = host;
        }

        @Override
        public BzAPI.Result<BzAPI.LoadTree.Response> call() {
            B1Api2 b1BackupTreeAPI = BzRetrofit.getInstance().getB1TreeAPI();
            BzAPI.LoadTree.Request request = new BzAPI.LoadTree.Request.Builder()
                    .clusterNum(authorization.getClusterNum())
                    .hexPek(host.getPrivateEncryptionKeyHex())
                    .hguid(host.getHguid())
                    .build();
            Call<BzAPI.LoadTree.Response> loadTree = b1BackupTreeAPI.loadTree(authorization.getAuthToken(), authorization.getUserId(), request);
            Response<BzAPI.LoadTree.Response> response;
            try {
                response = loadTree.execute();
            } catch (final IOException e) {
                return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.IO_ERROR));
            } catch (final NumberFormatException e) {
                return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.NUMBER_PARSE_ERROR));
            } catch (final Exception e) {
                return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR));
            }

            if (response != null) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        return new BzAPI.Result<>(response.body());
                    }
                } else if (response.errorBody() != null) {
                    final Gson gson = new Gson();
                    final BzError error = gson.fromJson(response.errorBody().charStream(), BzError.class);
                    // The parsed server error is passed on unchanged as the Result's error.
                    return new BzAPI.Result<>(error);
                }
            }

            // Reached for a successful response with no body and for a failed response with no
            // error body.
            return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
        }
    }
}
