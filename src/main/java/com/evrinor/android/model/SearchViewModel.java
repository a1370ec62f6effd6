/*
 * Runs a file search for one host off the main thread and exposes the outcome as LiveData.
 * getSearchResults submits a SearchCallable to the application thread pool and gives the resulting
 * Future to a LiveDataDelegate, which updates the shared MutableLiveData. The callable builds the
 * request, runs it synchronously through Retrofit, and wraps the outcome in a BzAPI.Result. That
 * outcome is the response body, a parsed error body, an IOException, or a VALUE_WAS_NULL_ERROR
 * exception.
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
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.StringUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

public class SearchViewModel extends ViewModel {

    private final static String TAG = SearchViewModel.class.getSimpleName();
    /**
     * Created on the first call and then reused, so every search posts into the same LiveData
     * object, and observers of an earlier returned instance also receive later results.
     */
    private MutableLiveData<BzAPI.Result<BzAPI.Search.Response>> searchResults;

    public LiveData<BzAPI.Result<BzAPI.Search.Response>> getSearchResults(Authorization authorization, Host selectedHost, String searchKeyword) {
        if (searchResults == null) {
            searchResults = new MutableLiveData<>();
        }
        // Each call submits a new task; nothing here cancels a search that is still running.
        Callable<BzAPI.Result<BzAPI.Search.Response>> searchCallable = new SearchCallable(authorization, selectedHost, searchKeyword);
        Future<BzAPI.Result<BzAPI.Search.Response>> future = BackblazeApplication.getThreadPool().submit(searchCallable);

        // Post the data in a background thread.
        BzAPI.LiveDataDelegate<BzAPI.Search.Response> delegate = new BzAPI.LiveDataDelegate<>("Search");
        delegate.updateAsync(searchResults, future);

        return searchResults;
    }

    private static class SearchCallable implements Callable<BzAPI.Result<BzAPI.Search.Response>> {
        private final String searchKeyword;
        private final Host host;
        private final Authorization auth;

        public SearchCallable(Authorization authorization, Host selectedHost, String keyword) {
            searchKeyword = keyword;
            host = selectedHost;
            auth = authorization;
        }

        @Override
        public BzAPI.Result<BzAPI.Search.Response> call() throws Exception {
            B1Api2 searchApi = BzRetrofit.getInstance().getB1TreeAPI();

            BzAPI.Search.Request searchRequest =
                    new BzAPI.Search.Request.Builder().searchKeyword(searchKeyword)
                            .hexTopLevelDriveName(StringUtil.toHexString(host.getDisplayName()))
                            .clusterNum(auth.getClusterNum())
                            .hguid(host.getHguid())
                            .build();

            Call<BzAPI.Search.Response> searchCall = searchApi.search(
                    auth.getAuthToken(),
                    auth.getUserId(),
                    searchRequest);

            Response<BzAPI.Search.Response> searchResponse;
            try {
                // execute() blocks, which is acceptable because call() runs on a pool thread. A
                // network IOException is returned as a Result, not thrown.
                searchResponse = searchCall.execute();
            } catch (IOException ex) {
                return new BzAPI.Result<>(ex);
            }

            // A successful response with a body returns that body. An unsuccessful response with
            // an error body returns a parsed BzError. A successful response without a body, or a
            // failed response without an error body, falls through to the VALUE_WAS_NULL_ERROR
            // result at the end.
            if (searchResponse != null) {
                if (searchResponse.isSuccessful()) {
                    if (searchResponse.body() != null) {
                        if (searchResponse.body().fileList != null) {
                            addMissingHostToFiles(host, searchResponse.body().fileList);
                        }
                        return new BzAPI.Result<>(searchResponse.body());
                    }
                } else {
                    if (searchResponse.errorBody() != null) {
                        // The error body is read as JSON into BzError. A malformed body makes Gson
                        // throw an unchecked exception, which escapes call() and surfaces through
                        // the Future.
                        BzError err = new Gson().fromJson(searchResponse.errorBody().charStream(), BzError.class);
                        return new BzAPI.Result<>(err);
                    }
                }
            }

            return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
        }

        /**
         * Sets the given host on every search result that has none.
         * @param host BzAPI.Host representation
         * @param fileList search result
         */
        private void addMissingHostToFiles(Host host, List<BzAPI.File> fileList) {
            for (BzAPI.File f : fileList) {
                if (f.getHost() == null) {
                    // Changes the response's own file objects in place, before the body is wrapped
                    // and returned; files that already carry a host keep it.
                    f.host = host;
                }
            }
        }
    }
}
