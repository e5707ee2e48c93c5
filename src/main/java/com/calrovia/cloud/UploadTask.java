package com.calrovia.cloud;

class UploadTask implements Runnable {
    private final String theLastSyncTime;
    private final String filePath;
    private final ResultCallback callback;
    UploadTask(String theLastSyncTime, String filePath, ResultCallback callback){
        this.theLastSyncTime = theLastSyncTime;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Uploader uploader = new Uploader(theLastSyncTime, filePath, callback);
            uploader.upload();
        } catch (Exception e) {
            callback.onString(500, e.toString());
        }
    }

}
