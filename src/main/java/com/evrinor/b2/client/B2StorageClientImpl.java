/*
 * Implements the storage client over B2WebApi with one API call per method, using the account id,
 * API address and token fixed at construction. Listings are lazy: each iterator pages through
 * b2_list_file_versions as it is walked. storeLargeFileFromLocalContent splits the content with
 * partSize, submits one storePart task per part to the caller's executor, and blocks in a
 * LargeFileStore until every part reports its SHA-1 or the store stops. cancelLargeFile reaches a
 * running store through largeFilesStoring and one that starts later through
 * recentlyCancelledFileIds.
 */
package com.evrinor.b2.client;

import com.evrinor.b2.client.contentSources.B2FileContentSource;
import com.evrinor.b2.client.exceptions.B2Exception;
import com.evrinor.b2.client.exceptions.B2RuntimeException;
import com.evrinor.b2.client.structures.B2AccountAuthorization;
import com.evrinor.b2.client.structures.B2Bucket;
import com.evrinor.b2.client.structures.B2FileVersion;
import com.evrinor.b2.client.structures.B2ListFileVersionsRequest;
import com.evrinor.b2.client.structures.B2StartLargeFileRequest;
import com.evrinor.b2.client.structures.B2UploadFileRequest;
import com.evrinor.b2.client.structures.B2UploadListener;
import com.evrinor.b2.client.structures.B2UploadProgress;
import com.evrinor.b2.client.structures.B2UploadState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

class B2StorageClientImpl implements B2StorageClient {
    /** Used when the authorization has no recommended part size. */
    private static final long DEFAULT_PART_SIZE = 100L * 1000 * 1000;
    /**
     * Upper bound on parts per file; partSize grows the part size to stay under it.
     */
    private static final int MAX_PART_COUNT = 10000;
    /**
     * The maxFileCount sent with each listing request.
     */
    private static final int LIST_PAGE_SIZE = 1000;
    /**
     * Buffer size for hashing and sending, and so the largest single read or write.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final B2AccountAuthorization accountAuthorization;
    private final B2WebApi webApi;

    /** The large files being stored now, by file id, so cancelLargeFile can stop them. */
    private final Map<String, LargeFileStore> largeFilesStoring = new ConcurrentHashMap<>();
    /** Large files recently cancelled here, so a store that starts after the cancel stops at once. */
    private final Map<String, Boolean> recentlyCancelledFileIds = B2BoundedLruMap.withMax(20);

    B2StorageClientImpl(B2AccountAuthorization accountAuthorization, String userAgent) {
        this.accountAuthorization = accountAuthorization;
        this.webApi = new B2WebApi(accountAuthorization.getApiUrl(),
                accountAuthorization.getAuthorizationToken(), userAgent);
    }

    @Override
    public B2AccountAuthorization getAccountAuthorization() {
        return accountAuthorization;
    }

    @Override
    public List<B2Bucket> buckets() throws B2Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("accountId", accountAuthorization.getAccountId());
        BucketsReply reply = webApi.get("b2_list_buckets", params, BucketsReply.class);
        // A reply without a buckets field yields an empty list rather than null.
        return reply.buckets != null ? new ArrayList<>(reply.buckets) : new ArrayList<B2Bucket>();
    }

    @Override
    public Iterable<B2FileVersion> fileVersions(final B2ListFileVersionsRequest request) {
        // Each iterator() call starts a new listing from the beginning, so the Iterable can be
        // walked more than once, with a new series of requests each time.
        return new Iterable<B2FileVersion>() {
            @Override
            public Iterator<B2FileVersion> iterator() {
                return new FileVersionsIterator(request);
            }
        };
    }

    @Override
    public B2FileVersion uploadSmallFile(B2UploadFileRequest request) throws B2Exception {
        B2FileContentSource source = request.getContentSource();
        final B2UploadListener listener = request.getListener();
        long length = source.getContentLength();
        // The content is read twice: once here for the hash, and again by PartContent when it is
        // sent.
        String sha1 = sha1(source, 0, length);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("bucketId", request.getBucketId());
        params.put("fileName", request.getFileName());
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", request.getContentType());
        headers.put("X-Bz-Content-Sha1", sha1);
        headers.put("X-Bz-Info-src_last_modified_millis", Long.toString(source.getFile().lastModified()));

        // A small file is reported as part 0 of 1: STARTING with nothing sent, then UPLOADING
        // percents from PartContent, then SUCCEEDED once the service has replied.
        listener.progress(new B2UploadProgress(0, 1, length, 0, B2UploadState.STARTING));
        B2FileVersion fileVersion = webApi.postContent("b2_upload_file", params, headers,
                new PartContent(source, 0, length, new PartProgress() {
                    @Override
                    public boolean isStopped() {
                        // Nothing outside can stop a small upload, so PartContent never aborts it.
                        return false;
                    }

                    @Override
                    public void progress(B2UploadProgress progress) {
                        listener.progress(progress);
                    }
                }, 0, 1), length, B2FileVersion.class);
        listener.progress(new B2UploadProgress(0, 1, length, length, B2UploadState.SUCCEEDED));
        return fileVersion;
    }

    @Override
    public B2FileVersion startLargeFile(B2StartLargeFileRequest request) throws B2Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("bucketId", request.getBucketId());
        body.put("fileName", request.getFileName());
        body.put("contentType", request.getContentType());
        body.put("fileInfo", request.getFileInfo());
        // The reply is the new unfinished file version, whose file id
        // storeLargeFileFromLocalContent then takes.
        return webApi.postJson("b2_start_large_file", body, B2FileVersion.class);
    }

    @Override
    public B2FileVersion storeLargeFileFromLocalContent(B2FileVersion fileVersion,
                                                        final B2FileContentSource contentSource,
                                                        B2UploadListener listener,
                                                        ExecutorService executor) throws B2Exception {
        final String fileId = fileVersion.getFileId();
        final long length = contentSource.getContentLength();
        final long partSize = partSize(length);
        // Ceiling division with at least one part, so empty content is still sent as a single
        // empty part; for example, 250 bytes in parts of 100 gives (250 + 99) / 100 = 3 parts.
        final int partCount = (int) Math.max(1, (length + partSize - 1) / partSize);
        final LargeFileStore store = new LargeFileStore(fileId, partCount, listener);

        // The store is registered before the cancelled check, so a cancel racing with this start
        // is seen through one of the two maps: either cancelLargeFile finds the store, or this
        // check finds the id.
        largeFilesStoring.put(fileId, store);
        try {
            // Every access to this map, here and in cancelLargeFile, holds its lock.
            synchronized (recentlyCancelledFileIds) {
                if (recentlyCancelledFileIds.containsKey(fileId)) {
                    store.cancel();
                }
            }
            // Submission ends as soon as the store stops, so later parts are never queued; parts
            // already queued check isStopped themselves.
            for (int i = 0; i < partCount && !store.isStopped(); i++) {
                final int partIndex = i;
                final long start = i * partSize;
                // Only the last part can be shorter: 250 bytes in parts of 100 gives 100, 100 and
                // 50.
                final long partLength = Math.min(partSize, length - start);
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            storePart(store, contentSource, partIndex, start, partLength);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // A rejected part fails the store, which ends the loop and makes awaitParts
                    // throw this exception.
                    store.fail(new B2Exception(0, "executor_rejected",
                            "The executor refused part " + (partIndex + 1) + " of " + fileId, e));
                }
            }
            // Throws if the store stopped, so b2_finish_large_file is only called when every part
            // was stored.
            String[] partSha1s = store.awaitParts(executor);

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("fileId", fileId);
            // The hashes go in part order, as partStored indexed them, whatever order the executor
            // ran the parts in.
            body.put("partSha1Array", Arrays.asList(partSha1s));
            B2FileVersion finished = webApi.postJson("b2_finish_large_file", body, B2FileVersion.class);

            // The last part's length for its deferred SUCCEEDED, for example 250 - 2 * 100 = 50.
            long lastPartLength = length - (partCount - 1) * partSize;
            store.progress(new B2UploadProgress(partCount - 1, partCount, lastPartLength, lastPartLength,
                    B2UploadState.SUCCEEDED));
            return finished;
        } finally {
            // Removed on every exit, normal or thrown, so cancelLargeFile stops finding a store
            // that has ended.
            largeFilesStoring.remove(fileId);
        }
    }

    /**
     * Runs on the executor: sends one part unless the store has stopped, and tells the store.
     */
    private void storePart(LargeFileStore store, B2FileContentSource source, int partIndex,
                           long start, long partLength) {
        // A part queued before the store stopped is skipped without any call to the service.
        if (store.isStopped()) {
            return;
        }
        try {
            store.progress(new B2UploadProgress(partIndex, store.partCount, partLength, 0,
                    B2UploadState.STARTING));
            String sha1 = sha1(source, start, partLength);
            // Checked again after hashing, which may take long for a big part, so a cancel that
            // came meanwhile sends nothing.
            if (store.isStopped()) {
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("fileId", store.fileId);
            params.put("partNumber", Integer.toString(partIndex + 1));
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/octet-stream");
            headers.put("X-Bz-Content-Sha1", sha1);
            webApi.postContent("b2_upload_part", params, headers,
                    new PartContent(source, start, partLength, store, partIndex, store.partCount),
                    partLength, null);
            // The last part's SUCCEEDED is told once the whole file is finished.
            if (partIndex < store.partCount - 1) {
                store.progress(new B2UploadProgress(partIndex, store.partCount, partLength, partLength,
                        B2UploadState.SUCCEEDED));
            }
            // For every part but the last, the SUCCEEDED is told before the part is counted, so
            // awaitParts cannot return before the listener has heard it.
            store.partStored(partIndex, sha1);
        } catch (B2Exception e) {
            store.fail(e);
        } catch (RuntimeException e) {
            store.fail(new B2Exception(0, "failed", "Part " + (partIndex + 1) + " of " + store.fileId
                    + " failed: " + e, e));
        }
    }

    /**
     * The authorization's recommended part size (at least its absolute minimum), grown so there
     * are at most MAX_PART_COUNT parts, and shrunk so content longer than the minimum goes in
     * two parts at least.
     */
    private long partSize(long length) {
        // Math.max(1, ...) keeps the minimum positive when the authorization gives none, so
        // partSize never comes out as zero.
        long minimum = Math.max(1, accountAuthorization.getAbsoluteMinimumPartSize());
        long partSize = accountAuthorization.getRecommendedPartSize() > 0
                ? accountAuthorization.getRecommendedPartSize() : DEFAULT_PART_SIZE;
        partSize = Math.max(partSize, minimum);
        // Too many parts at this size, so the content is spread over MAX_PART_COUNT parts by
        // ceiling division; for example, 1,500,000,000,000 bytes with parts of 100,000,000 would
        // need 15,000 parts, so each becomes 150,000,000 bytes.
        if (length > partSize * MAX_PART_COUNT) {
            partSize = (length + MAX_PART_COUNT - 1) / MAX_PART_COUNT;
        }
        // Content at or below the minimum stays in one part; for example, 150 bytes with parts of
        // 200 and a minimum of 100 gives max(100, 75) = 100, hence parts of 100 and 50.
        if (length <= partSize && length > minimum) {
            partSize = Math.max(minimum, (length + 1) / 2);
        }
        return partSize;
    }

    @Override
    public void cancelLargeFile(String fileId) throws B2Exception {
        synchronized (recentlyCancelledFileIds) {
            // Recorded before the running store is looked up, so a store that registers after the
            // lookup still finds the id and cancels itself.
            recentlyCancelledFileIds.put(fileId, Boolean.TRUE);
        }
        LargeFileStore store = largeFilesStoring.get(fileId);
        if (store != null) {
            // The local store stops before the service call, so it stops even if the
            // b2_cancel_large_file request below fails and throws.
            store.cancel();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fileId", fileId);
        webApi.postJson("b2_cancel_large_file", body, null);
    }

    @Override
    public List<B2FileVersion> unfinishedLargeFiles(String bucketId) throws B2Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bucketId", bucketId);
        FileVersionsReply reply = webApi.get("b2_list_unfinished_large_files", params, FileVersionsReply.class);
        // A reply without a files field yields an empty list rather than null.
        return reply.files != null ? new ArrayList<>(reply.files) : new ArrayList<B2FileVersion>();
    }

    @Override
    public void deleteFileVersion(B2FileVersion fileVersion) throws B2Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fileName", fileVersion.getFileName());
        body.put("fileId", fileVersion.getFileId());
        webApi.postJson("b2_delete_file_version", body, null);
    }

    @Override
    public void close() {
        // Each call opens its own connection, so there is nothing to release.
    }

    /**
     * SHA-1 of length bytes of the content from start, as 40 lowercase hex digits.
     */
    private static String sha1(B2FileContentSource source, long start, long length) throws B2Exception {
        try {
            // Every Java platform must provide SHA-1, so NoSuchAlgorithmException is turned into
            // an unchecked IllegalStateException below.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = source.createInputStream(start);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long remaining = length;
                while (remaining > 0) {
                    // Reads at most what remains, so no bytes past the range are hashed.
                    int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (count < 0) {
                        // A source shorter than start + length is an error rather than a hash of
                        // fewer bytes.
                        throw new IOException("The content ended " + remaining + " bytes early");
                    }
                    digest.update(buffer, 0, count);
                    remaining -= count;
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns the signed byte into 0 to 255, so %02x gives two digits; for
                // example, byte -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            // In storePart this becomes a store failure, so an unreadable part stops the whole
            // file.
            throw new B2Exception(0, "io_error", "Cannot read " + source.getFile() + ": " + e, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Where a part being sent reports its progress, and learns whether to stop.
     */
    private interface PartProgress {
        boolean isStopped();

        void progress(B2UploadProgress progress);
    }

    /**
     * The body of an upload: length bytes of the content from start, told as UPLOADING progress
     * each time another whole percent (short of the whole) is sent.
     */
    private static class PartContent implements B2WebApi.Content {
        private final B2FileContentSource source;
        private final long start;
        private final long length;
        private final PartProgress partProgress;
        private final int partIndex;
        private final int partCount;

        PartContent(B2FileContentSource source, long start, long length, PartProgress partProgress,
                    int partIndex, int partCount) {
            this.source = source;
            this.start = start;
            this.length = length;
            this.partProgress = partProgress;
            this.partIndex = partIndex;
            this.partCount = partCount;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            InputStream in = source.createInputStream(start);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long sent = 0;
                long percentTold = 0;
                while (sent < length) {
                    // Checked before each read, so a cancel or a failed sibling part aborts this
                    // one within one buffer.
                    if (partProgress.isStopped()) {
                        throw new IOException("Upload stopped");
                    }
                    int count = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                    if (count < 0) {
                        throw new IOException("The content ended " + (length - sent) + " bytes early");
                    }
                    out.write(buffer, 0, count);
                    sent += count;
                    // Whole percent of the range sent; for example, 655,360 of 1,000,000 bytes
                    // gives 65, which is told once, and the next report comes only at 66.
                    long percent = sent * 100 / length;
                    // The whole length is told as SUCCEEDED, once the service has the bytes.
                    if (percent > percentTold && sent < length) {
                        percentTold = percent;
                        partProgress.progress(new B2UploadProgress(partIndex, partCount, length, sent,
                                B2UploadState.UPLOADING));
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * One run of storeLargeFileFromLocalContent: the parts stored so far and whether it stopped.
     * Listener calls go through here, one at a time, and end once it has stopped.
     */
    private static class LargeFileStore implements PartProgress {
        final String fileId;
        final int partCount;
        private final B2UploadListener listener;
        private final String[] partSha1s;
        /**
         * Guarded by the instance lock, like partSha1s; only partStored changes it.
         */
        private int partsStored;
        /**
         * volatile so that isStopped, which is not synchronized, sees a cancel or failure from any
         * thread.
         */
        private volatile boolean cancelled;
        private volatile B2Exception failure;

        LargeFileStore(String fileId, int partCount, B2UploadListener listener) {
            this.fileId = fileId;
            this.partCount = partCount;
            this.listener = listener;
            this.partSha1s = new String[partCount];
        }

        @Override
        public boolean isStopped() {
            return cancelled || failure != null;
        }

        @Override
        public synchronized void progress(B2UploadProgress progress) {
            // Holding the lock serialises listener calls from all part threads, and the check
            // drops any progress after a stop.
            if (!isStopped()) {
                listener.progress(progress);
            }
        }

        synchronized void partStored(int partIndex, String sha1) {
            partSha1s[partIndex] = sha1;
            partsStored++;
            notifyAll();
        }

        synchronized void fail(B2Exception e) {
            // Only the first failure is kept, since later ones are often aborts it caused, but
            // waiters are woken every time.
            if (failure == null) {
                failure = e;
            }
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        /**
         * Waits until every part is stored and returns their SHA-1s in part order; throws when
         * the store was cancelled, a part failed, the executor terminated with parts left
         * unsent, or this thread was interrupted.
         */
        synchronized String[] awaitParts(ExecutorService executor) throws B2Exception {
            while (true) {
                // Cancel is checked before failure, so a cancel is reported as cancelled even when
                // the parts it aborted then failed.
                if (cancelled) {
                    throw new B2Exception(0, "cancelled", "The large file " + fileId + " was cancelled");
                }
                if (failure != null) {
                    throw failure;
                }
                if (partsStored == partCount) {
                    return partSha1s;
                }
                // Without this, an executor shut down with parts still queued would leave the wait
                // below endless; isTerminated is true only once every task it accepted has ended.
                if (executor.isTerminated()) {
                    fail(new B2Exception(0, "executor_stopped", "The executor stopped with "
                            + (partCount - partsStored) + " parts of " + fileId + " unsent"));
                    // Loops back so the check above throws the failure just recorded.
                    continue;
                }
                try {
                    // Woken by each stored part, a failure or a cancel; the timeout re-checks the executor.
                    wait(1000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the recorded failure
                    // makes the next pass throw.
                    Thread.currentThread().interrupt();
                    fail(new B2Exception(0, "interrupted", "Interrupted while storing " + fileId, e));
                }
            }
        }
    }

    /**
     * Iterates through a listing, fetching the next page when the last one is used up.
     */
    private class FileVersionsIterator implements Iterator<B2FileVersion> {
        private final B2ListFileVersionsRequest request;
        /**
         * Starts empty, so the first hasNext fetches the first page.
         */
        private List<B2FileVersion> page = Collections.emptyList();
        private int index;
        /**
         * Tells "no page fetched yet" apart from "the last reply had no next name", since
         * nextFileName is null in both cases.
         */
        private boolean fetched;
        private String nextFileName;
        private String nextFileId;

        FileVersionsIterator(B2ListFileVersionsRequest request) {
            this.request = request;
        }

        @Override
        public boolean hasNext() {
            while (index >= page.size()) {
                // A null nextFileName ends the listing only after a fetch; the files of the
                // current page are always served before it counts.
                if (fetched && nextFileName == null) {
                    return false;
                }
                fetchPage();
            }
            return true;
        }

        @Override
        public B2FileVersion next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return page.get(index++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void fetchPage() {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("bucketId", request.getBucketId());
            params.put("prefix", request.getPrefix());
            params.put("delimiter", request.getDelimiter());
            // The first request has no start name or id; later requests resume at the values the
            // previous reply gave.
            params.put("startFileName", nextFileName);
            params.put("startFileId", nextFileId);
            params.put("maxFileCount", Integer.toString(LIST_PAGE_SIZE));
            FileVersionsReply reply;
            try {
                reply = webApi.get("b2_list_file_versions", params, FileVersionsReply.class);
            } catch (B2Exception e) {
                throw new B2RuntimeException(e);
            }
            fetched = true;
            page = reply.files != null ? reply.files : Collections.<B2FileVersion>emptyList();
            index = 0;
            // An empty page ends the listing whatever it says, so a confused reply cannot loop.
            nextFileName = page.isEmpty() ? null : reply.nextFileName;
            nextFileId = reply.nextFileId;
        }
    }

    private static class BucketsReply {
        List<B2Bucket> buckets;
    }

    private static class FileVersionsReply {
        List<B2FileVersion> files;
        String nextFileName;
        String nextFileId;
    }
}
