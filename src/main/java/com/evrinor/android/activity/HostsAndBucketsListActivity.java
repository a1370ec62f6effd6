/*
 * Lists the hosts and buckets for the current session. The activity installs one list fragment, or
 * reuses the one restored by the FragmentManager, and forwards each new intent to it. An intent
 * may carry a host guid whose held private key must be forgotten, and every new intent triggers a
 * refresh. The fragment asks a view model for hosts and buckets, attaches its observer only on the
 * initial call, and fills an adapter. Tapping a bucket summary opens the B2 screen; tapping a host
 * opens its volumes, first asking for a private encryption key when the host has one and none is
 * held.
 */
package com.evrinor.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.evrinor.android.R;
import com.evrinor.android.adapter.HostsAndBucketSummaryArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.HostsAndBucketsViewModel;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.StringUtil;

/**
 * Activity responsible for showing all of the backblaze hosts and buckets associated with the Authorization tokens
 * we used to initialize our session with.
 */
public class HostsAndBucketsListActivity extends BaseActivity {

    private static final String TAG = HostsAndBucketsListActivity.class.getSimpleName();

    /**
     * Intent extra whose value is the guid of the host whose private key is cleared in
     * onNewIntent.
     */
    public static final String CLEAR_PRIVATE_KEY_FOR_HOST =  "CLEAR_PRIVATE_KEY_FOR_HOST";
    /**
     * Set in onCreate: the fragment it adds, or the one the FragmentManager restored.
     */
    private DataListFragment mDataListFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // The cast relies on the content frame only ever holding this fragment type.
        mDataListFragment = (DataListFragment) fm.findFragmentById(R.id.content_frame);
        // On first open create new fragment
        if (mDataListFragment == null) {
            mDataListFragment = new DataListFragment();
            fm.beginTransaction().replace(R.id.content_frame, mDataListFragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The key is cleared before the refresh, and only for host objects the adapter currently
        // holds. The refresh passes false, so no second observer is attached. New results reach
        // the fragment only through the observation made during onActivityCreated.
        String pkClearedHguid = intent.getStringExtra(CLEAR_PRIVATE_KEY_FOR_HOST);
        if (mDataListFragment != null) {
            if (pkClearedHguid != null) {
                mDataListFragment.clearPrivateKeyForHost(pkClearedHguid);
            }
            mDataListFragment.refreshHostsAndBuckets(false);
        }
    }

    public static class DataListFragment extends ListFragment implements Observer<BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets>>{
        private static final String TAG = DataListFragment.class.getSimpleName();

        HostsAndBucketSummaryArrayAdapter mHostArrayAdapter;
        HostsAndBucketsViewModel hostsAndBucketsViewModel;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Give some text to display if there is no data.
            setEmptyText(getString(R.string.no_results));

            // Create an empty adapter we will use to display the loaded data.
            B2PersistableAccountAuthorization b2Auth = B2PersistableAccountAuthorization.fromSharedPrefs(getActivity());
            // The stored B2 authorization's enabled flag is passed to the adapter.
            mHostArrayAdapter = new HostsAndBucketSummaryArrayAdapter(getActivity(), b2Auth.getB2Enabled());
            setListAdapter(mHostArrayAdapter);

            // Start out with a progress indicator.
            setListShown(false);

            hostsAndBucketsViewModel = ViewModelProviders.of(this).get(HostsAndBucketsViewModel.class);

            // The only call that passes true, so the observer is attached from here alone.
            refreshHostsAndBuckets(true);
        }

        /**
         * With no authorization in the session nothing is requested, and the progress indicator
         * stays up.
         */
        private void refreshHostsAndBuckets(boolean isInitializationCall) {
            Authorization auth = SessionManager.getAuthorization(getContext());
            if (auth != null) {
                MediatorLiveData<BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets>> request = hostsAndBucketsViewModel.getHostsAndBuckets(auth,
                        SessionManager.getHguid(getContext()), SessionManager.getB2AccountAuthorization(getContext()));

                // The observer is only attached on the initial call.
                if (isInitializationCall) {
                    // Removing first means a repeated initialization call on the same LiveData
                    // still leaves a single registration.
                    request.removeObserver(this); // Avoid registering this observer more than once.
                    request.observe(getViewLifecycleOwner(), this);
                }
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {

            HostsAndBucketSummaryArrayAdapter.HostOrBucketSummary hostOrBucket = (HostsAndBucketSummaryArrayAdapter.HostOrBucketSummary) l.getItemAtPosition(position);
            // A non-null bucket count marks a bucket summary row; a null count means the row
            // stands for a host.
            if (hostOrBucket.numBuckets != null) {
                Intent b2Intent = new Intent(getActivity(), B2Activity.class);
                getActivity().startActivity(b2Intent);
            }
            else {
                // If the user clicked on the bz host
                final Host host = hostOrBucket.host;

                // The key prompt appears only when the host has a private encryption key and none
                // is held yet; otherwise volumes open directly.
                if (host.getHasPrivateEncryptionKey() && host.getPrivateEncryptionKeyHex() == null) {

                    LayoutInflater li = LayoutInflater.from(getActivity());
                    final View privateEncryptionDialog = li.inflate(R.layout.dialog_private_encryption, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setView(privateEncryptionDialog);

                    final EditText userInput = privateEncryptionDialog.findViewById(R.id.private_encryption_edit_text);

                    // set dialog message
                    final AlertDialog alertDialog = alertDialogBuilder
                            .setTitle(getActivity().getString(R.string.dialog_private_encryption_title))
                            .setCancelable(false)
                            .setPositiveButton(getActivity().getString(R.string.dialog_private_encryption_enter_text), null)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setIcon(R.drawable.ic_alert)
                            .create();

                    // The positive button is created with a null listener and gets its real click
                    // listener once the dialog is shown, since getButton has a button only after
                    // show. Because the dialog's own dismissing handler is replaced, an empty
                    // entry sets an error on the field and the dialog stays open.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {

                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (positiveButton != null) {
                                positiveButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (TextUtils.isEmpty(userInput.getText().toString())) {
                                            userInput.setError(getString(R.string.error_field_required));
                                        } else {
                                            alertDialog.dismiss();
                                            // The typed text's bytes, in the platform default
                                            // charset, go through StringUtil.toHexString over
                                            // their full length. The result is stored on the host
                                            // object, which is then sent to the volumes screen.
                                            byte bytes[] = userInput.getText().toString().getBytes();
                                            host.setPrivateEncryptionKeyHex(StringUtil.toHexString(bytes, bytes.length));
                                            Intent volumesList = new Intent(getActivity(), VolumesListActivity.class);
                                            volumesList.putExtra("HOST", host);
                                            // Qualified with the fragment because this runs inside
                                            // an anonymous listener.
                                            DataListFragment.this.startActivity(volumesList);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // show it
                    alertDialog.show();
                } else {
                    Intent volumesList = new Intent(getActivity(), VolumesListActivity.class);
                    volumesList.putExtra("HOST", host);
                    startActivity(volumesList);
                }
            }
        }

        /**
         * Scans every adapter row and clears the key on each row whose host guid matches. Rows
         * without a host, or hosts with a null guid, are skipped. The rows are not redrawn.
         */
        public void clearPrivateKeyForHost(String hostGuid) {
            for (int i=0; i<mHostArrayAdapter.getCount(); i++) {
                Host host = mHostArrayAdapter.getItem(i).host;
                if (host != null && host.getHguid() != null && host.getHguid().equals(hostGuid)) {
                    host.setPrivateEncryptionKeyHex(null);
                }
            }
        }

        @Override
        public void onChanged(BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets> result) {
            // Any result without success, including one with no error and no throwable, ends in a
            // dialog.
            if (result.success != null) {
                showHostsAndBuckets(result.success);
            }
            else {
                showAlertDialog(result);
            }
        }

        private void showAlertDialog(BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets> result) {
            AlertDialog alertDialog;

            if (result.error != null) {
                // The error is mapped to an exception with a null argument, and that exception's
                // own dialog is shown.
                alertDialog = result.error.getCorrespondingBzApiException(null).getAlertDialog(getActivity());
            }
            else if (result.throwable != null) {
                // Only a BzAPIException throwable sends the user back to authentication on
                // dismiss. Any other throwable, or a result with nothing set, shows a generic
                // server-error dialog and nothing happens on dismiss.
                if (result.throwable instanceof BzAPIException) {
                    alertDialog = ((BzAPIException) result.throwable).getAlertDialog(getActivity());
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Our credentials are no longer valid. Send the user to the start screen.
                            Intent intent = new Intent(getActivity(), StartAuthActivity.class);
                            // CLEAR_TOP and NEW_TASK together start the auth screen, and this
                            // activity then finishes itself.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                }
                else {
                    alertDialog = new BzAPIException(BzAPIException.ExceptionType.SERVER_ERROR).getAlertDialog(getActivity());
                }
            }
            else {
                alertDialog = new BzAPIException(BzAPIException.ExceptionType.SERVER_ERROR).getAlertDialog(getActivity());
            }

            alertDialog.show();
        }

        private void showHostsAndBuckets(HostsAndBucketsViewModel.HostsAndBuckets hostsAndBuckets) {
            mHostArrayAdapter.setData(hostsAndBuckets);

            // The list is revealed with animation only while resumed, the same as in the file
            // list.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }
}
