/*
 * Names the one-off commands that CoreService accepts by exact constant name.
 */
package com.ralsadex.service;

public enum ImmediateAction {

    /**
     * 拷贝Internal Database到SDCard
     */
    ActionCopyDB,

    /**
     * 输出HTML
     */
    ActionOutputHtml
}
