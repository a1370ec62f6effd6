package com.evrinor.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.adapter.HostsAndBucketSummaryArrayAdapter.HostOrBucketSummary;
import com.evrinor.android.api.BzAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the backup screens, for the tests (signed in as the seeded Pat, on Wi-Fi). */
final class Screens {
    static final String MAC = "Pat's MacBook Pro";
    static final String DESKTOP = "PAT-DESKTOP";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static HostsAndBucketsListActivity signedInComputersList() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        HostsAndBucketsListActivity hosts = open(HostsAndBucketsListActivity.class);
        waitFor("computers and buckets", () -> names(list(hosts)).size() == 3
                && ((HostOrBucketSummary) list(hosts).getItemAtPosition(0)).numBuckets == 2);
        return hosts;
    }

    /** The Documents folder of the Mac: computers, volume, then Users, pat, Documents. */
    static FileListActivity macDocuments() throws Exception {
        tap(list(signedInComputersList()), MAC);
        FragmentActivity screen = loaded(open(VolumesListActivity.class));
        for (String name : new String[]{"Macintosh HD", "Users", "pat", "Documents"}) {
            tap(list(screen), name);
            screen = loaded(open(FileListActivity.class));
        }
        return (FileListActivity) screen;
    }

    /** Builds the activity the app started last, which must be of class cls. */
    static <A extends Activity> A open(Class<A> cls) {
        Intent intent = started(cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent started(Class<?> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <A extends FragmentActivity> A loaded(A activity) {
        waitFor("rows of " + activity.getClass().getSimpleName(), () -> list(activity).getCount() > 0);
        return activity;
    }

    static ListView list(FragmentActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            names.add(item instanceof BzAPI.DisplayableItem ? ((BzAPI.DisplayableItem) item).getDisplayName()
                    : ((HostOrBucketSummary) item).host == null ? "buckets" : ((HostOrBucketSummary) item).host.getDisplayName());
        }
        return names;
    }

    static int tap(ListView list, String name) {
        int position = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return position;
    }

    static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void pressOk(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
