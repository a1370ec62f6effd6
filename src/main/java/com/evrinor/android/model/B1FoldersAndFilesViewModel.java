/*
 * Fetches the contents of one B1 folder on a given host and exposes the outcome as a LiveData of
 * BzAPI.Result. getFoldersAndFiles builds a FoldersAndFilesCallable and runs it on a fresh
 * single-thread executor. It passes the resulting Future to a LiveDataDelegate, which posts into
 * the shared LiveData. The callable makes a blocking Retrofit call and maps its outcome to a
 * Result holding the body, a parsed BzError, an IOException or a VALUE_WAS_NULL_ERROR exception.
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

public class B1FoldersAndFilesViewModel extends ViewModel {
    private static final String TAG = B1FoldersAndFilesViewModel.class.getSimpleName();

    private MutableLiveData<BzAPI.Result<BzAPI.FoldersAndFiles.Response>> mFoldersAndFiles;

    public LiveData<BzAPI.Result<BzAPI.FoldersAndFiles.Response>> getFoldersAndFiles(
            Authorization authorization,
            Host host,
            BzAPI.Folder folder)
    {
        // The LiveData is created once and reused, so every call returns the same object and
        // observers see each new fetch posted into it.
        if (mFoldersAndFiles == null) {
            mFoldersAndFiles = new MutableLiveData<>();
        }

        // If any argument is null no fetch starts, and the existing LiveData is returned still
        // holding whatever it last held.
        if (authorization != null && host != null && folder != null) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<BzAPI.Result<BzAPI.FoldersAndFiles.Response>> callable =
                    new FoldersAndFilesCallable(authorization, host, folder);

            Future<BzAPI.Result<BzAPI.FoldersAndFiles.Response>> future =
                    executorService.submit(callable);
            // shutdown lets the submitted task finish while refusing further work, so this
            // per-call executor's thread ends after the one fetch.
            executorService.shutdown();

            final BzAPI.LiveDataDelegate<BzAPI.FoldersAndFiles.Response> delegate =
                    new BzAPI.LiveDataDelegate<>("FoldersAndFiles");
            delegate.updateAsync(mFoldersAndFiles, future);
        }
        return mFoldersAndFiles;
    }

    private static class FoldersAndFilesCallable implements Callable<BzAPI.Result<BzAPI.FoldersAndFiles.Response>> {
        private final Authorization authorization;
        private final Host host;
        private final BzAPI.Folder folder;

        public FoldersAndFilesCallable(Authorization authorization, Host host, BzAPI.Folder folder) {
            this.authorization = authorization;
            this.host = host;
            this.folder = folder;
        }

        @Override
        public BzAPI.Result<BzAPI.FoldersAndFiles.Response> call() throws Exception {
            B1Api2 b1TreeAPI = BzRetrofit.getInstance().getB1TreeAPI();
            BzAPI.FoldersAndFiles.Request request = new BzAPI.FoldersAndFiles.Request.Builder()
                    .folderId(folder.folderId)
                    .clusterNum(authorization.getClusterNum())
                    .hguid(host.getHguid())
                    .build();
            Call<BzAPI.FoldersAndFiles.Response> folderAndFilesCall = b1TreeAPI.foldersAndFiles(
                    authorization.getAuthToken(),
                    authorization.getUserId(),
                    request
            );

            Response<BzAPI.FoldersAndFiles.Response> foldersAndFilesResponse;
            try {
                // execute blocks, which is why call() runs on the executor thread; a network
                // failure becomes an error Result rather than escaping call().
                foldersAndFilesResponse = folderAndFilesCall.execute();
            } catch (IOException e) {
                return new BzAPI.Result<>(e);
            }

            if (foldersAndFilesResponse != null) {
                if (foldersAndFilesResponse.isSuccessful()) {
                    if (foldersAndFilesResponse.body() != null) {
                        return new BzAPI.Result<>(foldersAndFilesResponse.body());
                    }
                } else {
                    // A non-2xx response that has an error body is parsed from JSON into a
                    // BzError.
                    if (foldersAndFilesResponse.errorBody() != null) {
                        BzError bzError = new Gson().fromJson(
                                foldersAndFilesResponse.errorBody().charStream(),
                                BzError.class);
                        return new BzAPI.Result<>(bzError);
                    }
                }
            }
            // Reached for a null response, a successful response with no body, or a failure with
            // no error body.
            return new BzAPI.Result<>(
                    new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
        }
    }

}
