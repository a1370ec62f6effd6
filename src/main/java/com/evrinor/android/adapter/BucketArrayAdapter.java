/*
 * Lists B2 buckets by name in a ListView. setData replaces all items and redraws. getView reuses
 * rows and fills each with the bucket name from list_bucket.
 */
package com.evrinor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrinor.android.R;
import com.evrinor.b2.client.structures.B2Bucket;

import java.util.List;

public class BucketArrayAdapter extends ArrayAdapter<B2Bucket> {

    private final LayoutInflater mInflater;

    public BucketArrayAdapter(Context context) {
        super(context, R.layout.list_host);

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears before adding, so the adapter holds exactly the given list, with no duplicates from
     * earlier calls.
     */
    public void setData(List<B2Bucket> data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_bucket, parent, false);
        }

        B2Bucket bucket = getItem(position);

        TextView tv = convertView.findViewById(R.id.bucket_name_tv);
        tv.setText(bucket.getBucketName());

        return convertView;
    }
}
