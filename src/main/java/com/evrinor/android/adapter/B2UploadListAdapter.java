/*
 * Binds upload jobs (B2UploadFile) to RecyclerView rows showing name, size, a progress bar, a
 * file-type icon and a state icon. setFileInfo swaps in the whole list and redraws. Each bind
 * derives the row's look from the job's progress value. 100 means completed, -1 means failed, -2
 * means canceled, and any other value means running. Only running rows get a click handler on the
 * state icon. It cancels the job through BackblazeApplication's cancelled set and B2Activity's
 * upload view model, but only for files over 5 MB.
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

import com.evrinor.android.R;
import com.evrinor.android.activity.B2Activity;
import com.evrinor.android.b2upload.B2UploadFile;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.FileIcons;

import java.util.List;

public class B2UploadListAdapter extends RecyclerView.Adapter<B2UploadListAdapter.FileViewHolder> {
    private final LayoutInflater mInflater;
    private List<B2UploadFile> mFiles; // Cached copy of upload files
    private int lastPosition = -1;

    Context context;

    public static final String EXTRA_QUEUE_ID = "QUEUE_ID";
    private static final String QUERY_VAR1 = "var1=";
    private static final String QUERY_VAR2 = "var2=";
    private static final String QUERY_VAR3 = "var3=";

    public B2UploadListAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.upload_recyclerview, parent, false);
        return new FileViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        B2UploadFile current = mFiles.get(position);

        // The tint is reset to blue on every bind, so a recycled row that was green for a
        // completed upload does not stay green.
        holder.mProgressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.progress_blue)));
        final String fileName = current.getFilename();
        String fileSize = current.getFilesize();
        final long fileLength = current.getFilelength();
        Integer progress = current.getProgress();

        holder.sizeItemView.setText(fileSize);
        holder.fileItemView.setText(fileName);

        holder.stateIconImageView.setOnClickListener(null); // a recycled row must not keep a running row's cancel
        // The progress value also encodes the state. For example, 100 shows the completed icon
        // with a green bar, -1 the error icon, -2 the canceled icon, and 37 the running icon with
        // a cancel handler.
        if (progress == 100) {
            holder.stateIconImageView.setImageResource(R.drawable.ic_completed);
            holder.mProgressBar.setProgress(progress);
            holder.mProgressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.progress_green)));
        } else if (progress == -1) {
            holder.stateIconImageView.setImageResource(R.drawable.ic_error);
            holder.mProgressBar.setProgress(0);
        } else if (progress == -2) {
            holder.stateIconImageView.setImageResource(R.drawable.ic_canceled);
            holder.mProgressBar.setProgress(0);
        } else {
            holder.stateIconImageView.setImageResource(R.drawable.ic_running);
            holder.stateIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The limit is 1024 * 1024 * 5 = 5,242,880 bytes and the test is strictly
                    // greater. A file of exactly 5,242,880 bytes gets the "Cannot cancel" toast,
                    // while 5,242,881 bytes is cancelled.
                    if (fileLength > 1024 * 1024 * 5) { //5MB
                        // The id is recorded as a string in the application-wide cancelled set
                        // before the job itself is cancelled.
                        BackblazeApplication.addToCancelledSet(current.getId()+"");
                        B2Activity.getUploadViewModel().cancelJob(current.getId());
                        Toast.makeText(context, "Upload Cancelled", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, "Cannot cancel files 5MB or less", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // If file icon exist for this file, use that icon.
        // If file icon does not exist use the default icon for all files.
        String fileExtension;
        // The extension keeps its leading dot and comes from the last dot only. "backup.tar.gz"
        // gives ".gz", "README" gives "", and ".bashrc" gives ".bashrc".
        final int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            fileExtension = fileName.substring(lastDot);
        } else {
            fileExtension = "";
        }

        holder.fileIconImageView.setImageResource(FileIcons.getIconResIdForFileExtension(fileExtension));

        // This runs after every branch. For -1 and -2 it follows the earlier setProgress(0), and
        // ProgressBar clamps negative values to its minimum, so those rows still show an empty
        // bar.
        holder.mProgressBar.setProgress(progress);
    }

    public void setFileInfo(List<B2UploadFile> files) {
        mFiles = files;
        // The list is kept by reference, not copied, and the whole RecyclerView is redrawn.
        notifyDataSetChanged();
    }

    // getItemCount() can be called before setFileInfo(), while mFiles is still null.
    @Override
    public int getItemCount() {
        if (mFiles != null)
            return mFiles.size();
        else return 0;
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView fileItemView;
        private final TextView sizeItemView;
        private final TextView stateItemView;
        private final ProgressBar mProgressBar;
        private final ImageView stateIconImageView;
        private final ImageView fileIconImageView;

        private FileViewHolder(View itemView) {
            super(itemView);
            mProgressBar = itemView.findViewById(R.id.pBar);
            // Halves the bar's drawn height; the layout height is unchanged.
            mProgressBar.setScaleY(0.5f);
            fileItemView = itemView.findViewById(R.id.textView1);
            sizeItemView = itemView.findViewById(R.id.textView2);
            stateItemView = itemView.findViewById(R.id.textView3);
            stateIconImageView = itemView.findViewById(R.id.img);
            fileIconImageView = itemView.findViewById(R.id.file_icon);
        }

    }
}
