/*
 * Fetches a URL in full on the calling thread and reports through BytesCallback: 200 with the
 * body, or 500 with null bytes when the URL is malformed or reading fails. The stream is closed in
 * finally on both paths.
 */
package com.calrovia.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class UrlDownloadTask implements Runnable {
    private final String url;
    private final BytesCallback callback;

    UrlDownloadTask(String url, BytesCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void run() {
        InputStream inputStream = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            inputStream = conn.getInputStream();
            byte[] bytes = ApiClient.readAll(inputStream);
            // The status passed here is the constant 200, not the server's code. For HTTP URLs an
            // error status makes getInputStream throw, which leads to the 500 branch.
            this.callback.onBytes( 200,  bytes);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.callback.onBytes(500, null);
        } catch (IOException e) {
            e.printStackTrace();
            this.callback.onBytes(500, null);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
