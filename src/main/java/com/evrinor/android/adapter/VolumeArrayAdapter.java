/*
 * Lists backed-up volumes by display name. setData renames a folder named "/" to "Macintosh HD" on
 * the given Folder objects themselves, then adds them and notifies. getView reuses or inflates a
 * list_volume row and shows each Folder's display name.
 */
package com.evrinor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPI;

import java.util.List;

/**
 * {@link ArrayAdapter} listing backed-up volumes.
 */
public class VolumeArrayAdapter extends ArrayAdapter<BzAPI.Folder> {
    private final LayoutInflater mInflater;

    public VolumeArrayAdapter(Context context) {
        super(context, R.layout.list_volume);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the contents of the data set with the specified data set.
     *
     * @param volumes the data set to be displayed in this adapter.
     */
    public void setData(List<BzAPI.Folder> volumes) {
        clear();
        // A null list leaves the adapter empty, and the list is still notified.
        if (volumes != null) {
            for (BzAPI.Folder volume : volumes) {
                // folderName must be non-null. The rename changes the caller's Folder objects, not
                // copies, so it outlives this adapter.
                if (volume.folderName.equals("/")){
                    volume.folderName = "Macintosh HD";
                }
                add(volume);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BzAPI.Folder volume = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_volume, parent, false);
        }

        TextView name = convertView.findViewById(R.id.list_volume_name_text_view);
        // The row text comes from getDisplayName, not from folderName directly.
        name.setText(volume.getDisplayName());

        return convertView;
    }
}
