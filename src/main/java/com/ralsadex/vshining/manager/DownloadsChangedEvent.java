package com.ralsadex.vshining.manager;

/**
 * Notify download list refresh event
 */
public class DownloadsChangedEvent {
}
