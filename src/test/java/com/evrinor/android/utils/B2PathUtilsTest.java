/*
 * Checks isFolder: "photos/", which ends in a slash, is a folder, and "readme.txt" is not.
 */
package com.evrinor.android.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class B2PathUtilsTest {
    @Test
    public void aPathWithASlashIsAFolderAndOneWithoutIsNot() {
        assertTrue(B2PathUtils.isFolder("photos/"));
        assertFalse(B2PathUtils.isFolder("readme.txt"));
    }
}
