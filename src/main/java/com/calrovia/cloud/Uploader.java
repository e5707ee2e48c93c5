/*
 * Fetches a URL with URL.openStream and keeps the whole body in memory. It writes the body into
 * folder, then parses the same bytes as UTF-8 JSON for the callback.
 */
package com.calrovia.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Downloads the file at url into folder and hands it to the callback as JSON. Every failure of the
 * download is reported here as onString(500, message).
 */
class Uploader {
    private final String url;
    private final String folder;
    private final ResultCallback callback;

    Uploader(String url, String folder, ResultCallback callback) {
        this.url = url;
        this.folder = folder;
        this.callback = callback;
    }

    void upload() throws Exception {
        JSONObject json;
        try {
            URL fileUrl = new URL(url);
            String path = fileUrl.getPath();
            // The file name is the text after the last '/', e.g. "/files/a.json" gives "a.json"; a
            // path ending in '/' gives an empty name, which is saved as "download".
            String name = path.substring(path.lastIndexOf('/') + 1);
            File dir = new File(folder);
            dir.mkdirs();
            byte[] bytes;
            try (InputStream in = fileUrl.openStream()) {
                bytes = ApiClient.readAll(in);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, name.isEmpty() ? "download" : name))) {
                out.write(bytes);
            }
            // The file is written before parsing, so a body that is not JSON is still saved yet
            // reported as a failure.
            json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            callback.onString(500, e.toString());
            return;
        }
        // Called outside the try, so an exception thrown by onJson is not turned into onString.
        callback.onJson(200, json);
    }
}
