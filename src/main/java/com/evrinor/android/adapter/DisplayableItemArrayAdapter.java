/*
 * Fills one list_file row for each item of a mixed list: BzAPI.File, BzAPI.Folder,
 * DisplayableFile, DisplayableFolder or ParcelableB2FileVersion. getView branches on the runtime
 * type. File-like items get an extension-based icon, a download state from BackblazeApplication's
 * download monitor, and optional size or parent-path text chosen at construction. Folders get a
 * folder icon and an arrow. A cancel button on each row broadcasts a CANCELLED download state for
 * file items. The user id is read once from the session when the adapter is built and is used for
 * every "already downloaded" check.
 */
package com.evrinor.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.model.BzDownloadable;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DisplayableFolder;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.DownloadStatusNotifier;
import com.evrinor.android.model.ParcelableB2FileVersion;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FileIcons;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.android.utils.StringUtil;

import java.util.List;

public class DisplayableItemArrayAdapter extends ArrayAdapter<BzAPI.DisplayableItem> {

    /**
     * FILE_SIZE shows a formatted size and FILE_PATH shows the parent path. NONE leaves the
     * information text untouched in updateAdditionalInfo.
     */
    public enum AdditionalFileInformation {
        NONE,
        FILE_SIZE,
        FILE_PATH
    }

    private static final String TAG = DisplayableItemArrayAdapter.class.getSimpleName();

    private final LayoutInflater mInflater;
    private final AdditionalFileInformation mAdditionalInformationToDisplay;
    /**
     * Read once in the constructor, so a later change of session user does not reach this adapter
     * until a new one is created.
     */
    private String mUserID;

    public DisplayableItemArrayAdapter(Context context, AdditionalFileInformation additionalInformationToDisplay) {
        super(context, R.layout.list_file);

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mAdditionalInformationToDisplay = additionalInformationToDisplay;
        mUserID = SessionManager.getAuthorization(context).getUserId();
    }

    /**
     * A null list leaves the adapter empty instead of throwing.
     */
    public void setData(List<BzAPI.DisplayableItem> data) {
        clear();
        if (data != null) {
            for (BzAPI.DisplayableItem item : data) {
                add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Updates the cancel button, progress bar and action icon to match the item's download state.
     */
    private static void updateActionUI(String userId, final BzDownloadable displayableItem,
                                       TextView cancelButton,
                                       ProgressBar progressBar,
                                       ImageView actionImage) {

        // Downloading is checked before downloaded, so an item that is in progress shows the
        // cancel button and progress bar even if an earlier copy exists for this user.
        if (BackblazeApplication.getDownloadMonitor().isDownloading(displayableItem)) {
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            actionImage.setVisibility(View.INVISIBLE);
        } else if(BackblazeApplication.getDownloadMonitor().isDownloaded(displayableItem, userId)) {
            cancelButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            actionImage.setVisibility(View.VISIBLE);
            actionImage.setImageResource(R.drawable.ic_fileview_arrow_b);
        } else {
            cancelButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            actionImage.setVisibility(View.VISIBLE);
            actionImage.setImageResource(R.drawable.ic_fileview_download);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final BzAPI.DisplayableItem displayableItem = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_file, parent, false);
        }


        // file name

        TextView nameTextView = convertView.findViewById(R.id.list_file_name_text_view);

        // A null display name becomes "", so the extension lookup below never calls lastIndexOf on
        // null.
        String displayName = displayableItem.getDisplayName() == null ? "" : displayableItem.getDisplayName();
        nameTextView.setText(displayName);

        // additional info, such as file size, file path etc

        TextView informationTextView = convertView.findViewById(R.id.list_file_information_text_view);
        ImageView fileTypeImageView = convertView.findViewById(R.id.list_file_type_image_view);
        ImageView actionImageView = convertView.findViewById(R.id.list_file_action_image_view);
        ProgressBar progressBar = convertView.findViewById(R.id.list_file_progress_bar);
        TextView cancelButton = convertView.findViewById(R.id.list_file_cancel_button);
        // The listener is replaced on every bind and captures this position's item, so a recycled
        // row cancels its current item. Only BzAPI.File and DisplayableFile are cast to
        // BzDownloadable. For any other type the variable stays null and the click does nothing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BzDownloadable displayableFile = null;
                if(displayableItem instanceof BzAPI.File) {
                    displayableFile = (BzDownloadable) displayableItem;
                } else if (displayableItem instanceof DisplayableFile) {
                    displayableFile = (BzDownloadable) displayableItem;
                }
                if(displayableFile != null) {
                    LogUtils.getInstance().logDownloadCancelled(displayableFile);
                    DownloadStatusNotifier.broadcastChange(getContext(), DownloadState.CANCELLED, displayableFile);
                }
            }
        });


        // Handle each type of item
        if (displayableItem instanceof BzAPI.File) {
            BzAPI.File fileItem = (BzAPI.File) displayableItem;

            // Adjust the layout, if it has changed.
            //
            // The layout changes when we transition from displaying file into displaying folder and back.
            RelativeLayout.LayoutParams nameTextViewLayoutParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
            // Passing 0 removes CENTER_VERTICAL, so a row that last showed a folder stops
            // centering the name and leaves room for the information line under it.
            if (nameTextViewLayoutParams != null) {
                nameTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                nameTextView.setLayoutParams(nameTextViewLayoutParams);
            }

            String fileExtension;
            // Same rule as for uploads: the last dot and everything after it, so "notes.v2.txt"
            // gives ".txt" and a name without a dot gives "", which FileIcons receives as is.
            final int lastDot = displayName.lastIndexOf('.');
            if (lastDot >= 0) {
                fileExtension = displayName.substring(lastDot);
            } else {
                fileExtension = "";
            }
            fileTypeImageView.setImageResource(FileIcons.getIconResIdForFileExtension(fileExtension));

            // Update download info
            updateActionUI(mUserID, fileItem, cancelButton, progressBar, actionImageView);

            // Update information.
            updateAdditionalInfo(mAdditionalInformationToDisplay,
                    displayableItem.getDisplayName(),
                    fileItem.path,
                    fileItem.sizeLong,
                    informationTextView);
        } else if (displayableItem instanceof BzAPI.Folder) {
            RelativeLayout.LayoutParams nameTextViewLayoutParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
            if (nameTextViewLayoutParams != null) {
                // Folders have no information text, so the name is centered vertically in the row.
                nameTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                nameTextView.setLayoutParams(nameTextViewLayoutParams);
            }

            cancelButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            actionImageView.setVisibility(View.VISIBLE);

            fileTypeImageView.setImageResource(R.drawable.ic_folder_blue);
            actionImageView.setImageResource(R.drawable.ic_fileview_arrow_p);
            // Cleared so a recycled file row does not keep its size or path text.
            informationTextView.setText(null);
        } else if (displayableItem instanceof DisplayableFile){
            DisplayableFile displayableFile = (DisplayableFile) displayableItem;

            // The icon comes from the raw name through DisplayableFile.getFileExtension, not from
            // the display name as for BzAPI.File.
            final int iconResId = FileIcons.getIconResIdForFileExtension(DisplayableFile.getFileExtension(displayableFile.getName()));
            fileTypeImageView.setImageResource(iconResId);

            // Update download info
            updateActionUI(mUserID, displayableFile, cancelButton, progressBar, actionImageView);

            // Update information.
            updateAdditionalInfo(mAdditionalInformationToDisplay,
                    displayableFile.getDisplayName(),
                    displayableFile.getPath(),
                    displayableFile.getSize(),
                    informationTextView);
        } else if (displayableItem instanceof DisplayableFolder) {
            cancelButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            actionImageView.setVisibility(View.VISIBLE);

            fileTypeImageView.setImageResource(R.drawable.ic_folder_blue);
            actionImageView.setImageResource(R.drawable.ic_fileview_arrow_p);
            informationTextView.setText(null);
        } else if (displayableItem instanceof ParcelableB2FileVersion) {
            fileTypeImageView.setImageResource(FileIcons.getIconResIdForFileExtension(DisplayableFile.getFileExtension(((ParcelableB2FileVersion) displayableItem).getName())));
            updateActionUI(mUserID, (ParcelableB2FileVersion)displayableItem, cancelButton, progressBar, actionImageView);
            // Name and path are passed as null, so FILE_PATH mode shows "" for file versions and
            // only FILE_SIZE mode shows anything.
            updateAdditionalInfo(mAdditionalInformationToDisplay, null, null, ((ParcelableB2FileVersion)displayableItem).getSize(), informationTextView);
        } else {
            // The row keeps whatever the recycled view showed before, with only the name updated.
            Log.e(TAG, "unknown type of DisplayableItem");
        }

        return convertView;
    }


    private void updateAdditionalInfo(AdditionalFileInformation additionalInformationToDisplay,
                                      String filename,
                                      String filepath,
                                      long filesizeInBytes,
                                      TextView informationTextView) {
        // show additional file information if asked to
        if (additionalInformationToDisplay == AdditionalFileInformation.FILE_SIZE) {
            // The size in bytes is formatted with the adapter's context by StringUtil.
            informationTextView.setText(StringUtil.formatFileSize(getContext(), filesizeInBytes));
        } else if (additionalInformationToDisplay == AdditionalFileInformation.FILE_PATH) {
            // The last filename.length() + 1 characters are cut off, the name plus its separator,
            // without checking that the path ends with the name. For "photos/2020/a.jpg" (17
            // chars) and "a.jpg" (5) it keeps 17 - 6 = 11 chars, "photos/2020". "/a.jpg" gives "",
            // and a path shorter than name + 1 also gives "".
            if (filepath != null && filename != null && filepath.length() >= (filename.length() + 1)) {
                informationTextView.setText(filepath.substring(0, filepath.length() - (filename.length() + 1)));
            } else {
                informationTextView.setText("");
            }
        }
    }
}
