/*
 * Holds the status number, error code and message of a failed call, passes them through a Parcel,
 * and maps them to a BzAPIException. getCorrespondingBzApiException tests status first and then
 * the code string, letting unmatched 400 and 403 codes fall through to the 404 handling and then
 * to the 416 type. The optional context object decides between file, bucket and fallback results.
 */
package com.evrinor.android.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.android.model.DisplayableFile;
import com.evrinor.b2.client.structures.B2Bucket;

public class BzError implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }


    public final String code;
    public final String message;
    public final int status;

    public BzError(int status, String code) {
        // The message defaults to status and code joined by a space, for example (404,
        // "not_found") gives "404 not_found"; a null code gives "404 null".
        this(status, code, status + " " + code);
    }

    public BzError(int status, String code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    /**
     * Reads in the same order writeToParcel writes: code, message, then status.
     */
    protected BzError(Parcel in) {
        code = in.readString();
        message = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(message);
        dest.writeInt(status);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BzError> CREATOR = new Parcelable.Creator<BzError>() {
        @Override
        public BzError createFromParcel(Parcel in) {
            return new BzError(in);
        }

        @Override
        public BzError[] newArray(int size) {
            return new BzError[size];
        }
    };

    @Override
    public String toString() {
        // Null parts print as empty text, so status 503 with a null code and message "x" prints
        // "503  x" with two spaces.
        return Integer.toString(status) + " " +
            ((code == null) ? "" : code) + " " +
            ((message == null) ? "" : message);
    }

    /**
     * Returns false for a null value. expected must be non-null; callers pass literals.
     */
    private static boolean isMatch(String value, String expected) {
        return (value != null && expected.equals(value));
    }

    /**
     * Returns the exception for the caller to throw. Example: 400 with "out_of_range" gives
     * B2_OUT_OF_RANGE_400; 400 with any other code and a DisplayableFile context gives
     * B2_NOT_FOUND_404_FILE; with a non-null context of another kind it ends as
     * B2_RANGE_NOT_SATISFIABLE_416.
     */
    public BzAPIException getCorrespondingBzApiException(Object context) {
        BzAPIException.ExceptionType type;
        Bundle bundle;

        switch (status) {
            case 400:
                if (isMatch(code, "bad_request")) {
                    type = BzAPIException.ExceptionType.B2_BAD_REQUEST_400;
                    break;
                }

                if (isMatch(code, "invalid_bucket_id")) {
                    type = BzAPIException.ExceptionType.B2_INVALID_BUCKET_ID_400;
                    break;
                }

                if (isMatch(code, "out_of_range")) {
                    type = BzAPIException.ExceptionType.B2_OUT_OF_RANGE_400;
                    break;
                }
                // falls through
            case 403:
                if (isMatch(code, "download_cap_exceeded")) {
                    type = BzAPIException.ExceptionType.B2_DOWNLOAD_CAP_EXCEEDED;
                    break;
                }
                // falls through
            case 404:
                // A null context ends every fall-through path here with UNKNOWN_ERROR, before the
                // 416 type can be reached.
                if (context == null) {
                    return new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR);
                }

                bundle = new Bundle();
                // The name goes under the key that the dialog reads, so the message can show which
                // file or bucket was missing.
                if (context instanceof DisplayableFile) {
                    bundle.putString(BzAPIException.KEY_FILE_NAME, ((DisplayableFile) context).getDisplayName());
                    return new BzAPIException(BzAPIException.ExceptionType.B2_NOT_FOUND_404_FILE, bundle);
                }
                if (context instanceof B2Bucket) {
                    bundle.putString(BzAPIException.KEY_FILE_NAME, ((B2Bucket)context).getBucketName());
                    return new BzAPIException(BzAPIException.ExceptionType.B2_NOT_FOUND_404_BUCKET, bundle);
                }
                // falls through
            case 416:
                type = BzAPIException.ExceptionType.B2_RANGE_NOT_SATISFIABLE_416;
                break;
            case 401:
                type = BzAPIException.ExceptionType.B2_UNAUTHORIZED_401;
                break;
            case 503:
                type = BzAPIException.ExceptionType.B2_BAD_REQUEST_503;
                break;
            // Any other status, such as 500, maps to UNKNOWN_ERROR.
            default:
                type = BzAPIException.ExceptionType.UNKNOWN_ERROR;
                break;
        }
        return new BzAPIException(type);
    }
}
