/*
 * Holds the B2 file versions that make up one row in a listing, keeping its own copy of the list
 * it is given.
 */
package com.evrinor.android.model;

import com.evrinor.b2.client.structures.B2FileVersion;

import java.util.ArrayList;
import java.util.List;

public class B2FilesAndFoldersListItem {
    private static final String TAG = B2FilesAndFoldersListItem.class.getSimpleName();
    private final List<B2FileVersion> b2FileVersions;

    public List<B2FileVersion> getB2FileVersions(){
        return this.b2FileVersions;
    }

    public int getVersionCount(){
        return this.b2FileVersions.size();
    }

    public B2FileVersion getLatestVersion(){
        if(this.b2FileVersions.isEmpty()){
            return null;
        }else {
            // The last element is taken as the latest, so it is the newest only if the list runs
            // oldest to newest.
            return this.b2FileVersions.get(this.getVersionCount() -1);
        }
    }

    public B2FilesAndFoldersListItem(List<B2FileVersion> b2FileVersions) {
        // The copy matters because the grouping code clears and reuses its accumulator right after
        // constructing each item.
        this.b2FileVersions = new ArrayList<>(b2FileVersions);
    }
}
