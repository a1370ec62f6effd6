/*
 * Builds the app's alert dialogs. The first is a dismiss hook that sends the user back to
 * StartAuthActivity. The second is a pair of DialogFragment types that rebuild their dialog from
 * the fragment's argument Bundle. The third is a non-cancelable confirmation shown before a file
 * is downloaded over cellular data. The fragments are made through newInstance, which packs every
 * value into the arguments so onCreateDialog can read them again. The host activity must implement
 * AlertDialogFragmentListener, which onAttach checks, and it receives the positive or negative
 * Bundle when the matching button is pressed. The cellular warning holds its activity weakly and
 * shows only while that activity is reachable and not finishing.
 */
package com.evrinor.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evrinor.android.R;
import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.api.BzAPI;

import java.lang.ref.WeakReference;

/**
 * A holder of static helpers and nested dialog classes; it keeps no state of its own.
 */
public class DialogUtils {

    /**
     * setOnDismissListener keeps a single listener, so this replaces any dismiss listener already
     * set on the dialog. After this call, every way the dialog closes launches StartAuthActivity
     * from the given activity.
     */
    public static void restartAuthOnDismiss(AlertDialog dialog, final Activity activity) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(activity, StartAuthActivity.class);
                // CLEAR_TOP finishes the activities above an existing StartAuthActivity in its
                // task, so that screen comes to the front instead of a second copy being stacked
                // on the current screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Send the user back to StartAuthActivity to log in
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity is captured by the listener, so it stays referenced for as long as
                // the dialog holds this listener.
                activity.startActivity(intent);
            }
        });
    }


    /**
     * A two-button alert whose content lives entirely in the fragment arguments. The framework
     * keeps the arguments when it recreates the fragment, so the same dialog can be rebuilt from
     * them. Back presses and taps outside do not close it.
     */
    public static class AlertDialogFragment extends DialogFragment {

        /**
         * These argument keys are shared with AlertDialogFragmentWithHref, which writes and reads
         * the same keys and adds two of its own. Changing a value here changes both what is stored
         * and what is read back.
         */
        final protected static String ICON_RES = "icon_res";
        final protected static String TITLE = "title";
        final protected static String MSG = "msg";
        final protected static String POS_BUTTON_LABEL = "pos_label";
        final protected static String POS_BUNDLE = "pos_bundle";
        final protected static String NEG_BUTTON_LABEL = "neg_label";
        final protected static String NEG_BUNDLE = "neg_bundle";

        /**
         * Set in onAttach from the host context and called from the button handlers. It is null
         * until the fragment has been attached.
         */
        protected AlertDialogFragmentListener mListener;


        /**
         * @param posBundle   this Bundle will be passed back in the listener's onPositive method
         * @param negBundle   this Bundle will be passed back in the listener's onNegative method
         */
        public static AlertDialogFragment newInstance(int iconResId, String title, String msg, String posBtnLabel,
                                                      Bundle posBundle, String negBtnLabel, Bundle negBundle) {
            // A null posBundle or negBundle is not stored, so getBundle returns null later and the
            // listener receives null for that button.
            Bundle b = new Bundle();
            addToBundle(b, iconResId, title, msg, posBtnLabel, posBundle, negBtnLabel, negBundle);
            AlertDialogFragment f = new AlertDialogFragment();
            f.setArguments(b);
            return f;
        }

        /**
         * Writes the icon, title, message and both labels unconditionally, even when they are
         * null. The two callback Bundles are put only when they are non-null. The method is
         * protected so the href subclass can reuse it before adding its link keys.
         */
        protected static void addToBundle(Bundle b, int iconResId, String title, String msg, String posBtnLabel, Bundle posBundle, String negBtnLabel, Bundle negBundle) {
            b.putInt(ICON_RES, iconResId);
            b.putString(TITLE, title);
            b.putString(MSG, msg);
            b.putString(POS_BUTTON_LABEL, posBtnLabel);
            if (posBundle != null) {
                b.putBundle(POS_BUNDLE, posBundle);
            }
            b.putString(NEG_BUTTON_LABEL, negBtnLabel);
            if (negBundle != null) {
                b.putBundle(NEG_BUNDLE, negBundle);
            }
        }

        /**
         * Implemented by the host activity. Each method receives the Bundle given to newInstance
         * for that button, or null if none was given.
         */
        public interface AlertDialogFragmentListener {
            void onPositive(Bundle b);

            void onNegative(Bundle b);
        }

        /**
         * Called before onCreateDialog
         */
        @Override
        public void onAttach(Context context) {
            // The context here is the host activity. A host that does not implement the listener
            // makes attaching fail with IllegalStateException, so the button handlers can rely on
            // mListener being set.
            super.onAttach(context);

            if (context instanceof AlertDialogFragment.AlertDialogFragmentListener) {
                mListener = (AlertDialogFragment.AlertDialogFragmentListener) context;
            } else {
                throw new IllegalStateException("AlertDialogFragment has no valid listener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getInt returns 0 for a missing key, but newInstance always stores the icon, so this
            // is the value the caller passed.
            int iconRes = getArguments().getInt(ICON_RES);
            String title = getArguments().getString(TITLE);
            TextView textView = new TextView(getActivity());
            // The message is parsed as HTML and shown in a TextView set as the dialog's view
            // rather than through setMessage. LinkMovementMethod makes any links in the message
            // tappable.
            textView.setText(Html.fromHtml(getArguments().getString(MSG)));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String posButtonLabel = getArguments().getString(POS_BUTTON_LABEL);
            // The Bundles and the negative label are final so the anonymous click handlers below
            // can capture them.
            final Bundle posBundle = getArguments().getBundle(POS_BUNDLE);
            final String negButtonLabel = getArguments().getString(NEG_BUTTON_LABEL);
            final Bundle negBundle = getArguments().getBundle(NEG_BUNDLE);
            // With setCancelable(false), the user can leave only through one of the two buttons,
            // and each button reports to the listener.
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setIcon(iconRes)
                    .setTitle(title)
                    .setView(textView)
                    .setPositiveButton(posButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mListener.onPositive(posBundle);
                        }
                    })
                    .setNegativeButton(negButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mListener.onNegative(negBundle);
                        }
                    })
                    .create();

        }
    }

    /**
     * The same dialog as the parent, except that an HTML link built from a URL and a label is
     * appended to the message and the text view gets padding.
     */
    public static class AlertDialogFragmentWithHref extends AlertDialogFragment {

        /**
         * These extra argument keys are read only by this subclass's onCreateDialog.
         */
        final protected static String WEBLINK = "weblink";
        final protected static String LINKLABEL = "linklabel";

        /**
         * @param posBundle   this Bundle will be passed back in the listener's onPositive method
         * @param negBundle   this Bundle will be passed back in the listener's onNegative method
         */
        public static AlertDialogFragmentWithHref newInstance(int iconResId, String title, String msg, String weblink, String linkLabel, String posBtnLabel,
                                                              Bundle posBundle, String negBtnLabel, Bundle negBundle) {
            Bundle b = new Bundle();
            // The base keys are written first, and then the two link keys go into the same Bundle.
            AlertDialogFragment.addToBundle(b, iconResId, title, msg, posBtnLabel, posBundle, negBtnLabel, negBundle);
            b.putString(WEBLINK, weblink);
            b.putString(LINKLABEL, linkLabel);
            AlertDialogFragmentWithHref f = new AlertDialogFragmentWithHref();
            f.setArguments(b);
            return f;
        }

        /**
         * Called before onCreateDialog
         */
        @Override
        public void onAttach(Context context) {
            // super.onAttach runs AlertDialogFragment.onAttach, which already sets mListener in
            // the same way, so the check below reaches the same outcome.
            super.onAttach(context);

            if (context instanceof AlertDialogFragment.AlertDialogFragmentListener) {
                mListener = (AlertDialogFragment.AlertDialogFragmentListener) context;
            } else {
                throw new IllegalStateException("AlertDialogFragment has no valid listener");
            }
        }

        /**
         * Scales dp by the screen density and adds 0.5 before the int cast to round to the nearest
         * pixel. For example, 8 dp at density 1.33 gives 10.64 + 0.5 = 11.14, which is cast to 11.
         */
        private int dpToPx(int dp) {
            float scale = getResources().getDisplayMetrics().density;
            return (int) (dp * scale + 0.5f);

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int iconRes = getArguments().getInt(ICON_RES);
            String title = getArguments().getString(TITLE);
            // The link is appended as an anchor with a space before the label. For example, msg
            // "Read more", weblink "w" and label "here" give Read more<a href="w"> here</a>. A
            // missing key reads as null, and string concatenation writes that as the text null.
            final String messageHtml = getArguments().getString(MSG) +
                    "<a href=\"" + getArguments().getString(WEBLINK) + "\"> " + getArguments().getString(LINKLABEL) + "</a>";
            TextView textView = new TextView(getActivity());
            textView.setText(Html.fromHtml(messageHtml));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // 24 dp on the sides and 8 dp at the top and bottom, converted for each device's
            // density. The parent class sets no padding.
            textView.setPadding(dpToPx(24), dpToPx(8), dpToPx(24), dpToPx(8));
            String posButtonLabel = getArguments().getString(POS_BUTTON_LABEL);
            final Bundle posBundle = getArguments().getBundle(POS_BUNDLE);
            final String negButtonLabel = getArguments().getString(NEG_BUTTON_LABEL);
            final Bundle negBundle = getArguments().getBundle(NEG_BUNDLE);
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setIcon(iconRes)
                    .setTitle(title)
                    .setView(textView)
                    .setPositiveButton(posButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mListener.onPositive(posBundle);
                        }
                    })
                    .setNegativeButton(negButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mListener.onNegative(negBundle);
                        }
                    })
                    .create();

        }
    }

    /**
     * The confirmation is built once in the constructor and appears only when show() is called. It
     * cannot be cancelled by back or outside taps.
     */
    public static class CelularDataWarningDialog {
        /**
         * Called with the file when the user presses the download button. Nothing is called when
         * the user cancels.
         */
        public interface Downloader {
            void download(BzAPI.File file);
        }

        /**
         * The weak reference does not keep the activity reachable; once it has been cleared,
         * show() does nothing.
         */
        private final WeakReference<Activity> activityRef;
        private final AlertDialog dialog;
        private final Downloader downloader;

        public CelularDataWarningDialog(Activity activity, final BzAPI.File backupFile, final Downloader downloader) {
            this.activityRef = new WeakReference<>(activity);
            this.downloader = downloader;
            // The file size from sizeLong is formatted by StringUtil.formatFileSize and inserted
            // into the localized question string through String.format.
            this.dialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_cellular_data_warning)
                    .setMessage(String.format(activity.getString(R.string.dialog_are_you_sure_you_want_to_download_this_file), StringUtil.formatFileSize(activity, backupFile.sizeLong)))
                    .setIcon(R.drawable.ic_alert)
                    .setPositiveButton(activity.getString(R.string.dialog_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloader.download(backupFile);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog; no callback runs.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }

        protected void onCancel() {

        }

        /**
         * Shows the prebuilt dialog only when the activity is still reachable and not finishing.
         * Otherwise the call is skipped without any error.
         */
        public void show() {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (dialog != null) {
                    // The message view is centered only if it can be found. The null check lets
                    // the dialog still be shown when it cannot.
                    TextView msgBox = dialog.findViewById(R.id.message);
                    if (msgBox != null) {
                        msgBox.setGravity(Gravity.CENTER);
                    }
                    dialog.show();
                }
            }
        }
    }
}
