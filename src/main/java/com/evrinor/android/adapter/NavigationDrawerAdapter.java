/*
 * Shows the navigation drawer entries as text rows, each with an icon chosen by matching the
 * entry's text. setData replaces the entries and notifies the list. getView reuses or inflates a
 * list_drawer row and compares the name against three title strings to pick the icon.
 */
package com.evrinor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinor.android.R;

/**
 * {@link ArrayAdapter} for the navigation drawer entries.
 */
public class NavigationDrawerAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;

    public NavigationDrawerAdapter(Context context) {
        super(context, R.layout.list_drawer);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the contents of the data set with the specified data set.
     *
     * @param viewNames the data set to be displayed in this adapter.
     */
    public void setData(String[] viewNames) {
        clear();
        // A null array leaves the adapter empty, and the list is still notified.
        if (viewNames != null) {
            for (String viewName : viewNames) {
                add(viewName);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String viewName = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_drawer, parent, false);
        }

        TextView name = convertView.findViewById(R.id.drawer_list_name_text_view);
        ImageView icon = convertView.findViewById(R.id.drawer_list_icon_image_view);
        name.setText(viewName);
        // Matching uses the exact localized titles, so entry names must equal those string
        // resources. A name that matches none of them keeps whatever icon the recycled or newly
        // inflated row already had.
        if (viewName.equals(getContext().getString(R.string.title_activity_hosts_list))) {
            icon.setImageResource(R.drawable.ic_nav_folder);
        } else if (viewName.equals(getContext().getString(R.string.title_activity_downloads))) {
            icon.setImageResource(R.drawable.ic_nav_download);
        } else if (viewName.equals(getContext().getString(R.string.title_activity_settings))) {
            icon.setImageResource(R.drawable.ic_nav_settings);
        }

        return convertView;
    }
}
