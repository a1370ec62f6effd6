/*
 * Tests FileUtil's version-number parsing and zip unpacking. The zip work goes into a
 * TemporaryFolder that JUnit deletes after each test.
 */
package com.evrinor.android.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

public class FileUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theVersionNumberIsTheLastParenthesesOfTheName() {
        // The name holds two parenthesised parts, and the result 3 comes from the last one, not
        // from "(final)".
        assertEquals(3, FileUtil.getFileVersionNumber("report (final).txt(3)"));
    }

    @Test
    public void aZipWithoutFolderEntriesUnpacksIntoItsFolders() throws Exception {
        File zip = temp.newFile("a.zip");
        // The archive holds only the entry docs/notes.txt and no "docs/" entry, so unpacking has
        // to create the folder itself. Closing the stream writes the zip directory before the file
        // is read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/notes.txt"));
            out.write("notes".getBytes(StandardCharsets.UTF_8));
        }
        File destination = temp.newFolder("out");
        FileUtil.unpackZipFile(zip, destination.getPath());
        assertEquals("notes", new String(Files.readAllBytes(new File(destination, "docs/notes.txt").toPath()), StandardCharsets.UTF_8));
    }
}
