/*
 * Feeds a list view with one row per backup host, optionally preceded by a single row holding a
 * bucket count. setData rebuilds the items from a HostsAndBuckets value. getView then inflates or
 * reuses one of two layouts, depending on whether each HostOrBucketSummary carries a host or a
 * count. getViewTypeCount and getItemViewType tell the list which recycled views fit which row, so
 * a host layout is never handed to the bucket row or the other way round.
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
import com.evrinor.android.model.Host;
import com.evrinor.android.model.HostsAndBucketsViewModel;
import com.evrinor.android.utils.StringUtil;
import com.evrinor.b2.client.structures.B2Bucket;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class HostsAndBucketSummaryArrayAdapter
        extends ArrayAdapter<HostsAndBucketSummaryArrayAdapter.HostOrBucketSummary> {

    /**
     * Fixed at construction; when true, setData puts the bucket summary row at position 0, ahead
     * of every host.
     */
    public final boolean b2IsEnabled;

    private final LayoutInflater mInflater;

    public HostsAndBucketSummaryArrayAdapter(Context context, boolean b2IsEnabled) {
        // The layout given to the superclass is not what rows use, because getView inflates its
        // own layout for each row type.
        super(context, R.layout.list_host);
        this.b2IsEnabled = b2IsEnabled;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Formats the backup summary string: file count followed by the backed-up size.
     */
    private static String getFormattedBackupSummary(Context context, long bytes, long files) {
        // Builds a leading space, the file count grouped by the default locale, a slash, then the
        // size text; for example 1234 files gives " 1,234 / " followed by the size in an English
        // locale.
        return " " + NumberFormat.getInstance().format(files) + " / "
                + StringUtil.formatFileSize(context, bytes);
    }

    private static String getFormattedDateWithRelativePrefix(Context context, long milliseconds) {
        // A zero timestamp gets only the relative text, without the leading space or the short
        // date appended to other values.
        if (milliseconds == 0) {
            return StringUtil.getFormattedDateWithRelativeTimeStamp(context, milliseconds);

        } else {
            Date date = new Date(milliseconds);
            final DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

            return " " + StringUtil.getFormattedDateWithRelativeTimeStamp(context, milliseconds) + " " + formatter.format(date);
        }
    }

    /**
     * Replaces the contents of the data set with the specified data set.
     *
     * @param hostsAndBuckets the data set to be displayed in this adapter.
     */
    public void setData(HostsAndBucketsViewModel.HostsAndBuckets hostsAndBuckets) {
        clear();

        if (b2IsEnabled) {
            // The bucket row is added before the hosts, so it is always first; buckets must be
            // non-null here because the constructor reads its size, while a null hosts list is
            // simply skipped.
            add(new HostOrBucketSummary(hostsAndBuckets.buckets));
        }

        if (hostsAndBuckets.hosts != null) {
            for (Host host : hostsAndBuckets.hosts) {
                add(new HostOrBucketSummary(host));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Host rows report type 0 and the bucket row type 1; both must stay below
        // getViewTypeCount.
        return (getItem(position).host != null) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HostOrBucketSummary hostOrBucketSummary = getItem(position);
        if (hostOrBucketSummary.host != null) {
            // The list only passes back a recycled view of the same type, so a non-null
            // convertView already has the list_host layout.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_host, parent, false);
            }
            Host host = hostOrBucketSummary.host;
            TextView hostName = convertView.findViewById(R.id.list_host_name_text_view);
            TextView summary = convertView.findViewById(R.id.list_host_files_backed_up_value_text_view);
            TextView lastBackup = convertView.findViewById(R.id.list_host_last_back_up_value_text_view);
            hostName.setText(host.getDisplayName());
            summary.setText(getFormattedBackupSummary(getContext(), host.getNumBytesBackedUp(), host.getNumFilesBackedUp()));
            lastBackup.setText(getFormattedDateWithRelativePrefix(getContext(), host.getLastBackupDateInMilliseconds()));
            ImageView icon = convertView.findViewById(R.id.list_host_icon_image_view);
            // Windows hosts, and hosts that are neither Mac nor Windows, get the PC icon.
            if (host.isMac()) {
                icon.setImageResource(R.drawable.ic_fileview_computer_mac);
            } else {
                icon.setImageResource(R.drawable.ic_fileview_computer_pc);
            }
        } else if (hostOrBucketSummary.numBuckets != null) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_buckets_summary, parent, false);
            }
            TextView textView = convertView.findViewById(R.id.list_bucket_sum_files_backed_up_value_text_view);
            // The bucket row shows only the count as a plain integer; for example three buckets
            // show "3".
            textView.setText(Integer.toString(hostOrBucketSummary.numBuckets));
        }
        return convertView;
    }

    /**
     * Row item: the constructor used decides which field is set and leaves the other null;
     * getItemViewType and getView test host first.
     */
    public static class HostOrBucketSummary {

        public final Host host;
        public final Integer numBuckets;

        public HostOrBucketSummary(Host host) {
            this.host = host;
            this.numBuckets = null;
        }

        public HostOrBucketSummary(List<B2Bucket> buckets) {
            this.host = null;
            // Only the bucket count is kept, not the list itself.
            this.numBuckets = buckets.size();
        }
    }
}
