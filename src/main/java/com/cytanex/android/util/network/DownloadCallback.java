package com.cytanex.android.util.network;

public interface DownloadCallback<T> {

    /**
     * Reports the downloaded result.
     */
    void updateFromDownload(T result);

    /**
     * Indicates that the download has fully completed.
     */
    void finishDownloading();
}
