/*
 * Wraps an API failure as an exception tagged with an ExceptionType and an optional Bundle of
 * extra values, and turns it into a modal alert dialog. The constructor records the type name with
 * Crashlytics, then stores the type and the bundle. The not-enough-space factory fills the bundle
 * with two longs. getAlertDialog switches on the type to pick a title and message, reading the
 * bundle only for the space and 404 types, and showAlertDialog shows the result. The enum parcels
 * itself by ordinal so a type can travel in a Parcel or Bundle.
 */
package com.evrinor.android.api;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import com.evrinor.android.R;
import com.evrinor.android.utils.StringUtil;
import com.crashlytics.android.Crashlytics;

/**
 * General exception class for all backblaze API calls.
 */
public class BzAPIException extends Exception {
    /**
     * Bundle keys shared with BzError: KEY_FILE_NAME holds a file or bucket name for the 404
     * dialogs, while KEY_DEVICE and KEY_FILE hold the two byte counts for the space dialog.
     */
    public static final String KEY_FILE_NAME = "filename";
    public static final String KEY_DEVICE = "deviceBytes";
    public static final String KEY_FILE = "deviceFile";

    @SuppressWarnings("unused")
    private static final String TAG = BzAPIException.class.getSimpleName();

    /**
     * Fixed at construction; it alone decides which dialog branch runs.
     */
    private final ExceptionType mExceptionType;
    /**
     * May be null; only the space and 404 branches of getAlertDialog read it, so those types must
     * be built with a bundle.
     */
    private final Bundle mPropertyBundle;

    public BzAPIException(ExceptionType type) {
        // Passes a null bundle, which suits every type whose dialog does not read the bundle.
        this(type, null);
    }

    public BzAPIException(ExceptionType type, Bundle propertyBundle) {
        // Runs on every construction and writes the same key, so Crashlytics keeps the type of the
        // most recently created exception even if it is never thrown.
        Crashlytics.setString("BzApiException", type.name());
        this.mExceptionType = type;
        this.mPropertyBundle = propertyBundle;
    }

    /**
     * For example, 500 device bytes and a 2000-byte file are stored as longs under KEY_DEVICE and
     * KEY_FILE, then read back in getAlertDialog.
     */
    public static BzAPIException BzAPIExceptionNotEnoughSpaceToDownloadFile(long deviceBytes, long fileSize) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_DEVICE, deviceBytes);
        bundle.putLong(KEY_FILE, fileSize);
        return new BzAPIException(ExceptionType.NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE, bundle);
    }

    @Override
    public String getMessage() {
        // Neither constructor passes a message to the superclass, so this normally returns the
        // fallback text rather than null.
        return super.getMessage() != null ? super.getMessage() : "API Exception";
    }

    public ExceptionType getExceptionType() {
        return mExceptionType;
    }

    // Returns an AlertDialog for this exception
    public AlertDialog getAlertDialog(Context ctxt) {
        String title;
        String message;
        // Types with no case here, such as JSON_PARSE_ERROR, IO_ERROR or UNKNOWN_ERROR, fall to
        // the default I/O error title and text.
        switch (mExceptionType) {
            case SIGN_IN_ERROR:
                title = ctxt.getString(R.string.dialog_authentication_error_title);
                message = ctxt.getString(R.string.dialog_authentication_error_text);
                break;
            case APP_SESSION_TIMEOUT_ERROR:
                title = ctxt.getString(R.string.dialog_session_timeout_title);
                message = ctxt.getString(R.string.dialog_session_timeout_text);
                break;
            case UNAUTHORIZED_PRIVATE_KEY_ERROR:
                title = ctxt.getString(R.string.dialog_private_encryption_error_title);
                message = ctxt.getString(R.string.dialog_private_encryption_error_text);
                break;
            case RESTORE_SIZE_TOO_LARGE_ERROR:
                title = ctxt.getString(R.string.dialog_restore_size_too_large_error_title);
                message = ctxt.getString(R.string.dialog_restore_size_too_large_error_text);
                break;
            case EXTERNAL_STORAGE_NOT_READABLE:
                title = ctxt.getString(R.string.dialog_external_storage_not_readable_title);
                message = ctxt.getString(R.string.dialog_external_storage_not_readable_text);
                break;
            case EXTERNAL_STORAGE_NOT_WRITEABLE:
                title = ctxt.getString(R.string.dialog_external_storage_not_writable_title);
                message = ctxt.getString(R.string.dialog_external_storage_not_writable_text);
                break;
            case NO_APPLICATION_FOR_VIEW:
                title = ctxt.getString(R.string.dialog_no_activity_for_view_title);
                message = ctxt.getString(R.string.dialog_no_activity_for_view_text);
                break;
            case NO_APPLICATION_FOR_EDIT:
                title = ctxt.getString(R.string.dialog_no_activity_for_edit_title);
                message = ctxt.getString(R.string.dialog_no_activity_for_edit_text);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE:
                title = ctxt.getString(R.string.dialog_not_enough_space_for_file_title);

                // getLong returns 0 for a missing key, but mPropertyBundle itself must be non-null
                // here.
                long deviceBytes = mPropertyBundle.getLong(KEY_DEVICE);
                long fileSize = mPropertyBundle.getLong(KEY_FILE);

                // The format string takes the device size first and the file size second, each
                // rendered as a readable size by StringUtil.formatFileSize.
                message = String.format(ctxt.getString(R.string.dialog_not_enough_space_for_file_text),
                        StringUtil.formatFileSize(ctxt, deviceBytes), StringUtil.formatFileSize(ctxt, fileSize));
                break;
            case VALUE_WAS_NULL_ERROR:
                title = ctxt.getString(R.string.server_error);
                message = ctxt.getString(R.string.invalid_response);
                break;
            case NO_FINGERPRINT_REGISTERED:
                title = ctxt.getString(R.string.dialog_authentication_error_title);
                message = ctxt.getString(R.string.dialog_register_fingerprint);
                break;
            case WRONG_ACCOUNT_FOR_SSO:
                title = ctxt.getString(R.string.dialog_wrong_sso_title);
                message = ctxt.getString(R.string.dialog_wrong_sso_account_msg);
                break;
            case REQUEST_TIMED_OUT:
                // Unlike most branches, some titles and messages are literals, so they read the
                // same in every locale.
                title = "Request timed out";
                message = "Please retry your request";
                break;
            case B2_BAD_REQUEST_400:
                title = "Bad Request";
                message = ctxt.getString(R.string.bad_request_400);
                break;
            case B2_INVALID_BUCKET_ID_400:
                title = "Bucket Unavailable";
                message = ctxt.getString(R.string.invalid_bucket_id_400);
                break;
            case B2_OUT_OF_RANGE_400:
                title = "Bad Request";
                message = ctxt.getString(R.string.out_of_range_400);
                break;
            case B2_UNAUTHORIZED_401:
                title = "Authorization Problem";
                message = "Please check your username and password";
                break;
            case B2_RANGE_NOT_SATISFIABLE_416:
                title = "Bad Request";
                message = ctxt.getString(R.string.range_not_satisfiable_416);
                break;
            case B2_BAD_REQUEST_503:
                title = "Transient Error";
                message = ctxt.getString(R.string.bad_request_503);
                break;
            case B2_DOWNLOAD_CAP_EXCEEDED:
                title = "Cannot download file";
                message = ctxt.getString(R.string.b2_download_cap_exceeded);
                break;
            case B2_NOT_FOUND_404_FILE: {
                // If the name key is absent, "???" is shown in its place; the bundle still has to
                // exist.
                String fileName = mPropertyBundle.getString(KEY_FILE_NAME, "???");
                message = String.format(ctxt.getString(R.string.not_found_404), fileName);
                title = "File Not Found";
                break;
            }
            case B2_NOT_FOUND_404_BUCKET: {
                // Reuses KEY_FILE_NAME, which BzError fills with the bucket name for this type.
                String fileName = mPropertyBundle.getString(KEY_FILE_NAME, "???");
                message = String.format(ctxt.getString(R.string.not_found_404_bucket), fileName);
                title = "Bucket Not Found";
                break;
            }
            default:
                title = ctxt.getString(R.string.dialog_io_error_title);
                message = ctxt.getString(R.string.dialog_io_error_text);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        // The icon is set on the created dialog rather than through the builder.
        alertDialog.setIcon(R.drawable.ic_alert);
        return alertDialog;
    }

    // Generates an exception message for this BzAPIException and shows it.
    public static void showAlertDialog(Context ctxt, BzAPIException ex) {
        // Builds a fresh dialog from the given context on each call and shows it at once.
        AlertDialog dialog = ex.getAlertDialog(ctxt);
        dialog.show();
    }

    // A list of possible exceptions
    public enum ExceptionType implements Parcelable {
        SIGN_IN_ERROR,
        JSON_PARSE_ERROR,
        XML_PARSE_ERROR,
        NUMBER_PARSE_ERROR,
        VALUE_WAS_NULL_ERROR,
        IO_ERROR,
        NO_CONTENT_ERROR,
        BAD_REQUEST_ERROR,
        AUTHORIZATION_ERROR,
        SERVER_ERROR,
        UNAUTHORIZED_PRIVATE_KEY_ERROR,
        APP_SESSION_TIMEOUT_ERROR,
        UNKNOWN_ERROR,
        EXTERNAL_STORAGE_NOT_READABLE,
        EXTERNAL_STORAGE_NOT_WRITEABLE,
        DOWNLOAD_DATA_ERROR,
        RESTORE_SIZE_TOO_LARGE_ERROR,
        NO_APPLICATION_FOR_VIEW,
        NO_APPLICATION_FOR_EDIT,
        NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE,
        NO_FINGERPRINT_REGISTERED,
        WRONG_ACCOUNT_FOR_SSO,
        REQUEST_TIMED_OUT,
        B2_BAD_REQUEST_400,
        B2_INVALID_BUCKET_ID_400,
        B2_OUT_OF_RANGE_400,
        B2_UNAUTHORIZED_401,
        B2_NOT_FOUND_404_FILE,
        B2_NOT_FOUND_404_BUCKET,
        B2_RANGE_NOT_SATISFIABLE_416,
        B2_BAD_REQUEST_503,
        B2_DOWNLOAD_CAP_EXCEEDED;

        /**
         * No parcel contents need special handling, so the flag mask is 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so reading relies on the same constant order; inserting
            // or reordering constants changes what a stored int decodes to.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<ExceptionType> CREATOR = new Parcelable.Creator<ExceptionType>() {
            public ExceptionType createFromParcel(Parcel in) {
                // An int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
                return ExceptionType.values()[in.readInt()];
            }

            public ExceptionType[] newArray(int size) {
                return new ExceptionType[size];
            }
        };
    }
}
