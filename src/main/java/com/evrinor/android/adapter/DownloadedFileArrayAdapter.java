/*
 * Shows files already on the device, each with a thumbnail or generic icon, name, trimmed path and
 * size. setData replaces the items, and setProgress records byte counts for a download in
 * progress. On each bind getView asks BackblazeApplication's download monitor whether the row's
 * file is downloading for the session user. If it is, the row swaps its action icon for a progress
 * bar and shows "read / total" from the recorded counts. Tapping the icon checks the row in the
 * parent ListView.
 */
package com.evrinor.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrinor.android.R;
import com.evrinor.android.loader.DownloadedFileLoader;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.StringUtil;

import java.util.List;

/**
 * An array adapter for showing the list of downloaded files.
 */
public class DownloadedFileArrayAdapter extends ArrayAdapter<DownloadedFileLoader.FileItem> {
    private static final String TAG = DownloadedFileArrayAdapter.class.getCanonicalName();

    private final LayoutInflater mInflater;
    private String mPath;
    /**
     * Written by setProgress and read by getView; volatile makes a write from one thread visible
     * to a later read on another.
     */
    private volatile long mBytesRead, mFileSize;

    public DownloadedFileArrayAdapter(Context context) {
        super(context, R.layout.list_downloaded_file);

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the values and does not redraw. The list shows the new counts only after the
     * caller triggers a refresh. The stored path is not read by getView, so every row that is
     * downloading shows these same numbers.
     */
    public void setProgress(String path, long bytesRead, long fileSize) {
        mPath = path;
        mBytesRead= bytesRead;
        mFileSize = fileSize;
    }

    public void setData(List<DownloadedFileLoader.FileItem> data) {
        clear();
        if (data != null) {
            for (DownloadedFileLoader.FileItem item : data) {
                add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final DownloadedFileLoader.FileItem fileItem = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_downloaded_file, parent, false);
        }

        // file icon image.

        Bitmap thumbnail = fileItem.thumbnail;

        // Without a thumbnail the generic icon is set explicitly, so a recycled row does not keep
        // another file's picture.
        if (thumbnail != null) {
            ImageView thumbnailImageView = convertView.findViewById(R.id.list_downloaded_file_type_image_view);
            thumbnailImageView.setImageDrawable(new BitmapDrawable(parent.getResources(), thumbnail));
        } else {
            ((ImageView) convertView.findViewById(R.id.list_downloaded_file_type_image_view)).setImageResource(R.drawable.ic_file_extension_icon_generic);
        }

        final ImageView fileIconImageView = convertView.findViewById(R.id.list_downloaded_file_type_image_view);
        // Checks the row in the parent, so this adapter must be attached to a ListView or the cast
        // fails on click.
        fileIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // this is a hack to select the item when the user clicks the icon image
                ((ListView)parent).setItemChecked(position, true);
            }
        });


        // file name

        TextView nameTextView = convertView.findViewById(R.id.list_downloaded_file_name_text_view);
        nameTextView.setText(fileItem.file.getName());


        // file path

        TextView pathTextView = convertView.findViewById(R.id.list_downloaded_file_path_text_view);
        pathTextView.setText(FileUtil.trimDownloadedFilePath(fileItem.file.getPath()));


        // file size

        TextView sizeTextView = convertView.findViewById(R.id.list_downloaded_file_size_text_view);
        sizeTextView.setText(StringUtil.formatFileSize(getContext(), fileItem.file.length()));

        ImageView actionImageView = convertView.findViewById(R.id.list_downloaded_file_action_image_view);
        ProgressBar progressBar = convertView.findViewById(R.id.list_downloaded_file_progress_bar);

        String userId = SessionManager.getAuthorization(getContext()).getUserId();
        // The user id is read from the session on every bind. A downloading row hides the action
        // icon (GONE, so it takes no space) and shows bytes read over file size from setProgress.
        if (BackblazeApplication.getDownloadMonitor().isDownloading(fileItem.file, userId)) {
            actionImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            sizeTextView.setText(StringUtil.formatFileSize(BackblazeApplication.get().getApplicationContext(), mBytesRead) + " / "
                    + StringUtil.formatFileSize(BackblazeApplication.get().getApplicationContext(), mFileSize));
        } else {
            actionImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // When not downloading, the size is the length of the file on disk.
            sizeTextView.setText(StringUtil.formatFileSize(getContext(), fileItem.file.length()));
        }

        return convertView;
    }
}
