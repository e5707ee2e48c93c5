/*
 * Runnable that builds an Uploader for the url and folder and runs the upload on the executing
 * thread. Any exception from construction or upload reaches the callback as status 500 with the
 * exception text.
 */
package com.calrovia.cloud;

class UploadTask implements Runnable {
    private final String url;
    private final String folder;
    private final ResultCallback callback;
    UploadTask(String url, String folder, ResultCallback callback){
        this.url = url;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Uploader uploader = new Uploader(url, folder, callback);
            uploader.upload();
        } catch (Exception e) {
            callback.onString(500, e.toString());
        }
    }

}
