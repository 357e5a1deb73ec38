package com.talvovo.archive;

public interface ZipProgressListener {
    /**
     * 解压缩进度
     * @param progress
     * @param total
     */
    void onProgress(Long progress, Long total);

    /**
     * 解压缩完成
     * @param dir
     */
    void onComplete(String dir);

    /**
     * 解压缩失败
     */
    void onFailed();
}
