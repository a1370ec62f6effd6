/*
 * Loads a user's backup hosts and storage buckets in parallel on the application thread pool and
 * merges them into one observable result. getHostsAndBuckets wires a MediatorLiveData to two
 * long-lived source LiveData fields. It then starts a HostsCallable and, only when bucket access
 * is enabled, a BucketsCallable, handing each Future to BzAPI.LiveDataDelegate to fill the
 * matching source. Whenever a source changes, its observer refreshes the shared hosts or buckets
 * list and posts a HostsAndBuckets holding both. getBuckets reuses the same bucket source, so a
 * bucket refresh started there also reaches any mediator returned earlier.
 */
package com.evrinor.android.model;

import android.text.TextUtils;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.b2.client.B2StorageClient;
import com.evrinor.b2.client.structures.B2Bucket;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

public class HostsAndBucketsViewModel extends ViewModel {
    private final static String TAG = HostsAndBucketsViewModel.class.getSimpleName();

    private MutableLiveData<BzAPI.Result<List<B2Bucket>>> bucketsMutableLiveData;
    private MutableLiveData<BzAPI.Result<List<Host>>> hostsMutableLiveData;
    /**
     * The source observers refill these lists in place, and every posted HostsAndBuckets points at
     * these same list objects, so a value emitted earlier shows later contents too; the
     * synchronized wrapper guards single calls such as clear or addAll, not the pair together.
     */
    private List<Host> hosts = Collections.synchronizedList(new ArrayList<Host>());
    private List<B2Bucket> buckets = Collections.synchronizedList(new ArrayList<B2Bucket>());

    /**
     * Runs on the application-wide pool rather than a private executor; a null authorization skips
     * the request and returns the existing LiveData.
     */
    public MutableLiveData<BzAPI.Result<List<B2Bucket>>> getBuckets(final B2PersistableAccountAuthorization b2AccountAuthorization) {
        if (bucketsMutableLiveData == null) {
            bucketsMutableLiveData = new MutableLiveData<>();
        }
        if (b2AccountAuthorization != null) {
            final Future<BzAPI.Result<List<B2Bucket>>> future = BackblazeApplication.getThreadPool().submit(new BucketsCallable(b2AccountAuthorization));
            new BzAPI.LiveDataDelegate<List<B2Bucket>>("BucketList").updateAsync(bucketsMutableLiveData, future);
        }

        return bucketsMutableLiveData;
    }

    /**
     * Each call builds a new mediator, but its sources are fields shared with getBuckets and with
     * earlier calls.
     */
    public MediatorLiveData<BzAPI.Result<HostsAndBuckets>> getHostsAndBuckets(final Authorization bzAuthorization,
                                                                              final String hguid,
                                                                              final B2PersistableAccountAuthorization b2AccountAuthorization) {
        if (hostsMutableLiveData == null) {
            hostsMutableLiveData = new MutableLiveData<>();
        }

        // Combines the host and bucket results into a single LiveData.
        final MediatorLiveData<BzAPI.Result<HostsAndBuckets>> mediatorLiveData = new MediatorLiveData<>();
        // A MediatorLiveData observes its sources only while it has an active observer, and a
        // newly added source replays its latest value, so a result from an earlier call is posted
        // again once this mediator becomes active.
        mediatorLiveData.addSource(hostsMutableLiveData, new Observer<BzAPI.Result<List<Host>>>() {
            @Override
            public void onChanged(BzAPI.Result<List<Host>> result) {
                // Only a successful host result updates the list. A host error is posted as is,
                // like the bucket observer's.
                if (result != null && result.success != null) {
                    hosts.clear();
                    hosts.addAll(result.success);
                    // Example: hosts arrive first with 3 entries while buckets are still empty, so
                    // this posts 3 hosts and 0 buckets; when 2 buckets arrive later, the bucket
                    // observer posts 3 and 2. postValue delivers only the last value if several
                    // are posted before the main thread runs.
                    mediatorLiveData.postValue(new BzAPI.Result<>(new HostsAndBuckets(hosts, buckets)));
                } else if (result != null && result.error != null) {
                    mediatorLiveData.postValue(new BzAPI.Result<HostsAndBuckets>(result.error));
                } else if (result != null && result.throwable != null) {
                    mediatorLiveData.postValue(new BzAPI.Result<HostsAndBuckets>(result.throwable));
                }
            }
        });
        if (bucketsMutableLiveData == null) {
            bucketsMutableLiveData = new MutableLiveData<>();
        }
        // Unlike the host observer, this one has no branch for result.error, so a bucket Result
        // that carries only a parsed server error posts nothing.
        mediatorLiveData.addSource(bucketsMutableLiveData, new Observer<BzAPI.Result<List<B2Bucket>>>() {
            @Override
            public void onChanged(BzAPI.Result<List<B2Bucket>> result) {
                if (result != null) {
                    if (result.success != null) {
                        buckets.clear();
                        buckets.addAll(result.success);
                        mediatorLiveData.postValue(new BzAPI.Result<>(new HostsAndBuckets(hosts, buckets)));
                    } else if (result.throwable != null) {
                        mediatorLiveData.postValue(new BzAPI.Result<HostsAndBuckets>(result.throwable));
                    }
                }
            }
        });

        Future<BzAPI.Result<List<Host>>> hostsFuture = null;
        Future<BzAPI.Result<List<B2Bucket>>> b2BucketsFuture = null;
        if (bzAuthorization != null) {
            hostsFuture = BackblazeApplication.getThreadPool().submit(new HostsCallable(bzAuthorization, hguid));
        }
        // With bucket access disabled no bucket request is made, and merged results carry whatever
        // the buckets list already holds, which is empty on first use.
        if (b2AccountAuthorization != null && b2AccountAuthorization.getB2Enabled()) {
            b2BucketsFuture = BackblazeApplication.getThreadPool().submit(new BucketsCallable(b2AccountAuthorization));
        }

        // Both requests are already running on the pool by this point; the delegates only route
        // each finished Result into its source.
        if (hostsFuture != null) {
            new BzAPI.LiveDataDelegate<List<Host>>("HostList2").updateAsync(hostsMutableLiveData, hostsFuture);
        }
        if (b2BucketsFuture != null) {
            new BzAPI.LiveDataDelegate<List<B2Bucket>>("BucketList").updateAsync(bucketsMutableLiveData, b2BucketsFuture);
        }

        return mediatorLiveData;
    }

    public static class BucketsCallable implements Callable<BzAPI.Result<List<B2Bucket>>> {
        B2PersistableAccountAuthorization b2AccountAuthorization;

        public BucketsCallable(final B2PersistableAccountAuthorization b2AccountAuthorization) {
            this.b2AccountAuthorization = b2AccountAuthorization;
        }

        @Override
        public BzAPI.Result<List<B2Bucket>> call() {
            final long startDateInMilliseconds = System.currentTimeMillis();
            // Try-with-resources closes the client on every path, and any exception, whether from
            // creating the client, listing buckets or closing, is logged and returned as a Result
            // instead of being thrown.
            try (B2StorageClient b2StorageClient = BackblazeApplication.getB2StorageClient(b2AccountAuthorization)) {
                List<B2Bucket> b2Buckets = b2StorageClient.buckets();
                LogUtils.getInstance().logAPI(LogUtils.Endpoint.B2_BUCKETS,
                        startDateInMilliseconds,
                        System.currentTimeMillis());

                return new BzAPI.Result<>(b2Buckets);
            } catch (final Exception e) {

                LogUtils.getInstance().logException(LogUtils.Endpoint.B2_BUCKETS.name(), e);
                return new BzAPI.Result<>(e);
            }
        }
    }

    /**
     * Makes the same request with the same input checks as HostListViewModel.HostsCallable, but
     * the logged duration covers only execute(), and failures are logged as exceptions or API
     * errors rather than as timings.
     */
    private static class HostsCallable implements Callable<BzAPI.Result<List<Host>>> {
        private final Authorization authorization;
        private final String hguid;

        public HostsCallable(final Authorization authorization, final String hguid) {
            this.authorization = authorization;
            this.hguid = hguid;
        }

        @Override
        public BzAPI.Result<List<Host>> call() throws Exception {
            // Invalid input is thrown, not returned, so it reaches the caller through the Future.
            if (this.authorization == null
                    || TextUtils.isEmpty(this.hguid)
                    || TextUtils.isEmpty(authorization.getClusterNum())
                    || TextUtils.isEmpty(authorization.getUserId())
                    || TextUtils.isEmpty(authorization.getAuthToken())) {
                throw new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR);
            }
            final long startDateInMilliseconds = System.currentTimeMillis();
            Call<List<Host>> listPrivateDeviceForBackupUserIdCall = BzRetrofit.getInstance()
                    .getClusterAuthorityAPI(authorization.getClusterNum())
                    .getHosts(authorization.getUserId(),
                            authorization.getAuthToken(),
                            authorization.getClusterNum(),
                            hguid);

            Response<List<Host>> response = null;
            try {
                final long startTime = System.currentTimeMillis();
                response = listPrivateDeviceForBackupUserIdCall.execute();
                LogUtils.getInstance()
                        .logAPI(LogUtils.Endpoint.HOSTS,
                                startTime,
                                System.currentTimeMillis());
            } catch (final IOException e) {
                LogUtils.getInstance().logException(LogUtils.Endpoint.HOSTS.name(), e);
                return new BzAPI.Result<>(e);
            }

            if (response != null) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        return new BzAPI.Result<>(response.body());
                    } else {
                        LogUtils.getInstance().logException(LogUtils.Endpoint.HOSTS.name(), new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
                        return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
                    }
                } else if (response.errorBody() != null) {
                    final Gson gson = new Gson();
                    final BzError error = gson.fromJson(response.errorBody().charStream(), BzError.class);
                    // An empty error body parses to null and is returned as VALUE_WAS_NULL_ERROR
                    // without a log entry.
                    if (error == null) {
                        return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
                    }
                    // The server's message is logged when present; otherwise the fixed text
                    // "unknown error" is logged.
                    LogUtils.getInstance().logAPIError(LogUtils.Endpoint.HOSTS, (error.message != null) ? error.message : "unknown error");
                    return new BzAPI.Result<>(error);
                } else {
                    LogUtils.getInstance().logException(LogUtils.Endpoint.HOSTS.name(), new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
                    return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
                }
            } else {
                LogUtils.getInstance().logAPI(LogUtils.Endpoint.HOSTS,
                        startDateInMilliseconds,
                        System.currentTimeMillis());

                return new BzAPI.Result<>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
            }
        }
    }

    /**
     * Holds references to the ViewModel's live lists rather than copies, so their contents can
     * change after the value is posted.
     */
    public static class HostsAndBuckets {
        public final List<Host> hosts;
        public final List<B2Bucket> buckets;

        public HostsAndBuckets(final List<Host> hosts, final List<B2Bucket> buckets) {
            this.hosts = hosts;
            this.buckets = buckets;
        }
    }
}
