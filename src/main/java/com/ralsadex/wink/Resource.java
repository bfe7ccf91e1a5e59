/*
 * Describes a downloadable item by its key, title and URL.
 */
package com.ralsadex.wink;

public interface Resource {
    String getKey();
    String getTitle();
    String getUrl();
}
