package com.evrinor.android.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.R;
import com.evrinor.android.adapter.NavigationDrawerAdapter;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.DownloadStatusNotifier;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the signed-in screens: the action bar, the content frame the subclasses put their
 * fragment into, the navigation drawer, the storage permission helpers and the backup tree
 * dialogs (also shown for the tree states DownloadService broadcasts).
 */
public class BaseActivity extends BaseThemedActivity {

    /**
     * Request code of handleWritePermissionGrant. B2Activity reads 2 as the read request.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Permissions refused in this screen; they are not asked again from it, so a screen that asks
     * in onResume does not ask over and over.
     */
    private final Set<String> mRefusedPermissions = new HashSet<>();

    private final BroadcastReceiver mTreeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadState state = intent.getParcelableExtra(DownloadStatusNotifier.KEY_STATE);
            if (state == DownloadState.TREE_CACHE_EVICTED) {
                showTreeCacheExpiredDialog();
            } else if (state == DownloadState.HTTP_CONNECTION_TIMEOUT) {
                showTreeServerUnavailableDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        final ListView drawerList = findViewById(R.id.drawer_list);
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this);
        adapter.setData(new String[]{getString(R.string.title_activity_hosts_list),
                getString(R.string.title_activity_downloads), getString(R.string.title_activity_settings)});
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            mDrawerLayout.closeDrawer(drawerList);
            openDrawerEntry(position);
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * 0: the computers list (the one in the task, brought back), 1: Downloads, 2: Settings.
     */
    private void openDrawerEntry(int position) {
        Class<?> target = (position == 0) ? HostsAndBucketsListActivity.class
                : (position == 1) ? DownloadActivity.class : SettingsActivity.class;
        if (target != getClass()) {
            startActivity((position == 0) ? hostsListIntent() : new Intent(this, target));
        }
    }

    /** The computers list, the one in the task brought back. */
    private Intent hostsListIntent() {
        return new Intent(this, HostsAndBucketsListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mTreeStateReceiver,
                new IntentFilter(DownloadStatusNotifier.DOWNLOAD_STATUS_CHANGE_NOTIFICATION));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTreeStateReceiver);
        super.onPause();
    }

    /**
     * True when the permission is held. Otherwise asks for it (unless it was refused in this
     * screen) and returns false; the answer comes to onRequestPermissionsResult with requestCode.
     */
    public boolean handlePermissionGrant(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (!mRefusedPermissions.contains(permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        return false;
    }

    public boolean handleWritePermissionGrant() {
        return handlePermissionGrant(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                mRefusedPermissions.add(permissions[i]);
            }
        }
    }

    /**
     * Tints the item's icon with the colour resource given, or white (the action bar is dark).
     */
    public static void tintMenuIcon(Context context, MenuItem item, Integer colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes != null ? colorRes : R.color.white));
            item.setIcon(icon);
        }
    }

    /**
     * The server dropped its view of the backup ("timeout"); it is rebuilt when the computer is
     * opened again, so OK goes back to the computers list.
     */
    public void showTreeCacheExpiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_tree_cache_expired_title)
                .setMessage(R.string.dialog_tree_cache_expired_text)
                .setIcon(R.drawable.ic_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(hostsListIntent()))
                .show();
    }

    /**
     * A request got no answer in time.
     */
    public void showTreeServerUnavailableDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_tree_server_unavailable_title)
                .setMessage(R.string.dialog_tree_server_unavailable_text)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The private encryption key entered for the computer hguid was refused: says so, then the
     * computers list forgets the key, so the next tap on the computer asks for it again.
     */
    void showPrivateKeyErrorDialog(final String hguid) {
        AlertDialog dialog = new BzAPIException(BzAPIException.ExceptionType.UNAUTHORIZED_PRIVATE_KEY_ERROR).getAlertDialog(this);
        dialog.setOnDismissListener(d -> {
            startActivity(hostsListIntent().putExtra(HostsAndBucketsListActivity.CLEAR_PRIVATE_KEY_FOR_HOST, hguid));
            finish();
        });
        dialog.show();
    }
}
