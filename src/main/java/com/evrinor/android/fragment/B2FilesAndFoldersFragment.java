/*
 * Browses one level of a bucket under a path prefix, listing its files and folders and starting
 * uploads into that prefix. The arguments give bucket type, name, ID and prefix. onActivityCreated
 * asks B2FoldersAndFilesViewModel for the listing, and onChanged turns each entry into a
 * DisplayableFile or DisplayableFolder for the adapter. Taps and errors go to the host's
 * OnFileOrFolderSelectedListener. The action button runs a chain: read permission check, charge
 * warning, cellular warning, then the system file chooser, whose picks onActivityResult hands to
 * the upload view model with this bucket and prefix. A download status broadcast received while
 * resumed triggers a fresh listing.
 */
package com.evrinor.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.R;
import com.evrinor.android.activity.B2Activity;
import com.evrinor.android.adapter.DisplayableItemArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzError;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.B2FilesAndFoldersListItem;
import com.evrinor.android.model.B2FoldersAndFilesViewModel;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DisplayableFolder;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.B2PathUtils;
import com.evrinor.android.utils.DialogUtils;
import com.evrinor.android.utils.NetworkUtils;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.b2.client.structures.B2FileVersion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class B2FilesAndFoldersFragment extends ListFragment implements Observer<BzAPI.Result<List<B2FilesAndFoldersListItem>>>,
        DialogUtils.AlertDialogFragment.AlertDialogFragmentListener {

    private static final String TAG = B2FilesAndFoldersFragment.class.getSimpleName();

    private static final String BUCKET_TYPE_PARAM = "bucket_type";
    private static final String BUCKET_NAME_PARAM = "bucket_name";
    private static final String BUCKET_ID_PARAM = "bucket_id";
    private static final String PATH_PREFIX = "path_prefix";
    /**
     * Bucket type value for which the upload button is hidden.
     */
    private static final String SNAPSHOT = "snapshot";

    private static final String ALL_FILES = "*/*";
    /**
     * Request code that ties the chooser started in showFileChooser to its result in
     * onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 345;

    private String mBucketType;
    private String mBucketName;
    private String mBucketID;
    private String mPathPrefix;

    private DisplayableItemArrayAdapter displayableItemArrayAdapter;

    private OnFileOrFolderSelectedListener mListener;

    private B2FoldersAndFilesViewModel mViewModel;


    /**
     * Request code for the read storage permission, matched in onRequestPermissionsResult.
     */
    protected static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 2;

    /**
     * Upload button taken from the inflated layout in onCreateView.
     */
    FloatingActionButton fab;
    /**
     * bucketType and pathPrefix must be non-null. onCreateView calls equals on the type, and
     * showFiles calls length on the prefix.
     */
    public static B2FilesAndFoldersFragment newInstance(String bucketType, String bucketName, String bucketID, String pathPrefix) {
        B2FilesAndFoldersFragment fragment = new B2FilesAndFoldersFragment();
        Bundle args = new Bundle();
        args.putString(BUCKET_TYPE_PARAM, bucketType);
        args.putString(BUCKET_NAME_PARAM, bucketName);
        args.putString(BUCKET_ID_PARAM, bucketID);
        args.putString(PATH_PREFIX, pathPrefix);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all four fields stay null, and onCreateView then needs mBucketType.
        if (getArguments() != null) {
            mBucketType = getArguments().getString(BUCKET_TYPE_PARAM);
            mBucketName = getArguments().getString(BUCKET_NAME_PARAM);
            mBucketID = getArguments().getString(BUCKET_ID_PARAM);
            mPathPrefix = getArguments().getString(PATH_PREFIX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_float_action, container, false);
        fab = view.findViewById(R.id.fab);

            // Snapshot buckets get no upload action, and INVISIBLE keeps the button's space in the
            // layout. For any other type, a tap starts the permission and warning chain.
            if (mBucketType.equals(SNAPSHOT)) {
                fab.setVisibility(View.INVISIBLE);
            } else {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermissionRead();
                    }
                });
            }
        return view;
    }

    /**
     * When the permission is already held, this goes straight to warnCharges. Otherwise the user
     * sees either an explanation dialog or, directly, the system permission request.
     */
    private void checkPermissionRead() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user has denied the permission previously, explain why it is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog
                        .setMessage(R.string.perm_uplg_write_message)
                        .setPositiveButton(R.string.perm_dlg_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // warnCharges runs as soon as the request is issued; the grant
                                // result arrives separately in onRequestPermissionsResult, which
                                // only shows a toast.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                                warnCharges();
                            }
                        })
                        .setNegativeButton(R.string.perm_dlg_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining the explanation finishes the whole hosting activity,
                                // not just the dialog.
                                getActivity().finish();
                            }
                        });

                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }

        } else {
            warnCharges();
    }
}
    /**
     * Casts the host to B2Activity. The flow continues to the cellular check only when its charge
     * warning reports acceptance; otherwise a toast explains why the upload stops.
     */
    private void warnCharges() {
        B2Activity activity=(B2Activity) getActivity();
        boolean accepted = activity.warnUserAboutB2UploadCharges();
       if(accepted)
        warnCellularFileTransfer(getActivity());
       else
           Toast.makeText(getActivity(),"You need to accept the charge to upload",Toast.LENGTH_SHORT).show();
    }




    public void warnCellularFileTransfer(Context context) {

        // The dialog appears only on a cellular network when the user has not chosen to always
        // allow cellular transfers. On any other network, or with that preference set, the chooser
        // opens at once.
        if (NetworkUtils.identifyNetwork()==NetworkUtils.NetworkType.CELLULAR && !PreferencesUtil.getAlwaysAllowCellDownloads(context)) {
            View checkBoxView = View.inflate(context, R.layout.checkbox_alert, null);
            CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            // The preference is written as soon as the box is toggled, whichever button is pressed
            // afterwards, so a box left checked makes later calls skip this dialog.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        PreferencesUtil.setAlwaysAllowCellDownloads(context, true);// save to sharedPreferences
                    } else {
                        PreferencesUtil.setAlwaysAllowCellDownloads(context, false);
                    }
                }
            });
            checkBox.setText(R.string.b2_always_cellular_transfer);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.b2_cellular_transfer);
            alertDialog.setMessage(R.string.b2_allow_cellular_transfer);
            alertDialog.setView(checkBoxView);

            alertDialog.setCancelable(true);
            alertDialog.setIcon(R.drawable.ic_alert);
            alertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the chooser and then closes the dialog; No only closes it,
                            // which ends the upload flow.
                            showFileChooser();
                            dialog.cancel();
                        }
                    });

            alertDialog.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            showFileChooser();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled, and it counts as denied. In
            // either case only a toast is shown, and the upload chain is not resumed from here.
            case READ_EXTERNAL_STORAGE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    Toast.makeText(getActivity(), "Permission Granted!",
                            Toast.LENGTH_SHORT).show();

                } else {

                    // permission denied
                    Toast.makeText(getActivity(), "Permission Denied!",
                            Toast.LENGTH_SHORT).show();

                }
            }
        }
    }
    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(ALL_FILES);
        // Lets the user pick several files at once; CATEGORY_OPENABLE limits the choice to content
        // that can be opened as a stream.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // If no app can handle the chooser intent, a toast asks the user to install a file manager
        // instead.
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_a_file)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), getString(R.string.please_install_file_mgr),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or a result for any other request code, falls to the else branch and
        // shows the no-file toast.
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> fileURIs = new ArrayList<>();
            if (requestCode == FILE_SELECT_CODE) {
                // Without data an empty list is handed on
                if (data != null) {
                    Uri selectedFileUri = data.getData();
                    // Multiple selections arrive in the clip data, one URI per item, and getData
                    // is then not used; a single pick arrives through getData alone. For example,
                    // two picked files yield a list of two URIs.
                    if (data.getClipData() != null) {
                        //  multiple files selected
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            selectedFileUri = data.getClipData().getItemAt(i).getUri();
                            fileURIs.add(selectedFileUri);
                        }
                    } else {
                        //single file selected
                        fileURIs.add(selectedFileUri);
                    }
                }
                B2Activity.getUploadViewModel().processReturnedFiles(fileURIs, mBucketID, mBucketName, mPathPrefix);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.no_file_selected),
                    Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so each instance keeps its own listing state.
        mViewModel = ViewModelProviders.of(this).get(B2FoldersAndFilesViewModel.class);

        displayableItemArrayAdapter = new DisplayableItemArrayAdapter(getActivity(), DisplayableItemArrayAdapter.AdditionalFileInformation.FILE_SIZE);
        setListAdapter(displayableItemArrayAdapter);

        refresh(true);
    }

    /**
     * Does nothing when the session has no authorization. With shouldObserve true, any earlier
     * observer on the returned LiveData is removed first, so this fragment is attached only once
     * per view lifecycle. With false, the view model is called again but no new observer is
     * attached.
     */
    public void refresh(boolean shouldObserve) {
        Authorization authorization = SessionManager.getAuthorization(getContext());
        if (authorization != null) {
            MutableLiveData<BzAPI.Result<List<B2FilesAndFoldersListItem>>> foldersAndFilesResult =
                    mViewModel.getFoldersAndFiles(mBucketID, mBucketName, mPathPrefix, SessionManager.getB2AccountAuthorization(getContext()));
            if (shouldObserve) {
                foldersAndFilesResult.removeObservers(getViewLifecycleOwner());
                foldersAndFilesResult.observe(getViewLifecycleOwner(), this);
            }
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFileOrFolderSelectedListener) {
            mListener = (OnFileOrFolderSelectedListener) context;
        } else {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + OnFileOrFolderSelectedListener.class.getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver only runs while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadStatusChangeReceiver,
                new IntentFilter("com.evrinor.android.service.download.status.change"));
        refresh(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadStatusChangeReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host taken in onAttach.
        mListener = null;
    }

    @Override
    public void onNegative(Bundle args) {
    }

    @Override
    public void onPositive(Bundle args) {

    }

    @Override
    public void onChanged(BzAPI.Result<List<B2FilesAndFoldersListItem>> listResult) {
        // Only a result carrying a success list is shown; anything else goes to the listener. A
        // 404 whose code is not found is rebuilt as a new BzError with the same status and code
        // and mBucketName as its third argument, before it is passed on.
        if (listResult != null && listResult.success != null) {
            showFiles(listResult.success);
        } else {

                if (listResult.error != null && listResult.error.status == 404 && listResult.error.code.equals("not found")) {
                   BzError notFoundError = listResult.error;
                    BzAPI.Result<Object> err = new BzAPI.Result<Object>(new BzError(notFoundError.status, notFoundError.code, mBucketName));
                   mListener.onFileAPIError(err);

                } else {
                    mListener.onFileAPIError(listResult);
                }
        }
    }

    /**
     * Each entry is classified by its latest version's name relative to mPathPrefix. With prefix
     * photos/, the name photos/a.jpg becomes a.jpg before B2PathUtils.isFile decides; a name equal
     * to the prefix, or not starting with it, is checked unchanged. Files keep their full name,
     * size and all versions, while folders keep their full name and the latest version's file ID.
     */
    private void showFiles(@Nullable List<B2FilesAndFoldersListItem> files) {
        List<BzAPI.DisplayableItem> items = new ArrayList<>();

        for (B2FilesAndFoldersListItem item : files) {
            B2FileVersion b2FileVersion = item.getLatestVersion();
            String fileNameOrFolderNamePrefix = b2FileVersion.getFileName();
            String path = fileNameOrFolderNamePrefix;
            if (path.length() != mPathPrefix.length() && path.startsWith(mPathPrefix)) {
                path = path.substring(mPathPrefix.length());
            }
            if (B2PathUtils.isFile(path)) {
                DisplayableFile file = new DisplayableFile(mBucketName, b2FileVersion.getFileName(),
                        b2FileVersion.getFileId(), b2FileVersion.getContentLength(), item.getB2FileVersions());
                items.add(file);
            } else {
                DisplayableFolder folder = new DisplayableFolder(fileNameOrFolderNamePrefix, item.getLatestVersion().getFileId());
                items.add(folder);
            }
        }
        displayableItemArrayAdapter.setData(items);
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
        BzAPI.DisplayableItem clickedItem = (BzAPI.DisplayableItem) listView.getItemAtPosition(position);

        // Items that are neither folders nor files are ignored.
        if (clickedItem instanceof DisplayableFolder) {
            DisplayableFolder folder = (DisplayableFolder) clickedItem;
            mListener.onFolderSelected(folder, mBucketType, mBucketName, mBucketID);
        } else if (clickedItem instanceof DisplayableFile) {
            DisplayableFile file = (DisplayableFile) clickedItem;
            mListener.onFileSelected(file, mBucketType, mBucketName, mBucketID);
        }
    }

    /**
     * Implemented by the host activity; onAttach throws IllegalArgumentException for any host that
     * doesn't implement it.
     */
    public interface OnFileOrFolderSelectedListener {
        void onFolderSelected(DisplayableFolder selectedFolder, String bucketType, String bucketName, String bucketID);
        void onFileSelected(DisplayableFile selectedFile, String bucketType, String bucketName, String bucketID);
        void onFileAPIError(BzAPI.Result errResult);
        void onDownloadAPIError(Intent errResult);
    }

    /**
     * A FAILED state is passed to the host on the UI thread, and the list is redrawn. Any other
     * state, or a missing one, reloads the listing and re-attaches the observer through
     * refresh(true), then redraws the current items.
     */
    private final BroadcastReceiver mDownloadStatusChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    DownloadState status = intent.getParcelableExtra("state");

                    if (status != null && status == DownloadState.FAILED) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDownloadAPIError(intent);
                                displayableItemArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        refresh(true);
                        displayableItemArrayAdapter.notifyDataSetChanged();
                    }

                }
            };
}
