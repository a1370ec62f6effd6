/*
 * Shows the downloaded files in a list and lets the user open, edit, share or delete them. The
 * activity only hosts a list fragment in its content frame. On each resume where
 * handlePermissionGrant returns true, the fragment restarts a file loader, sorts the result by
 * name ignoring case and hands it to the adapter. While resumed, it listens on a local broadcast
 * for download status changes, passing progress figures to the adapter and reloading the list. A
 * multi-choice action mode builds share, edit and delete actions from the checked positions, and
 * files go to other apps through FileProvider content Uris.
 */
package com.evrinor.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.R;
import com.evrinor.android.adapter.DownloadedFileArrayAdapter;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.loader.BzAsyncTaskLoader;
import com.evrinor.android.loader.DownloadedFileLoader;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.DownloadStatusNotifier;
import com.evrinor.android.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DownloadActivity extends BaseActivity {

    private static final String TAG = DownloadActivity.class.getSimpleName();
    /**
     * Loader id used by both the onResume restart and the broadcast receiver, so each restart
     * replaces the same loader rather than adding another one.
     */
    public static final int loaderId = 232345;

    /**
     * Starts this activity from the given one with no extras, since the fragment loads everything
     * it shows by itself.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, DownloadActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Inflates the same downloads menu that the action mode uses and tints the share, edit and
     * delete icons; returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.downloads_menu, menu);
        setActionBarTint(menu, R.id.menu_item_share);
        setActionBarTint(menu, R.id.menu_item_edit);
        setActionBarTint(menu, R.id.menu_item_delete);
        return true;
    }

    /**
     * Tints the icon of the item with the given id. An id the inflated menu lacks is skipped,
     * because findItem returns null for it.
     */
    private void setActionBarTint(Menu menu, Integer itemId) {
        final MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            tintMenuIcon(this, menuItem, null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Adds the fragment only when none is in the frame yet. After a configuration change the
        // fragment manager restores the existing fragment, and replacing it again would create a
        // second instance.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            DataListFragment list = new DataListFragment();
            fm.beginTransaction().replace(R.id.content_frame, list).commit();
        }
    }


    /**
     * Orders file items by lowercased name. For example, "apple.txt" sorts before "Banana.pdf",
     * whereas a plain compareTo would put "Banana.pdf" first because uppercase letters sort before
     * lowercase ones.
     */
    private static class FileComparator implements Comparator<DownloadedFileLoader.FileItem> {
        @Override
        public int compare(DownloadedFileLoader.FileItem o1, DownloadedFileLoader.FileItem o2) {
            return o1.file.getName().toLowerCase().compareTo(o2.file.getName().toLowerCase());
        }
    }

    /**
     * List fragment that is also the loader callback for the downloaded-file list.
     * onActivityCreated creates the adapter, onLoadFinished fills it and onLoaderReset empties it.
     */
    public static class DataListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<DownloadedFileLoader.FileItem>> {

        private DownloadedFileArrayAdapter mFileArrayAdapter;
        /**
         * Receives a fresh share intent each time the checked set changes in the action mode.
         */
        private ShareActionProvider mShareActionProvider;

        /**
         * Base Uri of the external downloads MediaStore collection. openFileNew queries it and
         * appends a row id to it to address a single entry.
         */
        final String uriContentString = "content://media/external/downloads/";

        /**
         * Public no-argument constructor, which the fragment framework needs in order to re-create
         * the fragment.
         */
        public DataListFragment() {
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration and loading both happen only when handlePermissionGrant returns true
            // for external storage read access. restartLoader, unlike initLoader, forces a fresh
            // scan on every resume, so files added or removed while paused show up.
            if (((BaseActivity) getActivity()).handlePermissionGrant(Manifest.permission.READ_EXTERNAL_STORAGE, 2)) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadStatusChangeReceiver,
                        new IntentFilter("com.evrinor.android.service.download.status.change"));
                getLoaderManager().restartLoader(loaderId, null, this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so status broadcasts stop reaching the
            // fragment while it is paused.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadStatusChangeReceiver);
        }

        /**
         * Builds the FileProvider authority from the package name with ".debug" removed; for
         * example, "com.example.debug" yields "com.example.fileprovider". Every getUriForFile call
         * here uses it, and it must match the authority declared for the provider.
         */
        private static String getAuthority(Context context) {
            return context.getPackageName().replace(".debug", "") + ".fileprovider";
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Created before the listener below is set, so the listener can update it on the very
            // first check.
            mShareActionProvider = new ShareActionProvider(getActivity());
            setEmptyText(getString(R.string.no_results));
            // Multiple-modal choice starts an action mode on long press and reports every check
            // change to the listener set here.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                // Menu of the current action mode, stored in onCreateActionMode and read in
                // onItemCheckedStateChanged to toggle the edit item.
                Menu mActionMenu;

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {

                    // Rebuilds the share intent from scratch on each change. It walks every list
                    // position, collects the checked files and derives one MIME type that covers
                    // all of them.
                    final ArrayList<Uri> toShare = new ArrayList<Uri>();
                    String shareMimeType = null;

                    final SparseBooleanArray checkedItems =
                            getListView().getCheckedItemPositions();

                    for (int i = 0; i < getListView().getCount(); i++) {
                        if (checkedItems.get(i)) {
                            DownloadedFileLoader.FileItem item = (DownloadedFileLoader.FileItem) getListView().getItemAtPosition(i);
                            File file = item.file;

                            String mimeType = FileUtil.getMimeTypeFromFileName(file.getName());
                            if (shareMimeType == null) {
                                shareMimeType = mimeType;
                            } else if (!shareMimeType.equals(mimeType)) {
                                int slash1 = shareMimeType.indexOf('/');
                                int slash2 = mimeType.indexOf('/');
                                if (slash1 != -1 && slash2 != -1 && shareMimeType.substring(0, slash1).equals(mimeType.substring(0, slash2))) {
                                    shareMimeType = shareMimeType.substring(0, slash1) + "/*";
                                } else {
                                    shareMimeType = "*/*";
                                }
                            }

                            toShare.add(Uri.fromFile(file));
                        }
                    }

                    // One file uses ACTION_SEND with a single stream extra, and several files use
                    // ACTION_SEND_MULTIPLE with a list. When nothing is checked, the provider
                    // keeps its previous intent.
                    if (toShare.size() == 1) {
                        Intent singleShareIntent = new Intent(Intent.ACTION_SEND);
                        singleShareIntent.putExtra(Intent.EXTRA_STREAM, toShare.get(0));
                        singleShareIntent.setType(shareMimeType);
                        mShareActionProvider.setShareIntent(singleShareIntent);
                    } else if (toShare.size() > 1) {
                        final Intent multiShareIntent = new Intent();
                        multiShareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        multiShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toShare);
                        multiShareIntent.setType(shareMimeType);
                        mShareActionProvider.setShareIntent(multiShareIntent);
                    }

                    // If only one is selected, display edit icon
                    mActionMenu.findItem(R.id.menu_item_edit).setVisible(getListView().getCheckedItemCount() == 1);
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    // Each branch re-reads the checked positions at click time rather than relying
                    // on anything kept by onItemCheckedStateChanged.
                    switch (item.getItemId()) {
                        // Edit opens only the first checked item whose file is non-null, because
                        // the loop breaks after editFile, and then ends the action mode.
                        case R.id.menu_item_edit: {
                            final SparseBooleanArray checkedItems =
                                    getListView().getCheckedItemPositions();

                            // get the file for the checked item
                            for (int i = 0; i < getListView().getCount(); i++) {
                                if (checkedItems.get(i)) {
                                    DownloadedFileLoader.FileItem fileItem = (DownloadedFileLoader.FileItem) getListView().getItemAtPosition(i);
                                    File file = fileItem.file;
                                    if (file != null) {
                                        editFile(getActivity(), file);
                                        break;
                                    }
                                }
                            }
                            mode.finish();
                            return true;
                        }
                        case R.id.menu_item_share: {
                            final SparseBooleanArray checkedItems =
                                    getListView().getCheckedItemPositions();
                            // For each checked item, get the DownloadedFileLoader.FileItem and create a FileProvider Uri
                            final ArrayList<Uri> toShare = new ArrayList<>();
                            for (int i = 0; i < getListView().getCount(); i++) {
                                if (checkedItems.get(i)) {
                                    DownloadedFileLoader.FileItem fileItem = (DownloadedFileLoader.FileItem) getListView().getItemAtPosition(i);
                                    File file = fileItem.file;
                                    if (file != null) {
                                        // getUriForFile throws IllegalArgumentException for a file
                                        // outside the provider's configured paths, and that
                                        // exception propagates out of this click handler.
                                        Uri uri = FileProvider.getUriForFile(getActivity(), getAuthority(getContext()), file);
                                        if (uri != null) {
                                            toShare.add(uri);
                                        } else {
                                            Log.e(TAG, "share file: unable to create Uri for file");
                                        }
                                    }
                                }
                            }

                            if (toShare.size() > 0) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.setType("*/*");
                                shareIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toShare);
                                startActivity(Intent.createChooser(shareIntent, "Share using"));
                            }

                            mode.finish();
                            return true;
                        }
                        // Delete asks for confirmation first. The action mode ends only on
                        // confirmation, so cancelling keeps the selection.
                        case R.id.menu_item_delete: {
                            boolean plural = getListView().getCheckedItemCount() > 1;
                            // The chosen string is used as a format with the name list as its only
                            // argument. Two files a.txt and b.txt give "\na.txt\nb.txt\n", and one
                            // file gives just its name.
                            String msg = getActivity().getString(plural ? R.string.dialog_delete_files_plural_text : R.string.dialog_delete_files_single_text);
                            StringBuilder sb = new StringBuilder();
                            if (plural) {
                                sb.append("\n");
                            }

                            // The files are captured now, so the dialog callback deletes exactly
                            // the files named in the message, whatever happens to the list
                            // meanwhile.
                            final List<File> selectedFiles = new ArrayList<>();
                            final SparseBooleanArray checkedItems =
                                    getListView().getCheckedItemPositions();
                            // For each checked item, collect its file and list its name in the message
                            for (int i = 0; i < getListView().getCount(); i++) {
                                if (checkedItems.get(i)) {
                                    DownloadedFileLoader.FileItem fileItem = (DownloadedFileLoader.FileItem) getListView().getItemAtPosition(i);
                                    File file = fileItem.file;
                                    if (file != null) {
                                        selectedFiles.add(file);
                                        sb.append(file.getName());
                                        if (plural) {
                                            sb.append("\n");
                                        }
                                    }
                                }
                            }
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getString(R.string.dialog_delete_files_title))
                                    .setMessage(String.format(msg, sb))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            for (File file : selectedFiles) {
                                                // Each failed delete shows its own toast with the
                                                // full path, and the loop carries on with the
                                                // remaining files.
                                                if (!file.delete()) {
                                                    Toast.makeText(getActivity(), "could not delete " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            // Broadcasts the DELETED state once per confirmation,
                                            // after all deletes. If it reaches the receiver below,
                                            // its non-progress branch reloads the list.
                                            DownloadStatusNotifier.broadcastChange(getActivity(), DownloadState.DELETED, null);
                                            mode.finish();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(R.drawable.ic_alert)
                                    .show();

                            return true;
                        }
                        // Unknown item ids return false to report the click as not handled.
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Uses the same menu as the activity's options menu, so share, edit and delete
                    // appear in the action bar.
                    mode.getMenuInflater().inflate(R.menu.downloads_menu, menu);
                    menu.findItem(R.id.menu_item_share);

                    mActionMenu = menu;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu needs no update; the edit item's
                    // visibility is changed directly in onItemCheckedStateChanged.
                    return false;
                }
            });

            // The adapter starts empty until onLoadFinished delivers the sorted list.
            mFileArrayAdapter = new DownloadedFileArrayAdapter(getActivity());
            setListAdapter(mFileArrayAdapter);

            // Start out with a progress indicator.
            setListShown(false);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id){
            // A plain tap outside action mode opens the tapped file in a viewer.
            DownloadedFileLoader.FileItem item = (DownloadedFileLoader.FileItem) l.getItemAtPosition(position);
            openFile(getActivity(), item);
        }

        /**
         * Looks the file up in the MediaStore downloads collection on Android 10 (Q) and later,
         * and does nothing on older versions. It scans every row, skips rows whose display name
         * differs from the file's name, and starts a view intent on the base Uri plus row id for
         * each match, so two rows with the same name start two activities.
         */
        public void openFileNew(Context context, DownloadedFileLoader.FileItem item) {
            try {
                Uri downloadsUri = Uri.parse(uriContentString);
                String path = item.file.getPath();
                String extension = FilenameUtils.getExtension(path);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(extension);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Cursor cursor = context.getContentResolver().query(downloadsUri, null, null, null, null);
                    // getColumnIndexOrThrow throws if a column is missing, and the outer catch
                    // then ends the lookup.
                    int DATA_PATH = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    int DISPLAY_NAME = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                    int ID_COL = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    Uri itemPath;
                    while (cursor.moveToNext()) {
                        String downloadFilePath = cursor.getString(DATA_PATH);
                        String downloadFileName = cursor.getString(DISPLAY_NAME);
                        int mediaId = cursor.getInt(ID_COL);
                        // in our case, we're checking whether this file corresponds to the one we're trying to open
                        if (!downloadFileName.equals(item.file.getName())) {
                            continue;
                        }
                        try {
                            itemPath = Uri.parse(uriContentString + mediaId);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(itemPath);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);
                        }catch (ActivityNotFoundException e ) {
                            new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_VIEW).getAlertDialog(context).show();
                        } catch (Exception e) {
                            BzAPIException ex = new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_VIEW);
                        }
                    }
                }
            } catch (Exception e){
                BzAPIException ex = new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_VIEW);
            }
        }

        /**
         * Opens the file through a FileProvider content Uri and grants read access to the
         * receiving app. When no app handles the MIME type derived from the file name, an alert
         * dialog says so.
         */
        public static void openFile(Context context, DownloadedFileLoader.FileItem item) {
            Uri uri = FileProvider.getUriForFile(context, getAuthority(context), item.file);

            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);// ACTION_VIEW
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // setDataAndType replaces the data set just above and also attaches the type,
                // which setData alone would leave empty. The read flag set earlier stays, since
                // only the data and type change.
                intent.setDataAndType(uri, FileUtil.getMimeTypeFromFileName(item.file.getName()));

                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_VIEW).getAlertDialog(context).show();
            } catch (Exception e) {
                BzAPIException ex = new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_VIEW);
            }

        }

        /**
         * Sends ACTION_EDIT on a FileProvider Uri with both read and write grants, so the editor
         * can save back into the file; with no matching app an alert dialog is shown. The Uri is
         * built outside the try, so its exceptions reach the caller.
         */
        public static void editFile(Context context, File file) {
            Uri uri = FileProvider.getUriForFile(context, getAuthority(context), file);

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(uri, FileUtil.getMimeTypeFromFileName(file.getName()));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_EDIT).getAlertDialog(context).show();
            }
        }

        @Override
        public Loader<List<DownloadedFileLoader.FileItem>> onCreateLoader(int id, Bundle args) {
            // Creates a new loader on every restart; id and args are not read, since this fragment
            // uses a single loader.
            return new DownloadedFileLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<DownloadedFileLoader.FileItem>> listLoader, List<DownloadedFileLoader.FileItem> list) {

            // The cast relies on the loader being an instance of BzAsyncTaskLoader, whose
            // getException returns the exception raised while loading, if any.
            final BzAsyncTaskLoader loader = (BzAsyncTaskLoader) listLoader;
            // On failure the list is left unfilled. After the error dialog closes, a
            // storage-not-readable error leads to HostsAndBucketsListActivity and any other error
            // to StartAuthActivity, clearing the activities above the target and finishing this
            // one.
            if (loader.getException() != null) {
                AlertDialog dialog = loader.getException().getAlertDialog(getActivity());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent;
                        if (loader.getException().getExceptionType() == BzAPIException.ExceptionType.EXTERNAL_STORAGE_NOT_READABLE) {
                            intent = new Intent(getActivity(), HostsAndBucketsListActivity.class);
                        } else {
                            intent = new Intent(getActivity(), StartAuthActivity.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                dialog.show();
            } else {
                if (list != null) {
                    // Sorts in place by lowercased name before display; a null list is passed to
                    // setData unsorted.
                    Collections.sort(list, new FileComparator());
                }

                mFileArrayAdapter.setData(list);
                // Animates the list in only when the fragment is resumed; a load that finishes
                // earlier shows the list without animation.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<DownloadedFileLoader.FileItem>> listLoader) {
            // Clears the adapter so it stops showing the loader's old list after a reset.
            mFileArrayAdapter.setData(null);
        }

        /**
         * Handles download status broadcasts while registered between onResume and onPause.
         */
        private final BroadcastReceiver mDownloadStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "DOWNLOAD_STATUS_CHANGE_NOTIFICATION");

                // Broadcasts without a "state" extra are ignored entirely.
                final DownloadState status = intent.getParcelableExtra("state");
                if (status != null) {
                    if (status.equals(DownloadState.PROGRESS)) {
                        final String key = FileUtil.trimDownloadedFilePath(intent.getStringExtra("sdpath"));
                        // Long.MIN_VALUE marks a missing extra, so the adapter gets progress only
                        // when both counts and a trimmed path are present; for example, bytesread
                        // 500 of filesize 2000 for a known path updates that row.
                        final long bytesRead = intent.getLongExtra("bytesread", Long.MIN_VALUE);
                        final long fileSize = intent.getLongExtra("filesize", Long.MIN_VALUE);
                        if (bytesRead != Long.MIN_VALUE && fileSize != Long.MIN_VALUE) {
                            if (key != null) {
                                mFileArrayAdapter.setProgress(key, bytesRead, fileSize);
                            }
                        }
                        // Every progress broadcast also restarts the loader, so the list is
                        // rescanned on each update and not only when a download ends.
                        getLoaderManager().restartLoader(loaderId, null, DataListFragment.this);
                    } else {
                        // This will go out to disk and update the list
                        getLoaderManager().restartLoader(loaderId, null, DataListFragment.this);
                    }
                }
            }
        };

    }

}
