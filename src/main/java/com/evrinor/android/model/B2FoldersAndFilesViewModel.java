/*
 * Lists every file version inside one B2 bucket folder and exposes the versions, grouped into list
 * items, as a LiveData of BzAPI.Result. getFoldersAndFiles submits a B2VersionedFileNamesCallable
 * to the application's shared thread pool. A LiveDataDelegate then posts the Future's result into
 * one lazily created LiveData. The callable opens a storage client, collects all versions under
 * the prefix and groups them with makeListItemsFromB2FileVersions. A bad request naming an unknown
 * bucket id becomes a 404 BzError, and any other exception is wrapped as is.
 */
package com.evrinor.android.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzError;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.b2.client.B2StorageClient;
import com.evrinor.b2.client.exceptions.B2BadRequestException;
import com.evrinor.b2.client.exceptions.B2RuntimeException;
import com.evrinor.b2.client.structures.B2FileVersion;
import com.evrinor.b2.client.structures.B2ListFileVersionsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class B2FoldersAndFilesViewModel extends ViewModel {
    public static final String TAG = B2FoldersAndFilesViewModel.class.getSimpleName();

    public MutableLiveData<BzAPI.Result<List<B2FilesAndFoldersListItem>>> b2FileVersionsMutableLiveData;

    public MutableLiveData<BzAPI.Result<List<B2FilesAndFoldersListItem>>> getFoldersAndFiles(
            String bucketId,
            String bucketName,
            String prefix,
            B2PersistableAccountAuthorization auth)
    {
        // Created once and shared by every call, so each fetch posts into the same LiveData.
        if (b2FileVersionsMutableLiveData == null) {
            b2FileVersionsMutableLiveData = new MutableLiveData<>();
        }

        // Only auth and bucketId gate the fetch; bucketName and prefix are passed on without being
        // checked.
        if (auth != null && bucketId != null) {
            // The application-wide pool is reused and left running, not shut down per call.
            ExecutorService executorService = BackblazeApplication.getThreadPool();
            Callable<BzAPI.Result<List<B2FilesAndFoldersListItem>>> callable =
                    new B2VersionedFileNamesCallable(auth,bucketName,bucketId,prefix);
            Future<BzAPI.Result<List<B2FilesAndFoldersListItem>>>future =
                    executorService.submit(callable);
            final BzAPI.LiveDataDelegate<List<B2FilesAndFoldersListItem>> delegate =
                    new BzAPI.LiveDataDelegate<>("FileList");
            delegate.updateAsync(b2FileVersionsMutableLiveData,future);

        }
        return b2FileVersionsMutableLiveData;
    }

    public static class B2VersionedFileNamesCallable implements Callable<BzAPI.Result<List<B2FilesAndFoldersListItem>>> {
       final B2PersistableAccountAuthorization auth;
        final String bucketID;
        final String bucketName;
        final String pathPrefix;

        public B2VersionedFileNamesCallable (B2PersistableAccountAuthorization auth,
                                             String bucketName,
                                             String bucketID,
                                             String pathPrefix){
            this.auth=auth;
            this.bucketID=bucketID;
            this.bucketName=bucketName;
            this.pathPrefix=pathPrefix;
        }

        @Override
        public BzAPI.Result<List<B2FilesAndFoldersListItem>> call() {
            // try-with-resources closes the storage client whether the listing succeeds or throws.
            try(B2StorageClient b2StorageClient = BackblazeApplication.getB2StorageClient(auth)){
                // lists every file version within the folder
                B2ListFileVersionsRequest fileVersionsRequest = B2ListFileVersionsRequest.builder(bucketID).setWithinFolder(pathPrefix).build();
                Iterable<B2FileVersion> b2FileVersionsIterator = b2StorageClient.fileVersions(fileVersionsRequest);
                List<B2FileVersion> b2FileVersions = new ArrayList<>();
                // The whole listing is drained into memory first, so the grouping step can walk it
                // by index.
                for (B2FileVersion b2FileVersion : b2FileVersionsIterator) {
                    b2FileVersions.add(b2FileVersion);
                }
                List<B2FilesAndFoldersListItem> listItems=makeListItemsFromB2FileVersions(b2FileVersions);
                return new BzAPI.Result<>(listItems);
            }catch (Exception e){
                // Only a B2RuntimeException wrapping a B2BadRequestException with status 400 is
                // inspected. A bad_request code whose message starts with "Invalid bucketId:", or
                // a bad_bucket_id code, means the bucket is unknown. Either case becomes a 404
                // not-found BzError naming the bucket.
                if(e instanceof B2RuntimeException){
                    Throwable b2ExceptionCause= e.getCause();
                    if (b2ExceptionCause instanceof B2BadRequestException) {
                        B2BadRequestException badRequest = (B2BadRequestException)b2ExceptionCause;
                        int status=badRequest.getStatus();
                        if(status==400) {
                            if(badRequest.getCode().equals("bad_request")&&badRequest.getMessage().startsWith("Invalid bucketId:")){
                                return new BzAPI.Result<>(new BzError(404,"not found",bucketName));
                            }
                            if(badRequest.getCode().equals("bad_bucket_id")){
                                return new BzAPI.Result<>(new BzError(404,"not found",bucketName));
                            }
                        }
                    }
                }
                // Any other failure, including other 400 codes, returns the exception itself as
                // the error Result.
                return new BzAPI.Result<>(e);
            }

        }
        /**
         * Walks the versions once, making one item for each run of consecutive equal file names
         * and one item for each version with a null file id that starts a run. Equal names must be
         * adjacent to share an item. For example, names a, a, b (null id), b, c give the items [a,
         * a], [b null], [b], [c].
         */
        public static List<B2FilesAndFoldersListItem>makeListItemsFromB2FileVersions(List<B2FileVersion>fileVersionsList){
            List<B2FilesAndFoldersListItem>listItemList=new ArrayList<>();
            int index=0;
            List<B2FileVersion>accumulator=new ArrayList<>();
            while(index<fileVersionsList.size()){
                B2FileVersion currentVersion=fileVersionsList.get(index);
                index++;
                // a version without a file id becomes its own list item
                if(currentVersion.getFileId()==null){
                    if(!accumulator.isEmpty()){
                        listItemList.add(new B2FilesAndFoldersListItem(accumulator));
                        accumulator.clear();
                    }
                    accumulator.add(currentVersion);
                    listItemList.add(new B2FilesAndFoldersListItem(accumulator));
                    // Each item copies the accumulator, so clearing it here leaves the item just
                    // added intact.
                    accumulator.clear();
                }else{
                    // group consecutive versions sharing the same file name;
                    // index ends on the first entry with a different name
                    accumulator.add(currentVersion);
                    while(index<fileVersionsList.size()&&currentVersion.getFileName().equals(fileVersionsList.get(index).getFileName())){
                        currentVersion=fileVersionsList.get(index);
                        accumulator.add(currentVersion);
                        index++;
                    }
                    listItemList.add(new B2FilesAndFoldersListItem(accumulator));
                    accumulator.clear();
                }
            }
            return listItemList;
        }
    }
}
