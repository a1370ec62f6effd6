/*
 * Shows the folders (volumes) of one host, passed in as the "HOST" extra, and opens a file list
 * for the folder the user taps. The activity only hosts a DataListFragment, which gets the host
 * through its arguments and asks LoadTreeViewModel for the host's tree using the session's
 * authorization. The fragment observes the result: success fills a VolumeArrayAdapter, and errors
 * lead to dialogs on BaseActivity or to BzAPI.onNullResponse. A progress indicator shows until the
 * first successful result arrives.
 */
package com.evrinor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.evrinor.android.R;
import com.evrinor.android.adapter.VolumeArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.api.BzLegacyAPI;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.LoadTreeViewModel;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.DialogUtils;

import java.util.List;
import java.util.concurrent.TimeoutException;

public class VolumesListActivity extends SearchBaseActivity {

    private static final String TAG = VolumesListActivity.class.getSimpleName();

    /**
     * Entry point for callers: the host travels as the "HOST" extra, which onCreate copies
     * unchanged into the fragment's arguments, so callers must use this key.
     */
    public static void start(Activity mainActivity, Host host) {
        Intent intent = new Intent(mainActivity, VolumesListActivity.class);
        intent.putExtra("HOST", host);

        mainActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the existing fragment in
        // content_frame; adding only when the frame is empty keeps a second list fragment from
        // being stacked on top of it.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            DataListFragment listFragment = new DataListFragment();
            Bundle bundle = new Bundle();
            // The host is forwarded as a fragment argument, not read from the activity, so a
            // restored fragment still finds it in getArguments().
            bundle.putParcelable("HOST", getIntent().getParcelableExtra("HOST"));
            listFragment.setArguments(bundle);

            fm.beginTransaction().replace(R.id.content_frame, listFragment).commit();
        }
    }

    public static class DataListFragment extends ListFragment implements Observer<BzAPI.Result<BzAPI.LoadTree.Response>> {

        VolumeArrayAdapter mVolumeArrayAdapter;
        LoadTreeViewModel mViewModel;
        /**
         * Set from the arguments in onActivityCreated; onResume and the private-key error branch
         * of onChanged use it, so both rely on that having run first.
         */
        Host host;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setEmptyText(getString(R.string.no_results));

            mVolumeArrayAdapter = new VolumeArrayAdapter(getActivity());
            setListAdapter(mVolumeArrayAdapter);

            // Start out with a progress indicator.
            setListShown(false);

            // Fails with a NullPointerException if the fragment was created without arguments,
            // which onCreate always supplies.
            host = getArguments().getParcelable("HOST");

            // Scoped to this fragment, so the same LoadTreeViewModel instance is returned when the
            // fragment is recreated after rotation.
            mViewModel = ViewModelProviders.of(this).get(LoadTreeViewModel.class);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Runs on every resume with the authorization read at that moment. The LiveData is
            // observed with the activity as lifecycle owner, not the fragment, so delivery follows
            // the activity's lifecycle.
            mViewModel.getTree(SessionManager.getAuthorization(getActivity()), host).observe(getActivity(), this);
        }

        @Override
        public void onListItemClick(ListView listView, View view, int position, long id) {
            BzAPI.Folder folder = (BzAPI.Folder) listView.getItemAtPosition(position);
            Host argumentHost = getArguments().getParcelable("HOST");

            // Switch to FileListActivity.
            Intent intent = new Intent(getActivity(), FileListActivity.class);
            // The clicked folder is sent under both "FOLDER" and "PARENT", and the host is read
            // again from the arguments rather than from the field.
            intent.putExtra("HOST", argumentHost);
            intent.putExtra("FOLDER", folder);
            intent.putExtra("PARENT", folder);
            startActivity(intent);
        }

        /**
         * A null result goes to onNullResponse and a success fills the list. A 500 with message
         * "timeout" means the tree cache expired. A 401 naming a failed private key shows the
         * private-key error dialog; any other 401 shows the unauthorized dialog and restarts
         * authorization when it is dismissed. Other errors, and throwables other than
         * TimeoutException, change nothing, so the progress indicator stays.
         */
        @Override
        public void onChanged(BzAPI.Result<BzAPI.LoadTree.Response> result) {

            if (result != null) {
                if (result.success != null) {
                    displayVolumes(result);
                } else if (result.error != null) {
                    BzError error = result.error;
                    if (error.status == 500 && error.message.equals("timeout")) {
                        // cache expired
                        ((BaseActivity) getActivity()).showTreeCacheExpiredDialog();
                    } else if (error.status == 401 && BzLegacyAPI.BZ_MSG_ERROR_AUTHORIZATION_PRIV_PASS_PHRASE.equals(error.message)) {
                        // A wrong private key: reported, then forgotten by the computers list.
                        ((BaseActivity) getActivity()).showPrivateKeyErrorDialog(host.getHguid());
                    } else if (error.status == 401) {
                        BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.B2_UNAUTHORIZED_401);
                        AlertDialog dialog = exception.getAlertDialog(getActivity());
                        DialogUtils.restartAuthOnDismiss(dialog, getActivity());
                        dialog.show();
                    }
                } else if (result.throwable != null && result.throwable instanceof TimeoutException) {
                    // no response
                    ((BaseActivity) getActivity()).showTreeServerUnavailableDialog();
                }
            } else {
                BzAPI.onNullResponse(getActivity(), TAG);
            }
        }

        private void displayVolumes(BzAPI.Result<BzAPI.LoadTree.Response> result) {
            List<BzAPI.Folder> items = result.success.folderList;
            mVolumeArrayAdapter.setData(items);
            // When the fragment is resumed, the list fades in. Otherwise it is shown at once,
            // because no visible animation could play.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }
}
