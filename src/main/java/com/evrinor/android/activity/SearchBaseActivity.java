package com.evrinor.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;

import com.evrinor.android.R;
import com.evrinor.android.adapter.DisplayableItemArrayAdapter;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.SearchViewModel;
import com.evrinor.android.session.SessionManager;

/**
 * Base of the screens of one computer (the Host in extra "HOST"): the action bar's search item
 * searches the whole computer's backup and shows the files found, with their paths, over the
 * screen; Back returns to it. Typing on a screen that set DEFAULT_KEYS_SEARCH_LOCAL opens the
 * search item with the typed text.
 */
public class SearchBaseActivity extends BaseActivity {

    private static final String KEYWORD = "KEYWORD";

    private MenuItem mSearchItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search_menu, menu);
        mSearchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) mSearchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchItem.collapseActionView();
                search(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    /**
     * Reached by the search key and by type-to-search; opens the action bar's search.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        if (mSearchItem != null) {
            mSearchItem.expandActionView();
            ((SearchView) mSearchItem.getActionView()).setQuery(initialQuery, false);
        }
    }

    private void search(String keyword) {
        Bundle args = new Bundle();
        args.putParcelable("HOST", getIntent().getParcelableExtra("HOST"));
        args.putString(KEYWORD, keyword);
        SearchResultsFragment results = new SearchResultsFragment();
        results.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, results)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The files found, shown with their paths. It is a folder list without a folder (so it loads
     * no folder itself): tapping a file, the download rows and the error dialogs work as in a
     * folder.
     */
    public static class SearchResultsFragment extends FileListActivity.DataListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mFileArrayAdapter = new DisplayableItemArrayAdapter(getActivity(), DisplayableItemArrayAdapter.AdditionalFileInformation.FILE_PATH);
            setListAdapter(mFileArrayAdapter);
            setListShown(false);

            Host host = getArguments().getParcelable("HOST");
            ViewModelProviders.of(this).get(SearchViewModel.class)
                    .getSearchResults(SessionManager.getAuthorization(getActivity()), host, getArguments().getString(KEYWORD))
                    .observe(getViewLifecycleOwner(), this::showResults);
        }

        private void showResults(BzAPI.Result<BzAPI.Search.Response> result) {
            if (result.success != null) {
                BzAPI.FoldersAndFiles.Response found = new BzAPI.FoldersAndFiles.Response();
                found.b1FileInfoForDisplayTable = new BzAPI.FoldersAndFiles.Response.B1FileInfoForDisplayTable();
                found.b1FileInfoForDisplayTable.fileList = result.success.fileList;
                onChanged(new BzAPI.Result<>(found));
            } else if (result.error != null) {
                onChanged(new BzAPI.Result<BzAPI.FoldersAndFiles.Response>(result.error));
            } else {
                onChanged(new BzAPI.Result<BzAPI.FoldersAndFiles.Response>(result.throwable));
            }
        }
    }
}
