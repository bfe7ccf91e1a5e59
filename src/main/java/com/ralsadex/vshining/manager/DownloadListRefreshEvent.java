package com.ralsadex.vshining.manager;

/**
 * Posted when the edit state or selection of the download list changes.
 */
public class DownloadListRefreshEvent {
}
