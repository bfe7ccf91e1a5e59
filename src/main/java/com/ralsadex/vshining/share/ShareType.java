/*
 * Kinds of content a share can carry; app and url are sent as plain text.
 */
package com.ralsadex.vshining.share;

public enum ShareType {
    unknown,
    video,
    audio,

    /**
     * 没有视频文件，只有一个下载地址
     */
    url,
    app
}
