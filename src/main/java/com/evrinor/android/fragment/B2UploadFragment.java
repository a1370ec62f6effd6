/*
 * Shows the upload list in a RecyclerView, ordered by the fixed key "progress", with two buttons
 * that switch between ascending and descending order. onCreateView builds the views and gets the
 * list from the view model's getAllSortedFiles. It also registers an observer on that LiveData, so
 * each update replaces the adapter's contents. The adapter and filter layout are static, so every
 * instance shares them and they point at the views of the most recently created one. setShowFilter
 * works only after onCreateView has run.
 */
package com.evrinor.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinor.android.R;
import com.evrinor.android.activity.B2Activity;
import com.evrinor.android.adapter.B2UploadListAdapter;
import com.evrinor.android.b2upload.B2UploadFile;

import java.util.List;

public class B2UploadFragment extends Fragment {

    /**
     * Replaced on each onCreateView; both button handlers and the observer push lists into
     * whichever adapter was created last.
     */
    static B2UploadListAdapter adapter;

    public static boolean showRunning = true;
    /**
     * Static, so this visibility flag is shared across all instances of this fragment.
     */
    public static boolean showFilter;

    RecyclerView recyclerView;
    private static final String EXTRA_BUCKET_NAME = "BUCKET_NAME";
    private static final String EXTRA_BUCKET_ID = "BUCKET_ID";
    private static final String EXTRA_BUCKET_LOCATION = "BUCKET_LOCATION";
    private static final String EXTRA_FILE_NAME = "FILE_NAME";
    private static final String EXTRA_QUEUE_ID = "QUEUE_ID";
    private static final String EXTRA_FILE_LENGTH = "FILE_LENGTH";
    private static final String EXTRA_OUTPUT_PROGRESS = "OUTPUT_PROGRESS";
    private static final String EXTRA_UUID = "FILE_UUID";
    static LinearLayout filterLayout;
    Button ascBtn, descBtn;

    /**
     * Read each time the sorted LiveData is requested, so it selects the direction of that query;
     * false is the value the descending button sets.
     */
    Boolean ascending = false;
    /**
     * Never reassigned here, so every query is sorted by this key.
     */
    private static String sortBy = "progress";

    public B2UploadFragment() {
        // Required empty public constructor
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    /**
     * Needs filterLayout assigned by onCreateView; the static flag is written after the visibility
     * change, so it records the last requested state.
     */
    public void setShowFilter(boolean showFilter) {
        if (showFilter)
            filterLayout.setVisibility(View.VISIBLE);
        else
            filterLayout.setVisibility(View.GONE);
        B2UploadFragment.showFilter = showFilter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_upload_sort, container, false); //inflates the fragment view from xml file
        recyclerView = view.findViewById(R.id.recyclerview);
        adapter = new B2UploadListAdapter(getActivity());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ascBtn = view.findViewById(R.id.ascendigBtn);
        descBtn = view.findViewById(R.id.sortByCommentsBtn);

        filterLayout = view.findViewById(R.id.filterLayout);

        ascBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ascending = true;
                // The chosen button gets medium_grey and the other the lighter grey, marking the
                // active direction.
                ascBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
                descBtn.setBackgroundColor(getResources().getColor(R.color.browser_actions_bg_grey));
                // getValue() takes a one-off snapshot, which is null if the LiveData holds no
                // value yet. Later updates come only from the observer below, registered with
                // ascending as it was when the view was created.
                List<B2UploadFile> b2UploadFiles = B2Activity.getUploadViewModel().getAllSortedFiles(sortBy, ascending).getValue();
                adapter.setFileInfo(b2UploadFiles);
            }
        });

        descBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ascending = false;
                ascBtn.setBackgroundColor(getResources().getColor(R.color.browser_actions_bg_grey));
                descBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
                List<B2UploadFile> b2UploadFiles = B2Activity.getUploadViewModel().getAllSortedFiles(sortBy, ascending).getValue();
                adapter.setFileInfo(b2UploadFiles);
            }
        });

        // Tied to the view's lifecycle owner, so updates stop when the view is destroyed, and each
        // new view adds a new observer.
        B2Activity.getUploadViewModel().getAllSortedFiles(sortBy, ascending).observe(getViewLifecycleOwner(), new Observer<List<B2UploadFile>>() {
            @Override
            public void onChanged(@Nullable final List<B2UploadFile> uploadFiles) {
                adapter.setFileInfo(uploadFiles);
            }

        });


        return view;
    }
}
