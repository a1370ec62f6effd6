/*
 * Lists every stored version of one file and hands a tapped version, with the bucket name and ID,
 * to the host activity. newInstance packs the file and bucket into the arguments under BundleKey
 * names, onCreate unpacks them, and onActivityCreated turns each version into a
 * DisplayableFileVersion for the adapter. While resumed, the action bar shows the file's name and
 * a local broadcast receiver listens for download status changes. onPause restores the saved title
 * and unregisters the receiver.
 */
package com.evrinor.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.activity.BaseActivity;
import com.evrinor.android.adapter.DisplayableItemArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DisplayableFileVersion;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.ParcelableB2FileVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of all versions of a file stored in the bucket.
 */
public class B2FileVersionsFragment extends ListFragment {

    private OnB2FileVersionSelectedListener mListener;

    private DisplayableItemArrayAdapter displayableItemArrayAdapter;

    private DisplayableFile fileWithVersions;
    private String bucketID;
    private String bucketName;

    private String previousActionBarTitle;

    /**
     * Arguments are stored under the BundleKey constant names, so onCreate must read them back
     * with the same keys.
     */
    public static B2FileVersionsFragment newInstance(DisplayableFile file, String bucketName, String bucketID) {
        B2FileVersionsFragment fragment = new B2FileVersionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(B2FileVersionsFragment.BundleKey.DISPLAYABLE_FILE.name(), file);
        args.putString(B2FileVersionsFragment.BundleKey.BUCKET_NAME.name(), bucketName);
        args.putString(B2FileVersionsFragment.BundleKey.BUCKET_ID.name(), bucketID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three fields stay null, and onActivityCreated then leaves the list
        // empty.
        if (getArguments() != null) {
            fileWithVersions = getArguments().getParcelable(BundleKey.DISPLAYABLE_FILE.name());
            bucketName = getArguments().getString(BundleKey.BUCKET_NAME.name());
            bucketID = getArguments().getString(BundleKey.BUCKET_ID.name());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        displayableItemArrayAdapter = new DisplayableItemArrayAdapter(getActivity(), DisplayableItemArrayAdapter.AdditionalFileInformation.FILE_SIZE);
        setListAdapter(displayableItemArrayAdapter);

        if (fileWithVersions != null) {
            List<BzAPI.DisplayableItem> items = new ArrayList<>();
            for (ParcelableB2FileVersion version : fileWithVersions.getVersions()) {
                // The displayed path joins bucket name and file name with a slash: for example,
                // bucket photos and file a.jpg give photos/a.jpg. The version's ID, size and the
                // version itself travel with it.
                DisplayableFileVersion file = new DisplayableFileVersion(bucketName, bucketName + "/" + version.getFileName(), version.getID(),
                        version.getSize(), version);
                items.add(file);
            }
            displayableItemArrayAdapter.setData(items);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnB2FileVersionSelectedListener) {
            mListener = (OnB2FileVersionSelectedListener) context;
        } else {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + OnB2FileVersionSelectedListener.class.getSimpleName());
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
        // The adapter is filled in onActivityCreated with DisplayableFileVersion objects only, so
        // this cast matches every item it holds.
        DisplayableFileVersion fileVersion = (DisplayableFileVersion) listView.getItemAtPosition(position);
        mListener.onFileVersionSelected(fileVersion, bucketName, bucketID);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadStatusChangeReceiver,
                new IntentFilter("com.evrinor.android.service.download.status.change"));
        // Change the title in the action bar.
        BaseActivity activity = (BaseActivity) getActivity();
        // The current title is saved before it is replaced, so that onPause can put it back.
        previousActionBarTitle = activity.getSupportActionBar().getTitle().toString();
        if (fileWithVersions != null) {
            activity.setTitle(fileWithVersions.getName());
        }
    }

    @Override
    public void onPause() {
        // The title is restored only if onResume saved one, and this happens before super.onPause
        // runs.
        if (previousActionBarTitle != null) {
            ((BaseActivity) getActivity()).setTitle(previousActionBarTitle);
        }
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadStatusChangeReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while this fragment is
     * resumed.
     */
    private final BroadcastReceiver mDownloadStatusChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    DownloadState status = intent.getParcelableExtra("state");

                    // A FAILED state is reported to the host on the UI thread before the list is
                    // redrawn. Any other state, or a missing one, just redraws the list so item
                    // views are rebound against the adapter's data.
                    if (status != null && status == DownloadState.FAILED) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFileVersionDownloadAPIError(intent);
                                displayableItemArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        displayableItemArrayAdapter.notifyDataSetChanged();
                    }

                }
            };

    public interface OnB2FileVersionSelectedListener {
        void onFileVersionSelected(DisplayableFileVersion selectedFileVersion, String bucketName, String bucketID);
        void onFileVersionDownloadAPIError(Intent errResult);
    }

    /**
     * The names of these constants serve as the argument bundle keys used by newInstance and
     * onCreate.
     */
    public enum BundleKey {
        DISPLAYABLE_FILE,
        BUCKET_NAME,
        BUCKET_ID
    }
}
