/*
 * Displays a folder by the last segment of its path.
 */
package com.evrinor.android.model;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.utils.B2PathUtils;

public class DisplayableFolder extends BzAPI.DisplayableItem {
    public static final String TAG = DisplayableFolder.class.getSimpleName();
    public final String path;
    public final String id;


    public DisplayableFolder(String path, String id) {
        super();
        this.path = path;
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        // Dropping one trailing slash keeps the last split piece from being the empty text after
        // it, so "docs/reports/" shows as "reports".
        String cleanedPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String[] split = B2PathUtils.splitPath(cleanedPath, -1);
        if (split.length == 1) {
            return split[0];
        }
        return split[split.length - 1];
    }
}
