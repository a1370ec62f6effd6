/*
 * Shows upload files in a RecyclerView, kept in order by a SortedList whose comparator is chosen
 * in sort. sort must run before any other method, since it creates mFiles. Calling it again swaps
 * in a new, empty list with the new ordering, so files have to be added again with addAll. The
 * SortedList callbacks pass each insert, removal, move and change on to the RecyclerView notify
 * methods. onBindViewHolder turns a file's progress value into the row's icon, bar tint and tap
 * action.
 */
package com.evrinor.android.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.evrinor.android.R;
import com.evrinor.android.activity.B2Activity;
import com.evrinor.android.b2upload.B2UploadFile;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.FileIcons;

import java.util.List;

public class SortedListAdapter extends RecyclerView.Adapter<SortedListAdapter.FileViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Null until sort has been called.
     */
    SortedList<B2UploadFile> mFiles;

    public SortedListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }


    /**
     * ascending must be non-null because it is unboxed in compare. The property is matched
     * case-insensitively: "Upload Time" orders by id, "Status" by progress, "File Name" by
     * filename, and any other value by progress.
     */
    public void sort(final Boolean ascending, final String property) {
        mFiles = new SortedList<>(B2UploadFile.class, new SortedList.Callback<B2UploadFile>() {
            @Override
            public int compare(B2UploadFile o1, B2UploadFile o2) {
                if (ascending) {
                    if (property.equalsIgnoreCase("Upload Time")) {
                        // Ids and progress are compared as numbers: id 9 comes before 10, and
                        // progress 20 before 100.
                        return Long.compare(o1.getId(), o2.getId());
                    } else if (property.equalsIgnoreCase("Status")) {
                        return Integer.compare(o1.getProgress(), o2.getProgress());
                    } else if (property.equalsIgnoreCase("File Name")) {
                        // String.valueOf turns a null filename into the text "null", so the
                        // comparison never throws. Ordering follows UTF-16 code values, so "B"
                        // sorts before "a".
                        return String.valueOf(o1.getFilename()).compareTo(String.valueOf(o2.getFilename()));
                    } else {
                        return Integer.compare(o1.getProgress(), o2.getProgress());
                    }
                } else {
                    if (property.equalsIgnoreCase("Upload Time")) {
                        // The descending branches repeat the ascending ones with the arguments
                        // swapped.
                        return Long.compare(o2.getId(), o1.getId());
                    } else if (property.equalsIgnoreCase("Status")) {
                        return Integer.compare(o2.getProgress(), o1.getProgress());
                    } else if (property.equalsIgnoreCase("File Name")) {
                        return String.valueOf(o2.getFilename()).compareTo(String.valueOf(o1.getFilename()));
                    } else {
                        return Integer.compare(o2.getProgress(), o1.getProgress());
                    }
                }
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(B2UploadFile oldItem, B2UploadFile newItem) {
                // Contents are judged only by id, so an entry whose id matches an existing one is
                // never seen as a content change.
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areItemsTheSame(B2UploadFile item1, B2UploadFile item2) {
                return item1.getId() == item2.getId();
            }
        });
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {

        // Resources and toasts use the application's base context, not the item view's context.
        final Context context = BackblazeApplication.get().getBaseContext();

        // Captured as final so the click listeners read this row's file when tapped.
        final B2UploadFile current = mFiles.get(position);

        //Set Default ProgressBar color to Blue
        holder.mProgressBar.setProgressTintList(
                ColorStateList.valueOf(context.getResources().getColor(R.color.progress_blue)));

        holder.stateItemView.setText(current.getId() + "");

        final String filename = current.getFilename();
        final String fileSize = current.getFilesize();
        final long fileLength = current.getFilelength();
        final Integer progress = current.getProgress();

        holder.sizeItemView.setText(fileSize);
        holder.mProgressBar.setProgress(progress);
        holder.fileItemView.setText(filename);

        // The state label shows the raw progress, for example "45", or "-1" for a failure.
        holder.stateItemView.setText(progress + "");

        holder.stateIconImageView.setOnClickListener(null); // a recycled row must not keep a running row's cancel
        // Progress 100 means completed, -1 failed, -2 canceled, and any other value running; it is
        // unboxed here, so it must be non-null.
        if (progress == 100) {
            holder.stateIconImageView.setImageResource(R.drawable.ic_completed);
            holder.mProgressBar.setProgress(progress);

            //Set ProgressBar color Green when completed
            holder.mProgressBar.setProgressTintList(
                    ColorStateList.valueOf(context.getResources().getColor(R.color.progress_green)));
        } else if (progress == -1) {
            holder.stateIconImageView.setImageResource(R.drawable.ic_error);
            holder.mProgressBar.setProgress(-1);
            holder.stateIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String errorMessage = current.getErrorMessage();
                    // A toast appears only for a non-empty message, for example "Failed to upload
                    // a.txt : timeout".
                    if (errorMessage.length() > 0) {
                        String errorMessageToastString = "Failed to upload " + current.getFilename() + " : " + errorMessage;
                        Toast.makeText(context, errorMessageToastString, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else if (progress == -2) {
            holder.stateIconImageView.setImageResource(R.drawable.ic_canceled);
            holder.mProgressBar.setProgress(-2);
            System.out.println("XXX - Progress after set = " + holder.mProgressBar.getProgress());
        } else {
            holder.stateIconImageView.setImageResource(R.drawable.ic_running);

            holder.stateIconImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. Only longer files can be
                    // cancelled, so a file of exactly that length gets the refusal toast.
                    if (fileLength > (5 * 1024 * 1024)) {
                        // The id is recorded as cancelled, as a string, before the upload view
                        // model is asked to cancel the job.
                        BackblazeApplication.addToCancelledSet(current.getId() + "");
                        B2Activity.getUploadViewModel().cancelJob(current.getId());
                        Toast.makeText(context, "Upload Cancelled", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Cannot cancel files 5MB or less", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        String ext = "";
        // The extension keeps its dot and only the last one counts: "photo.JPG" gives ".JPG",
        // "a.tar.gz" gives ".gz", and a name with no dot gives "". The filename must be non-null.
        int lastDot = filename.lastIndexOf('.');
        if (lastDot >= 0) {
            ext = filename.substring(lastDot);
        }
        holder.fileIconImageView.setImageResource(FileIcons.getIconResIdForFileExtension(ext));
    }

    @Override
    public int getItemCount() {
        // Requires sort to have run, since mFiles is read directly.
        return mFiles.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        View itemView = mInflater
                .inflate(R.layout.upload_recyclerview, parent, false);

        return new FileViewHolder(itemView);
    }

    /**
     * Batching lets SortedList merge the inserts into fewer callbacks, which it delivers at
     * endBatchedUpdates. A full data-set change is then signalled as well.
     */
    public void addAll(List<B2UploadFile> files) {
        this.mFiles.beginBatchedUpdates();
        for (int i = 0; i < files.size(); i++) {
            this.mFiles.add(files.get(i));
        }

        this.mFiles.endBatchedUpdates();
        this.notifyDataSetChanged();

    }

    public B2UploadFile get(int pos) {
        return this.mFiles.get(pos);
    }

    public void clear() {
        this.mFiles.beginBatchedUpdates();

        while (this.mFiles.size() > 0) {
            // Removes from the end, one item at a time, until the list is empty.
            this.mFiles.removeItemAt(this.mFiles.size() - 1);
        }

        // No notifyDataSetChanged follows here; the removals reach the RecyclerView through
        // onRemoved when the batch ends.
        this.mFiles.endBatchedUpdates();
    }

    class FileViewHolder extends RecyclerView.ViewHolder{
        private final TextView fileItemView;
        private final ImageView stateIconImageView;
        private final TextView sizeItemView;
        private final TextView stateItemView;
        private final ImageView fileIconImageView;
        private final ProgressBar mProgressBar;


        private FileViewHolder(View itemView) {
            super(itemView);
            this.mProgressBar = itemView.findViewById(R.id.pBar);
            // Halves the bar's drawn height without changing its layout size.
            mProgressBar.setScaleY(.5f);
            this.fileItemView = itemView.findViewById(R.id.textView1);
            this.sizeItemView = itemView.findViewById(R.id.textView2);
            this.stateItemView = itemView.findViewById(R.id.textView3);
            this.stateIconImageView = itemView.findViewById(R.id.img);
            this.fileIconImageView = itemView.findViewById(R.id.file_icon);
        }
    }
}
