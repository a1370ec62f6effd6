package com.evrinor.b2.client.contentSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content to upload, read from a local file. The file is read when the upload runs, once to
 * compute the SHA-1 and once to send it.
 */
public class B2FileContentSource {
    private final File file;

    private B2FileContentSource(File file) {
        this.file = file;
    }

    public static Builder builder(File file) {
        return new Builder(file);
    }

    public File getFile() {
        return file;
    }

    public long getContentLength() {
        return file.length();
    }

    /**
     * A stream of the content from byte offset start; the caller closes it.
     */
    public InputStream createInputStream(long start) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            in.getChannel().position(start);
            return in;
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    public static class Builder {
        private final File file;

        private Builder(File file) {
            this.file = file;
        }

        public B2FileContentSource build() {
            return new B2FileContentSource(file);
        }
    }
}
