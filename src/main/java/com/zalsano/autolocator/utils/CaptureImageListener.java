package com.zalsano.autolocator.utils;

import java.io.File;

/**
 * Capture image listener , will transfer file to listener
 * 捕获图像监听器，通过监听器把完成的文件传递出去
 */
public interface CaptureImageListener {
    /**
     * Call back file , when captrue image activity finish, will transfer file to listener
     * 回调文件， 获取图象完成时，通过监听器把捕获到的文件回调
     * @param file image file 图像文件
     */
    void onImageCompleted(File file);
}
