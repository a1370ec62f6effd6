/*
 * Defines the request and response shapes for a set of remote actions: file download, file info,
 * search, folder listing, tree loading and host lists. Each request is built with a fluent builder
 * and always carries a fixed action string and the "begin"/"now" backup-time range. Folder and
 * File are Parcelable display models that sort by display name. Result carries exactly one of a
 * success value, a BzError or a Throwable. LiveDataDelegate waits on a caller-supplied Future of
 * such a Result, retries on a backoff schedule and posts the outcome to a MutableLiveData.
 */
package com.evrinor.android.api;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.evrinor.android.model.BzDownloadable;
import com.evrinor.android.model.Host;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.b2.client.exceptions.B2BadRequestException;
import com.evrinor.b2.client.exceptions.B2RuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Acts only as a namespace: every member is static, so callers refer to the nested types as
 * BzAPI.Request-style names and never create a BzAPI instance.
 */
public class BzAPI {
    private static final String TAG = BzAPI.class.getSimpleName();

    // A timeout for a request.
    public static final long MAX_REQUEST_TIME_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Handles a call that produced no value. The dialog is skipped when there is no activity or
     * the activity is finishing, but the log entry is written in every case. The TAG parameter
     * hides the class field of the same name, so the log carries the caller's tag.
     */
    public static void onNullResponse(Activity activity, String TAG) {
        if (activity != null && !activity.isFinishing()) {
            // The exception object is only used to build the dialog for the VALUE_WAS_NULL_ERROR
            // type; it is never thrown.
            new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR).getAlertDialog(activity).show();
        }
        LogUtils.getInstance().logException(TAG, new IllegalStateException("result is null"));
    }

    // DownloadFile
    public static class DownloadFile {
        /**
         * Immutable description of a download_file call. Besides the three builder values, every
         * instance carries the same action and the fixed "begin"/"now" range.
         */
        public static class Request {
            public final String beginBackupTime = "begin";
            public final String lastBackupTime = "now";

            public final String action = "download_file";
            public final String fileId;
            public final String hguid;
            public final String clusterNum;

            /**
             * Private, so instances can only come from Builder.build.
             */
            private Request(Builder builder) {
                fileId = builder.fileId;
                hguid = builder.hguid;
                clusterNum = builder.clusterNum;
            }

            /**
             * Setters return the same builder so calls chain, as in new
             * Builder().fileId(id).hguid(g).clusterNum(c).build(). Any setter that is not called
             * leaves that request field null. build copies the current values into a new Request,
             * so calling a setter afterwards does not change requests already built.
             */
            public static final class Builder {
                private String fileId;
                private String hguid;
                private String clusterNum;

                public Builder() {
                }

                public Builder fileId(String val) {
                    fileId = val;
                    return Builder.this;
                }

                public Builder hguid(String val) {
                    hguid = val;
                    return Builder.this;
                }

                public Builder clusterNum(String val) {
                    clusterNum = val;
                    return Builder.this;
                }

                public Request build() {
                    return new Request(Builder.this);
                }
            }
        }
    }

    // FileInfo
    public static class FileInfo {
        /**
         * The fields have no constructor logic and are public and mutable, so they hold whatever
         * is assigned to them. Unset strings read as null and unset booleans as false.
         */
        public static class Response {
            public String path;
            public String filename;

            // Timestamp of file as defined by user
            public String userModTimeStr;
            public long userTimeZoneOffsetMs;

            public boolean readyToStream;
            public String msg;

            /**
             * Each of these three flags is false unless it is set explicitly.
             */
            public boolean canDownload;
            public boolean canPreview;
            public boolean canShare;
        }

        /**
         * Unlike the other instance fields, hexTopLevelDriveName is not final, so it can still be
         * reassigned on a request that has already been built.
         */
        public static class Request {
            public final String beginBackupTime = "begin";
            public final String lastBackupTime = "now";

            public final String action = "file_info";
            public final String fileId;
            public final String clusterNum;
            public final String hguid;
            public String hexTopLevelDriveName;

            private Request(FileInfo.Request.Builder builder) {
                fileId = builder.fileId;
                clusterNum = builder.clusterNum;
                hexTopLevelDriveName = builder.hexTopLevelDriveName;
                hguid = builder.hguid;
            }

            public static final class Builder {
                private String fileId;
                private String hexTopLevelDriveName;
                private String hguid;
                private String clusterNum;

                public Builder() {
                }

                public Builder fileId(String val) {
                    fileId = val;
                    return Builder.this;
                }

                public Builder hexTopLevelDriveName(String val) {
                    hexTopLevelDriveName = val;
                    return Builder.this;
                }

                public Builder hguid(String val) {
                    hguid = val;
                    return Builder.this;
                }

                public Builder clusterNum(String val) {
                    clusterNum = val;
                    return Builder.this;
                }

                public Request build() {
                    return new Request(Builder.this);
                }
            }
        }
    }

    // Search
    public static class Search {
        public static class Response {
            public List<File> fileList;
            public long displayLimit;
        }

        /**
         * The four builder-supplied fields are not final, so they can be changed after build. The
         * action and backup-range fields are fixed constants.
         */
        public static class Request {
            public final String folderId = "0";
            public final String beginBackupTime = "begin";
            public final String lastBackupTime = "now";

            public final String action = "mobile_search_files";
            public String searchKeyword;
            public String hexTopLevelDriveName;
            public String hguid;
            public String clusterNum;

            private Request(Builder builder) {
                searchKeyword = builder.searchKeyword;
                hexTopLevelDriveName = builder.hexTopLevelDriveName;
                hguid = builder.hguid;
                clusterNum = builder.clusterNum;
            }

            public static final class Builder {
                private String folderId;
                private String searchKeyword;
                private String hexTopLevelDriveName;
                private String hguid;
                private String clusterNum;

                public Builder() {
                }

                public Builder folderId(String val) {
                    folderId = val;
                    return Builder.this;
                }

                public Builder searchKeyword(String val) {
                    searchKeyword = val;
                    return Builder.this;
                }

                public Builder hexTopLevelDriveName(String val) {
                    hexTopLevelDriveName = val;
                    return Builder.this;
                }

                public Builder hguid(String val) {
                    hguid = val;
                    return Builder.this;
                }

                public Builder clusterNum(String val) {
                    clusterNum = val;
                    return Builder.this;
                }

                public Request build() {
                    return new Request(Builder.this);
                }
            }
        }
    }

    // FoldersAndFiles
    public static class FoldersAndFiles {
        /**
         * Folders and files arrive in two separate nested objects. A caller needs
         * response.userB1FolderResponse.folderList and
         * response.b1FileInfoForDisplayTable.fileList, and either nested object stays null if
         * nothing was assigned to it.
         */
        public static class Response {
            public UserB1FolderResponse userB1FolderResponse;
            public B1FileInfoForDisplayTable b1FileInfoForDisplayTable;
            public String code;
            public String message;
            public int status;

            public static class UserB1FolderResponse {
                public List<Folder> folderList;
                public String clusterNum;
            }

            public static class B1FileInfoForDisplayTable {
                public List<File> fileList;
            }
        }

        /**
         * dataType is pinned to "json" and reload to false for this action. checkExpanded is a
         * primitive, so it reads as false when the builder never sets it.
         */
        public static class Request {
            public final String dataType = "json";
            public final String beginBackupTime = "begin";
            public final String lastBackupTime = "now";
            public final boolean reload = false;

            public final String action ="folders_and_files";
            public final String folderId;
            public final boolean checkExpanded;
            public final String clusterNum;
            public final String hguid;

            private Request(Builder builder) {
                folderId = builder.folderId;
                checkExpanded = builder.checkExpanded;
                hguid = builder.hguid;
                clusterNum = builder.clusterNum;
            }

            public static final class Builder {
                private String folderId;
                private boolean checkExpanded;
                private String hguid;
                private String clusterNum;

                public Builder() {
                }

                public Builder folderId(String val) {
                    folderId = val;
                    return Builder.this;
                }

                public Builder checkExpanded(boolean val) {
                    checkExpanded = val;
                    return Builder.this;
                }

                public Builder hguid(String val) {
                    hguid = val;
                    return Builder.this;
                }

                public Builder clusterNum(String val) {
                    clusterNum = val;
                    return Builder.this;
                }

                public Request build() {
                    return new Request(Builder.this);
                }
            }
        }
    }

    // loadTree
    public static class LoadTree {
        public static class Response {
            public List<Folder> folderList;
            public String clusterNum;
            public boolean overLimit;
            public int displayLimit;
            public String nextFolderId;
            public String hguid;
        }

        /**
         * Always starts from folderId "0" with loadingNumOfFiles "0". Of the builder values, only
         * reload is primitive and defaults to false; unset strings stay null.
         */
        public static class Request {
            public final String dataType = "json";
            public final String folderId = "0";
            public final String loadingNumOfFiles = "0";
            public final String beginBackupTime = "begin";
            public final String lastBackupTime = "now";

            public final String action = "load_tree";
            public final String hguid;
            public final String clusterNum;
            public final boolean reload;
            public final String hexTopLevelDriveName;
            public final String hexPek;

            private Request(Builder builder) {
                hguid = builder.hguid;
                clusterNum = builder.clusterNum;
                reload = builder.reload;
                hexTopLevelDriveName = builder.hexTopLevelDriveName;
                hexPek = builder.hexPek;
            }

            public static final class Builder {
                private String hguid;
                private String clusterNum;
                private boolean reload;
                private String hexTopLevelDriveName;
                private String hexPek;

                public Builder() {
                }

                public Builder hguid(String val) {
                    hguid = val;
                    return Builder.this;
                }

                public Builder clusterNum(String val) {
                    clusterNum = val;
                    return Builder.this;
                }

                public Builder reload(boolean reload) {
                    this.reload = reload;
                    return Builder.this;
                }

                public Builder hexTopLevelDriveName(String val) {
                    hexTopLevelDriveName = val;
                    return Builder.this;
                }

                public Builder hexPek(String val) {
                    hexPek = val;
                    return Builder.this;
                }

                public Request build() {
                    return new Request(Builder.this);
                }
            }
        }
    }

    // LoadHosts
    public static class LoadHosts {
        public static class Response {
            public List<Host> hosts;
        }

        /**
         * A named subclass of ArrayList<Host>. Because the type argument is written in the
         * superclass declaration, it can be recovered at runtime by reflecting on HostList, which
         * a plain ArrayList<Host> instance does not allow.
         */
        public static class HostList extends ArrayList<Host> {}
    }

    /**
     * The display name is folderName as it stands, with no fallback and no trimming.
     */
    public static class Folder extends DisplayableItem implements Parcelable {
        public String folderId;
        public String folderName;

        public boolean isHidden;

        public String getDisplayName() {
            return folderName;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; a change to one method
         * must be mirrored in the other, or every later field reads misaligned data. isHidden
         * travels as a byte, 1 for true and 0 for false.
         */
        public Folder(Parcel in) {
            folderId = in.readString();
            folderName = in.readString();
            isHidden = in.readByte() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(folderId);
            dest.writeString(folderName);
            dest.writeByte((byte) (isHidden ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcelable contract requires a public static field named CREATOR. Android uses it to
         * rebuild a Folder, or to allocate a Folder array, on the receiving side.
         */
        public static final Creator<Folder> CREATOR = new Creator<Folder>() {
            @Override
            public Folder createFromParcel(Parcel in) {
                return new Folder(in);
            }

            @Override
            public Folder[] newArray(int size) {
                return new Folder[size];
            }
        };
    }

    public static class File extends DisplayableItem implements BzDownloadable, Parcelable {
        public boolean canDownload;

        public String fid;
        public String filename;
        public String rawFilename;
        public String parentId;
        public String path;

        public boolean readyToStream;

        public long sizeLong; // file size
        public long modTimeMs; // in milliseconds
        public int userTimeZoneOffsetMs; // time zone offset from mod time

        public Host host;

        /**
         * Picks the first non-empty name, rawFilename before filename, and falls back to "no
         * name". TextUtils.isEmpty treats both null and "" as empty. For example, rawFilename ""
         * and filename "/docs/a.txt" give "docs/a.txt".
         */
        public String getDisplayName() {
            String displayName;
            if (!TextUtils.isEmpty(rawFilename)) {
                displayName = rawFilename;
            } else if (!TextUtils.isEmpty(filename)) {
                displayName = filename;
            } else {
                displayName = "no name";
            }

            // Only one leading slash is removed, so "//x" becomes "/x". The "no name" fallback
            // never starts with a slash.
            if (displayName.startsWith("/")) {
                displayName = displayName.substring(1);
            }
            return displayName;
        }

        /**
         * The read order must match writeToParcel exactly: a byte, five strings, a byte, two
         * longs, an int, then the host. Host's class loader is passed so the Host class can be
         * resolved while unparcelling.
         */
        public File(Parcel in) {
            canDownload = in.readByte() == 1;
            fid = in.readString();
            filename = in.readString();
            rawFilename = in.readString();
            parentId = in.readString();
            path = in.readString();
            readyToStream = in.readByte() == 1;
            sizeLong = in.readLong();
            modTimeMs= in.readLong();
            userTimeZoneOffsetMs = in.readInt();
            host = in.readParcelable(Host.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (canDownload ? 1 : 0));
            dest.writeString(fid);
            dest.writeString(filename);
            dest.writeString(rawFilename);
            dest.writeString(parentId);
            dest.writeString(path);
            dest.writeByte((byte) (readyToStream ? 1 : 0));
            dest.writeLong(sizeLong);
            dest.writeLong(modTimeMs);
            dest.writeInt(userTimeZoneOffsetMs);
            // Writes the host last, matching readParcelable at the end of the Parcel constructor.
            dest.writeParcelable(host, 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<File> CREATOR = new Creator<File>() {
            @Override
            public File createFromParcel(Parcel in) {
                return new File(in);
            }

            @Override
            public File[] newArray(int size) {
                return new File[size];
            }
        };


        // BzDownloadable Implementation

        @Override
        public String getName() {
            // Uses the same fallback and slash trimming as getDisplayName, so downloads are
            // labelled as the list shows them.
            return getDisplayName();
        }

        @Override
        public String getID() {
            return fid;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getBucketName() {
            return null;
        }

        @Override
        public String getFileType() {
            // The type comes from filename alone, even when getName shows rawFilename. With
            // rawFilename "report" and filename "report.pdf", the name is "report" but the
            // extension is taken from "report.pdf".
            return FileUtil.getFileExtension(filename);
        }

        @Override
        public long getSize() {
            return sizeLong;
        }

        public Host getHost() {
            return host;
        }

        public void setHost(Host host) {
            this.host = host;
        }
    }

    /**
     * Folders and files share this base, so a mixed list can be sorted with one ordering.
     */
    public static abstract class DisplayableItem implements Comparable<DisplayableItem> {
        public abstract String getDisplayName();

        @Override
        public int compareTo(DisplayableItem displayableItem) {
            // String.compareTo orders by UTF-16 code units, so the order is case-sensitive: "Zeta"
            // sorts before "alpha". A File named "/b" and one named "b" compare equal because the
            // leading slash is trimmed first.
            return getDisplayName().compareTo(displayableItem.getDisplayName());
        }
    }

    /**
     * Each public constructor fills one field and leaves the other two null. Readers test success,
     * then error, then throwable, as update does.
     */
    public static class Result<T> {

        public final T success;
        public final BzError error;
        public final Throwable throwable;

        public Result(T success) {
            this(success, null, null);
        }

        public Result(BzError error) {
            this(null, error, null);
        }

        public Result(Throwable throwable) {
            this(null, null, throwable);
        }

        /**
         * Private, so no caller can set more than one outcome at once.
         */
        private Result(T success, BzError error, Throwable throwable) {
            this.success = success;
            this.error = error;
            this.throwable = throwable;
        }
    }

    public static class LiveDataDelegate<T> {
        /**
         * Five entries, so the default schedule allows at most five attempts. Entry i is the pause
         * after attempt i, so the fifth attempt starts after 2000+3000+5000+8000 = 18000 ms of
         * pauses plus the time spent waiting on results.
         */
        private final static long[] RETRY_TIMEOUTS_MS = {
                2000, 3000, 5000, 8000, 13000
        };

        /**
         * Sent with every logged attempt so the log shows which caller the result belongs to.
         */
        private final String logTag;

        public LiveDataDelegate(String logTag) {
            this.logTag = logTag;
        }

        /**
         * Returns at once. The blocking waits and sleeps run on the application thread pool, and
         * results reach liveData through postValue, which LiveData accepts from any thread and
         * delivers on the main thread.
         */
        public void updateAsync(final MutableLiveData<Result<T>> liveData, final Future<Result<T>> future) {
            BackblazeApplication.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    update(liveData, future);
                }
            });
        }

        private void update(final MutableLiveData<Result<T>> liveData, final Future<Result<T>> future) {
            // Uses the default five-step schedule.
            update(liveData, future, RETRY_TIMEOUTS_MS);
        }

        /**
         * Blocks the calling thread for up to the whole schedule. The array length sets the number
         * of attempts, so an empty array runs no attempt and posts nothing.
         */
        public void update(final MutableLiveData<Result<T>> liveData,
                            final Future<Result<T>> future,
                            final long[] retryTimeoutsMs) {

            Result<T> fetchedItem;
            for (int fetchCount = 0; fetchCount < retryTimeoutsMs.length; fetchCount++) {
                // Marks the final attempt; on it, failures are posted instead of retried.
                final boolean isLastFetch = fetchCount == retryTimeoutsMs.length - 1;
                // Taken before the wait, so the logged elapsed time includes time blocked in get.
                final long startTimeMs = System.currentTimeMillis();

                try {
                    // Waits at most MAX_REQUEST_TIME_MS, that is five minutes or 300000 ms, for
                    // the result.
                    fetchedItem = future.get(MAX_REQUEST_TIME_MS, TimeUnit.MILLISECONDS);
                    logAPIResult(fetchCount, startTimeMs, fetchedItem);

                    // A success is posted as it is. An error is posted as a fresh error-only
                    // Result on the last attempt, or right away for status 500 "timeout", 404 "not
                    // found" or 401 "unauthorized". Any other error, for example status 503 on the
                    // first attempt, falls through to a 2000 ms pause and another attempt. A
                    // Result whose three fields are all null matches no branch and is also
                    // retried.
                    if (fetchedItem.success != null) {
                        // Success!
                        liveData.postValue(fetchedItem);
                        // Leaves the loop, so no pause follows a success.
                        return;

                    } else if (fetchedItem.error != null) {
                        // Error!
                        if (isLastFetch) {
                            // Don't retry if the last attempt failed.
                            liveData.postValue(new Result<T>(fetchedItem.error));
                            return;
                        } else if (fetchedItem.error.status == 500 && fetchedItem.error.code.equals("timeout")) {
                            // Don't retry if the server timed out.
                            liveData.postValue(new Result<T>(fetchedItem.error));
                            return;
                        } else if (fetchedItem.error.status == 404 && fetchedItem.error.code.equals("not found")) {
                            // Don't retry if the file doesn't exist.
                            liveData.postValue(new Result<T>(fetchedItem.error));
                            return;
                        } else if (fetchedItem.error.status == 401 && fetchedItem.error.code.equals("unauthorized")) {
                            // Don't retry if the request is unauthorized.
                            liveData.postValue(new Result<T>(fetchedItem.error));
                            return;
                        }

                    } else if (fetchedItem.throwable != null) {
                        // Exception!
                        if (isLastFetch) {
                            // Don't retry if the last attempt failed.
                            liveData.postValue(new Result<T>(fetchedItem.throwable));
                        } else if ((fetchedItem.throwable instanceof B2RuntimeException)
                                && (fetchedItem.throwable.getCause() != null)
                                && (fetchedItem.throwable.getCause() instanceof B2BadRequestException)) {
                            // Stops early only when a B2RuntimeException wraps a
                            // B2BadRequestException with status 400 and a message starting
                            // "Invalid bucketId:". Any other throwable before the last attempt is
                            // retried after the pause.
                            final B2BadRequestException rootCause = (B2BadRequestException)fetchedItem.throwable.getCause();
                            if ((rootCause.getStatus() == 400) && rootCause.getMessage().startsWith("Invalid bucketId:")) {
                                // Don't retry if the bucket ID is invalid.
                                liveData.postValue(new Result<T>(fetchedItem.throwable));
                                return;
                            }
                        }
                    }

                } catch (ExecutionException | InterruptedException e) {
                    // An ExecutionException (the task itself threw) or an interrupted wait counts
                    // as a retryable failure until the last attempt.
                    if (isLastFetch) {
                        // Don't retry if the last attempt failed.
                        liveData.postValue(new Result<T>(e));
                        return;
                    }

                } catch (TimeoutException timeout) {
                    // Don't retry if the request timed out.
                    liveData.postValue(new Result<T>(timeout));
                    // A wait that runs the full five minutes ends the whole update with the
                    // TimeoutException; no later attempt is made.
                    return;

                } catch (Exception ex) {
                    // Catches anything else, including a NullPointerException from reading a null
                    // fetched Result or from calling equals on a null error code, and treats it as
                    // a retryable failure.
                    if (isLastFetch) {
                        // Don't retry if the last attempt failed.
                        liveData.postValue(new Result<T>(ex));
                    }
                }

                try {
                    // Pauses for the entry that matches this attempt: 2000 ms after the first,
                    // 3000 ms after the second, and so on.
                    Thread.sleep(retryTimeoutsMs[fetchCount]);
                } catch (InterruptedException interruptedException) {
                    // An interrupt during the pause posts the InterruptedException and stops all
                    // retries.
                    liveData.postValue(new Result<T>(interruptedException));
                    return;
                }
            }
        }

        /**
         * Builds a short summary for the log. A Result is described by the class of its success
         * value, the error's toString, or the throwable's class, checked in that order. An
         * all-null Result gives "", a non-Result object gives its class name, and null gives "no
         * result!".
         */
        private void logAPIResult(int fetchCount, long startTimeMs, Object fetchedItem) {
            String resultDesc = "";
            if (fetchedItem != null) {
                if (fetchedItem instanceof BzAPI.Result<?>) {
                    BzAPI.Result<?> result = (BzAPI.Result<?>)fetchedItem;
                    if (result.success != null) {
                        // Records only the type of the success value, never the value itself.
                        resultDesc = result.success.getClass().getCanonicalName();
                    } else if (result.error != null) {
                        resultDesc = result.error.toString();
                    } else if (result.throwable != null) {
                        resultDesc = result.throwable.getClass().getCanonicalName();
                    } else {
                        resultDesc = "";
                    }

                } else {
                    resultDesc = fetchedItem.getClass().getCanonicalName();
                }
            } else {
                resultDesc = "no result!";
            }
            // Measured from the start of this attempt's wait, so a timeout shows close to 300000
            // ms.
            final long ellapsedTimeMs = System.currentTimeMillis() - startTimeMs;
            // fetchCount is zero-based, so the first attempt logs as 0.
            LogUtils.getInstance().logB1Result(logTag, fetchCount, ellapsedTimeMs, resultDesc);
        }
    }
}
