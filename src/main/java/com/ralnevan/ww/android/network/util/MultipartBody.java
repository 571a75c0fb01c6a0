/*
 * Collects named binary parts, from files or from streams with a caller-given file name, into one
 * builder and turns them into an HttpEntity for a multipart request; parts are added first, then
 * build is called.
 */
package com.ralnevan.ww.android.network.util;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A multipart/form-data body of files and streams.
 */
public final class MultipartBody {
    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

    public void addFile(String name, File file) {
        builder.addBinaryBody(name, file);
    }

    public void addStream(String name, String fileName, InputStream stream) {
        builder.addBinaryBody(name, stream, ContentType.DEFAULT_BINARY, fileName);
    }

    public HttpEntity build() {
        return builder.build();
    }
}
