/*
 * Lists uploads in a RecyclerView through a SortedListAdapter, ordered by a property chosen in a
 * spinner and a direction chosen with two buttons. The ascending and selectedProperty fields hold
 * the current choice. Each button, spinner and LiveData callback first calls adapter.sort with
 * them and then adds the upload list, so a change of order takes effect with that addAll. A long
 * press on a row whose progress text is not one of three excluded values opens a popup that
 * cancels that job or retries uploads. Button colours follow the day or night UI mode.
 */
package com.evrinor.android.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinor.android.R;
import com.evrinor.android.activity.B2Activity;
import com.evrinor.android.adapter.SortedListAdapter;
import com.evrinor.android.b2upload.B2UploadFile;
import com.evrinor.android.b2upload.RecyclerTouchListener;
import com.evrinor.android.session.BackblazeApplication;

import java.util.List;

public class B2UploadFragmentSort extends Fragment {

    /**
     * Static and shared by all instances; both setFilter and setShowFilter write it.
     */
    public static boolean showFilter;

    static LinearLayout filterLayout;

    Button ascBtn, descBtn;

    /**
     * Starts false, the value the descending button sets, and is read by every sort call.
     */
    Boolean ascending = false;

    public boolean isShowFilter() {
        return showFilter;
    }

    /**
     * Only records the flag; unlike setShowFilter it leaves the layout's visibility unchanged.
     */
    public void setFilter(final boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        if (showFilter)
            filterLayout.setVisibility(View.VISIBLE);
        else
            filterLayout.setVisibility(View.GONE);
        B2UploadFragmentSort.showFilter = showFilter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Reads the night bits of uiMode: NO gives false and YES gives true. Any other value, such as
     * UNDEFINED, also gives false because the second comparison fails.
     */
    private boolean isItDarkTheme() { // to check for application theme
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO ? false
                : (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Both labels read A-Z; only the arrow shows which button sorts which way.
     */
    final String labelUp = "A-Z \u2191"; // upwards arrow (U+2191)
    final String labelDown = "A-Z \u2193"; // downwards arrow (U+2193)

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_upload_sort, container, false); //inflates the fragment view from xml file
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);

        // Final local so the anonymous listeners below can capture it; each new view gets its own
        // adapter.
        final SortedListAdapter adapter = new SortedListAdapter(getContext());

        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
            }

            @Override
            public void onLongClick(final View view, int position) {

                // Reads the progress straight from the row's view rather than from the adapter
                // item.
                String progressText = (String) ((TextView) view.findViewById(R.id.textView3)).getText();
                // The popup appears only when the text is none of "-2", "-1" or "100"; any other
                // value, such as "42", lets the menu open.
                if( (!progressText.equals("-2") && (!progressText.equals("-1"))) && (!progressText.equals("100"))) {
                    // Read before the popup is built, so the handler acts on the row that was
                    // pressed even if the list changes afterwards.
                    final long jobId = adapter.get(position).getId(); // textView3 shows the progress, not the job id
                    PopupMenu popup = new PopupMenu(B2UploadFragmentSort.this.getContext(), view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // Items are matched by their title text, so renaming an entry in
                            // uploads_popup_menu stops it from doing anything.
                            if (item.getTitle().toString().equals("Cancel")) {
                                // The id is added as a string to the application's cancelled set
                                // before the view model is asked to cancel the job.
                                BackblazeApplication.addToCancelledSet(jobId + "");
                                B2Activity.getUploadViewModel().cancelJob(jobId);
                            } else if (item.getTitle().toString().equals("Retry")) {
                                // retryUploads takes no job id, so the pressed row does not choose
                                // what is retried.
                                B2Activity.getUploadViewModel().retryUploads();
                            }
                            // Returns true for every item, reporting the click as handled even
                            // when neither title matches.
                            return true;
                        }
                    });
                    popup.inflate(R.menu.uploads_popup_menu);
                    popup.show();
                }
            }
        }));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ascBtn = view.findViewById(R.id.ascendigBtn);
        descBtn = view.findViewById(R.id.sortByCommentsBtn);

        ascBtn.setText(labelUp);
        descBtn.setText(labelDown);

        filterLayout = view.findViewById(R.id.filterLayout);

        // Sets the starting order before any data arrives: ascending is false and the property is
        // "Status".
        adapter.sort(ascending, selectedProperty);


        // Sets, for each theme, the same colours the ascending button applies when clicked.
        if (isItDarkTheme()) {
            ascBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
            ascBtn.setTextColor(getResources().getColor(R.color.black));

            descBtn.setBackgroundColor(getResources().getColor(R.color.dark_grey));
            descBtn.setTextColor(getResources().getColor(R.color.white));

        } else {
            ascBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
            ascBtn.setTextColor(getResources().getColor(R.color.dark_grey));
            descBtn.setBackgroundColor(getResources().getColor(R.color.browser_actions_bg_grey));
            descBtn.setTextColor(getResources().getColor(R.color.dark_grey));
        }

        // Setting a listener makes the container clickable, so taps on it are consumed and do
        // nothing.
        view.findViewById(R.id.spinnerLinear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ascBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ascending = true;
                if (isItDarkTheme()) {
                    ascBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
                    ascBtn.setTextColor(getResources().getColor(R.color.black));

                    descBtn.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    descBtn.setTextColor(getResources().getColor(R.color.white));

                } else {
                    ascBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
                    ascBtn.setTextColor(getResources().getColor(R.color.dark_grey));
                    descBtn.setBackgroundColor(getResources().getColor(R.color.browser_actions_bg_grey));
                    descBtn.setTextColor(getResources().getColor(R.color.dark_grey));
                }

                // The order is set first and the list added after, so the new order applies to the
                // items just added. The list is a getValue snapshot taken at click time.
                adapter.sort(ascending, selectedProperty);
                adapter.addAll(B2Activity.getUploadViewModel().getAllUploadFiles().getValue());
            }
        });

        descBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ascending = false;
                if (isItDarkTheme()) {
                    ascBtn.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    ascBtn.setTextColor(getResources().getColor(R.color.white));
                    descBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
                    descBtn.setTextColor(getResources().getColor(R.color.black));
                } else {
                    ascBtn.setBackgroundColor(getResources().getColor(R.color.browser_actions_bg_grey));
                    ascBtn.setTextColor(getResources().getColor(R.color.dark_grey));
                    descBtn.setBackgroundColor(getResources().getColor(R.color.medium_grey));
                    descBtn.setTextColor(getResources().getColor(R.color.dark_grey));
                }
                adapter.sort(ascending, selectedProperty);
                adapter.addAll(B2Activity.getUploadViewModel().getAllUploadFiles().getValue());
            }
        });
        // The spinner position indexes this array, so position 1 gives "File Name"; the strings
        // are passed to adapter.sort as property names.
        final String[] properties = new String[]{"Status", "File Name", "Upload Time"};
        propertySpinner = view.findViewById(R.id.propertySpinner);
        propertySpinner.setAdapter(new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_dropdown_item_1line, properties));

        propertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                selectedProperty = properties[pos];
                adapter.sort(ascending, selectedProperty);
                adapter.addAll(B2Activity.getUploadViewModel().getAllUploadFiles().getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        // Tied to the view's lifecycle, so updates arrive only while the view exists; every
        // emission re-sorts before adding, like the button handlers.
        B2Activity.getUploadViewModel().getAllUploadFiles().observe(getViewLifecycleOwner(), new Observer<List<B2UploadFile>>() {
            @Override
            public void onChanged(@Nullable final List<B2UploadFile> uploadFiles) {
                // Re-sort and refresh the adapter with the latest uploads.
                adapter.sort(ascending, selectedProperty);
                adapter.addAll(uploadFiles);
            }
        });


        return view;
    }
    Spinner propertySpinner;
    /**
     * A field initializer, so it already holds "Status" when onCreateView runs, even though it is
     * declared after that method.
     */
    String selectedProperty = "Status";

    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onMenuItemClick returns false for every item, reporting the click as not handled.
     */
    class Show extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }
}
