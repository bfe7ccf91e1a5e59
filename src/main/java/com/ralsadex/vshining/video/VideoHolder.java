/*
 * Mutable holder for one Video reference, null until assigned.
 */
package com.ralsadex.vshining.video;

public class VideoHolder {

    public Video video;

}
