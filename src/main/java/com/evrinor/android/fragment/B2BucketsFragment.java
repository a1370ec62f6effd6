/*
 * Shows the account's buckets in a list and reports taps and load failures to the host activity.
 * After the activity is created, it builds the adapter, hides the list behind the progress
 * indicator and asks HostsAndBucketsViewModel for hosts and buckets using the session's
 * authorization. The returned MediatorLiveData is observed against the view lifecycle, and each
 * result arrives in onChanged. Successful results pass through B2BucketListPresenter into the
 * adapter, while failures go to the host's OnBucketSelectedListener, which onAttach requires the
 * host to implement.
 */
package com.evrinor.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.evrinor.android.R;
import com.evrinor.android.activity.HostsAndBucketsListActivity;
import com.evrinor.android.adapter.BucketArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.HostsAndBucketsViewModel;
import com.evrinor.android.presenters.B2BucketListPresenter;
import com.evrinor.android.session.SessionManager;
import com.evrinor.b2.client.structures.B2Bucket;

import java.util.List;

public class B2BucketsFragment extends ListFragment implements Observer<BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets>> {

    private static final String TAG = HostsAndBucketsListActivity.DataListFragment.class.getSimpleName();

    private BucketArrayAdapter bucketArrayAdapter;

    private OnBucketSelectedListener mListener;

    private HostsAndBucketsViewModel hostsAndBucketsViewModel;

    /**
     * Implemented by the host activity; onAttach throws a RuntimeException for any host that
     * doesn't implement it.
     */
    public interface OnBucketSelectedListener {
        void onBucketSelected(B2Bucket bucket);
        void onBucketAPIError(BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets> result);
    }

    public static B2BucketsFragment newInstance() {
        return new B2BucketsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_results));

        bucketArrayAdapter = new BucketArrayAdapter(getActivity());
        setListAdapter(bucketArrayAdapter);
        // Keeps the progress indicator visible until showBuckets receives the first result.
        setListShown(false);

        hostsAndBucketsViewModel = ViewModelProviders.of(this).get(HostsAndBucketsViewModel.class);
        refreshB2Buckets(true);
    }

    /**
     * Nothing happens when the session has no authorization. Removing observers first keeps this
     * fragment attached only once to the LiveData for the current view lifecycle, even if this is
     * called again with true.
     */
    private void refreshB2Buckets(boolean shouldObserve) {
        Authorization authorization = SessionManager.getAuthorization(getContext());
        if (authorization != null) {
            MediatorLiveData<BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets>> result =
                    hostsAndBucketsViewModel.getHostsAndBuckets(authorization, SessionManager.getHguid(getContext()),
                            SessionManager.getB2AccountAuthorization(getContext()));
            if (shouldObserve) {
                result.removeObservers(getViewLifecycleOwner());
                result.observe(getViewLifecycleOwner(), this);
            }
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnBucketSelectedListener) {
            mListener = (OnBucketSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + OnBucketSelectedListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the view model again on each resume without re-observing; the observer attached in
        // onActivityCreated stays in place.
        refreshB2Buckets(false);
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
        B2Bucket bucket = bucketArrayAdapter.getItem(position);
        mListener.onBucketSelected(bucket);
    }

    @Override
    public void onChanged(BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets> hostsAndBucketsResult) {
        // A null result, or one with no success value, is treated as an error and handed to the
        // listener unchanged.
        if (hostsAndBucketsResult != null && hostsAndBucketsResult.success != null) {
            B2BucketListPresenter presenter = new B2BucketListPresenter();
            List<B2Bucket> buckets = presenter.listBuckets(hostsAndBucketsResult.success.buckets);
            showBuckets(buckets);
        } else {
            mListener.onBucketAPIError(hostsAndBucketsResult);
        }
    }

    private void showBuckets(@Nullable List<B2Bucket> buckets) {
        bucketArrayAdapter.setData(buckets);
        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }
}
