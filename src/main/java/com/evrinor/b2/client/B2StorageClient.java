package com.evrinor.b2.client;

import com.evrinor.b2.client.contentSources.B2FileContentSource;
import com.evrinor.b2.client.exceptions.B2Exception;
import com.evrinor.b2.client.structures.B2AccountAuthorization;
import com.evrinor.b2.client.structures.B2Bucket;
import com.evrinor.b2.client.structures.B2FileVersion;
import com.evrinor.b2.client.structures.B2ListFileVersionsRequest;
import com.evrinor.b2.client.structures.B2StartLargeFileRequest;
import com.evrinor.b2.client.structures.B2UploadFileRequest;
import com.evrinor.b2.client.structures.B2UploadListener;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The storage calls of one account authorization. Get one from B2StorageClientFactory. It may be
 * used from several threads at once, and close() leaves it usable.
 */
public interface B2StorageClient extends AutoCloseable {

    B2AccountAuthorization getAccountAuthorization();

    /**
     * The account's buckets, in a list the caller may change.
     */
    List<B2Bucket> buckets() throws B2Exception;

    /**
     * The file versions the request selects, sorted by name and, for one name, oldest first (so
     * the latest version of a name is the last of its group). Within a folder, each sub-folder
     * appears once, named "folder/sub/", with a null file id. Pages are fetched from the service
     * as the iteration reaches them; a failure then is thrown as a B2RuntimeException whose
     * cause is the B2Exception.
     */
    Iterable<B2FileVersion> fileVersions(B2ListFileVersionsRequest request);

    /**
     * Uploads the content in one request, with its SHA-1, telling the request's listener the
     * progress and last a SUCCEEDED progress. Returns the stored version.
     */
    B2FileVersion uploadSmallFile(B2UploadFileRequest request) throws B2Exception;

    /**
     * Starts a large file, whose parts storeLargeFileFromLocalContent then sends.
     */
    B2FileVersion startLargeFile(B2StartLargeFileRequest request) throws B2Exception;

    /**
     * Sends the content of a started large file in parts, sized from the authorization's part
     * sizes, each part as a task on the executor (which stays the caller's: it is not shut
     * down), then finishes the file and returns its stored version. Blocks until then. The
     * listener hears each part's progress; the last part's SUCCEEDED comes after the file is
     * finished. If cancelLargeFile is called for the file meanwhile, or a part fails, or the
     * executor stops before running every part, no more parts are sent and this throws a
     * B2Exception (code "cancelled" for a cancel).
     */
    B2FileVersion storeLargeFileFromLocalContent(B2FileVersion fileVersion,
                                                 B2FileContentSource contentSource,
                                                 B2UploadListener listener,
                                                 ExecutorService executor) throws B2Exception;

    /**
     * Cancels an unfinished large file: a store of it running on another thread stops at once,
     * and the service drops the parts sent.
     */
    void cancelLargeFile(String fileId) throws B2Exception;

    /**
     * The large files of the bucket that were started and neither finished nor cancelled.
     */
    List<B2FileVersion> unfinishedLargeFiles(String bucketId) throws B2Exception;

    void deleteFileVersion(B2FileVersion fileVersion) throws B2Exception;

    /**
     * Holds nothing to release: the client stays usable after it.
     */
    @Override
    void close();
}
