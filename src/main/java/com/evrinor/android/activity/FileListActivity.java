/*
 * Browses one folder of a host. The activity copies host, folder and parent from its launch intent
 * into an argument bundle, keeps that bundle across recreation, and installs a single list
 * fragment. On each resume the fragment asks a view model for the folder's contents, observes the
 * result itself, and shows files and subfolders sorted together. Tapping a subfolder launches a
 * fresh instance of this activity through start, so Back walks up the folders. Tapping a file
 * opens the downloads screen if it is already downloaded, or starts a download after network and
 * storage-permission checks.
 */
package com.evrinor.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.R;
import com.evrinor.android.adapter.DisplayableItemArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.B1FoldersAndFilesViewModel;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.Host;
import com.evrinor.android.service.DownloadService;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.DialogUtils;
import com.evrinor.android.utils.NetworkUtils;
import com.evrinor.android.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Activity responsible for displaying the files and folders of a folder on a host. Opening a folder
 * starts a new instance of this activity for that folder.
 */
public class FileListActivity extends SearchBaseActivity {

    private static final String TAG = FileListActivity.class.getSimpleName();
    /**
     * Request code sent with both storage-permission requests made in download.
     */
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Argument bundle for the fragment. It is restored from saved state first and rebuilt from the
     * intent only when absent, so a recreated activity keeps the same host and folder.
     */
    private Bundle dataListArgs;

    /**
     * Called from the fragment when a subfolder is tapped; parent is the folder being left. Each
     * call pushes a new activity onto the task rather than reusing this one.
     */
    private static void start(FragmentActivity activity, Host host, BzAPI.Folder parent, BzAPI.Folder folder){
        Intent intent = new Intent(activity, FileListActivity.class);
        intent.putExtra("HOST", host);
        intent.putExtra("PARENT", parent);
        intent.putExtra("FOLDER", folder);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typing while this activity has focus starts a local search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        if (savedInstanceState != null) {
            dataListArgs = savedInstanceState.getBundle(DATALIST_BUNDLE_KEY);
        }
        // Covers both a first launch and a saved state that holds no bundle under the key.
        if (dataListArgs == null) {
            Intent intent = getIntent();
            dataListArgs = new Bundle();
            dataListArgs.putParcelable("HOST", intent.getParcelableExtra("HOST"));
            dataListArgs.putParcelable("FOLDER", intent.getParcelableExtra("FOLDER"));
            dataListArgs.putParcelable("PARENT", intent.getParcelableExtra("PARENT"));
        }

        FragmentManager fm = getSupportFragmentManager();

        // On first open create new fragment
        if (fm.findFragmentById(R.id.content_frame) == null) {
            // After recreation the FragmentManager restores the earlier fragment with its own
            // arguments. A new one is added only when the frame is empty, so two lists are never
            // stacked.
            DataListFragment dataListFragment = new DataListFragment();
            dataListFragment.setArguments(this.dataListArgs);
            fm.beginTransaction().replace(R.id.content_frame, dataListFragment).commit();
        }
    }

    private static final String DATALIST_BUNDLE_KEY = "datalist";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets onCreate reuse the same arguments after recreation instead of reading the intent
        // again.
        outState.putBundle(DATALIST_BUNDLE_KEY, this.dataListArgs);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads and shows one folder's contents. It observes the view model's result itself and is
     * handed to the cellular-data warning dialog as its Downloader.
     */
    public static class DataListFragment extends ListFragment implements DialogUtils.CelularDataWarningDialog.Downloader, Observer<BzAPI.Result<BzAPI.FoldersAndFiles.Response>>{

        DisplayableItemArrayAdapter mFileArrayAdapter;
        private Host host;
        private B1FoldersAndFilesViewModel mViewModel;
        private BzAPI.Folder folder;

        /**
         * Re-read from the session on every resume. Its user id decides whether a tapped file
         * counts as already downloaded.
         */
        Authorization mAuthorization;

        /**
         * Registered only between onResume and onPause. An AUTHENTICATION_FAILED state shows an
         * unauthorized dialog that restarts authentication when dismissed. Any other state only
         * redraws the rows so that per-file status is refreshed.
         */
        private final BroadcastReceiver mDownloadStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "DOWNLOAD_STATUS_CHANGE_NOTIFICATION");
                DownloadState state = intent.getParcelableExtra("state");
                if (state == DownloadState.AUTHENTICATION_FAILED) {
                    BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.B2_UNAUTHORIZED_401);
                    AlertDialog alertDialog = exception.getAlertDialog(getActivity());
                    DialogUtils.restartAuthOnDismiss(alertDialog, getActivity());
                    alertDialog.show();
                }
                else {
                    mFileArrayAdapter.notifyDataSetChanged();
                }
            }
        };


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Give some text to display if there is no data.
            setEmptyText(getString(R.string.no_results));

            // Create an empty adapter we will use to display the loaded data.
            mFileArrayAdapter = new DisplayableItemArrayAdapter(getActivity(), DisplayableItemArrayAdapter.AdditionalFileInformation.FILE_SIZE);
            setListAdapter(mFileArrayAdapter);

            // Start out with a progress indicator.
            setListShown(false);

            // On first creation the values come from the activity's argument bundle. After
            // recreation they come from this fragment's own saved state.
            if (savedInstanceState == null) {
                this.host = getArguments().getParcelable("HOST");
                this.folder = getArguments().getParcelable("FOLDER");
            } else {
                this.host = savedInstanceState.getParcelable("HOST");
                this.folder = savedInstanceState.getParcelable("FOLDER");
            }
            // Scoped to this fragment, so the loaded result survives configuration changes.
            this.mViewModel = ViewModelProviders.of(this).get(B1FoldersAndFilesViewModel.class);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            Log.i(TAG, "DataListFragment onSaveInstanceState()");
            outState.putParcelable("HOST", this.host);
            outState.putParcelable("FOLDER", this.folder);
        }

        @Override
        public void onResume() {
            super.onResume();

            Log.i(TAG, "DataListFragment onResume()");

            mAuthorization = SessionManager.getAuthorization(getActivity());
            // Paired with the unregister in onPause, so no broadcast reaches a paused fragment.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadStatusChangeReceiver,
                    new IntentFilter("com.evrinor.android.service.download.status.change"));
            // Requested again on every resume with the latest authorization. Tying the observer to
            // the view lifecycle owner makes LiveData drop it when the view is destroyed.
            mViewModel.getFoldersAndFiles(mAuthorization, host, folder).observe(this.getViewLifecycleOwner(), this);
        }

        @Override
        public void onPause() {
            super.onPause();

            Log.i(TAG, "DataListFragment onPause()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadStatusChangeReceiver);
        }

        @Override
        public void onChanged(BzAPI.Result<BzAPI.FoldersAndFiles.Response> result) {

            // Success is checked first, then error, then throwable. An error other than a 500
            // "timeout" or a 401 gets no dialog. So does a throwable that is not a
            // TimeoutException. In those cases this call leaves the list as it was, which on first
            // load is the progress indicator.
            if (result.success != null) {
                showFoldersAndFiles(result.success);
            }
            else if (result.error != null) {
                // A 500 whose message is exactly "timeout" is treated as an expired tree cache,
                // not as a generic server failure.
                if (result.error.status == 500 && result.error.message.equals("timeout")) {
                    ((BaseActivity)getActivity()).showTreeCacheExpiredDialog();
                } else if (result.error.status == 401) {
                    // Our credentials are no longer valid. Send the user to the start screen.
                    BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.B2_UNAUTHORIZED_401);
                    AlertDialog alertDialog = exception.getAlertDialog(getActivity());
                    DialogUtils.restartAuthOnDismiss( alertDialog, getActivity());
                    alertDialog.show();
                }
            }
            else if (result.throwable != null && result.throwable instanceof  TimeoutException) {
                ((BaseActivity)getActivity()).showTreeServerUnavailableDialog();
            }
        }

        /**
         * Logs that the permission request result was received.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.w(TAG, "onRequestPermissionsResult()");
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Rows are either files or folders; anything that is not a File is cast to Folder in
            // the else branch.
            BzAPI.DisplayableItem item = (BzAPI.DisplayableItem) l.getItemAtPosition(position);
            if (item instanceof BzAPI.File) {
                BzAPI.File file = (BzAPI.File)item;

                // A file already downloaded for this user opens the downloads screen instead of
                // being fetched again.
                if (BackblazeApplication.getDownloadMonitor().isDownloaded(file, mAuthorization.getUserId()))
                {
                    DownloadActivity.start(getActivity());
                }
                else {
                    NetworkUtils.NetworkType networkType = NetworkUtils.identifyNetwork();

                    // Downloads at once on Wi-Fi, or on cellular when the always-allow preference
                    // is set. Cellular without that preference, and any other network type, goes
                    // to the warning dialog, which gets this fragment as its Downloader.
                    if (networkType == NetworkUtils.NetworkType.WIFI ||
                            (networkType == NetworkUtils.NetworkType.CELLULAR &&
                           PreferencesUtil.getAlwaysAllowCellDownloads(getActivity()) == true)) {
                        download(file);
                    }
                    else {
                        //use cellular data and they haven't already authorized it.
                        new DialogUtils.CelularDataWarningDialog(getActivity(), file, this).show();
                    }
                }
            }
            else {
                // The host comes from the arguments, and the folder shown here becomes the parent
                // of the one being opened.
                Host host = getArguments().getParcelable("HOST");
                BzAPI.Folder parent = getArguments().getParcelable("FOLDER");
                BzAPI.Folder folder = (BzAPI.Folder)item;
                start(getActivity(), host, parent, folder) ;
            }
        }

        @Override
        public void download(BzAPI.File file) {
            // Writing the download to external storage needs the storage permission.
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // When a rationale is due, an explanation is shown first. Its positive button
                // requests the permission, and its negative button finishes the hosting activity.
                // On either request path this method starts no download; that happens only when
                // the permission is already granted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.perm_dlg_write_message);
                    builder.setPositiveButton(R.string.perm_dlg_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                        }
                    });
                    builder.setNegativeButton(R.string.perm_dlg_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                }
            } else {
                // Permission has already been granted
                Host host = getArguments().getParcelable("HOST");

                // Hands the tapped file and the host from this fragment's arguments to the
                // download service.
                DownloadService.startDownload(host, file, getActivity());
            }
        }

        /**
         * Builds the rows: copies the file list (or starts empty when the table or list is null),
         * attaches the host to each file, appends the folders, sorts, and passes the result to the
         * adapter. A response with neither files nor folders leaves an empty list, so the
         * no-results text shows.
         */
        private void showFoldersAndFiles(BzAPI.FoldersAndFiles.Response response) {
            List<BzAPI.DisplayableItem> displayableItems;

            if (response.b1FileInfoForDisplayTable != null && response.b1FileInfoForDisplayTable.fileList != null) {
                // Copying means folders added below go into a new list rather than into the
                // response's own file list.
                displayableItems = new ArrayList<>(response.b1FileInfoForDisplayTable.fileList);
            }
            else {
                displayableItems = new ArrayList<>();
            }

            for (BzAPI.DisplayableItem item : displayableItems) {
                if (item instanceof  BzAPI.File) {
                    BzAPI.File file = (BzAPI.File)item;
                    // Only file items get the host; folder items are left untouched.
                    file.setHost(host);
                }
            }

            if (response.userB1FolderResponse != null && response.userB1FolderResponse.folderList != null){
                displayableItems.addAll(response.userB1FolderResponse.folderList);
            }

            // Sorts by DisplayableItem's natural ordering, so files and folders are ordered
            // together rather than grouped by type.
            Collections.sort(displayableItems);
            mFileArrayAdapter.setData(displayableItems);

            // The list is revealed with animation only while resumed; otherwise it switches
            // straight from the progress indicator.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }
}
