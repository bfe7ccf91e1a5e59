/*
 * Checks the mapping between file extensions and MIME types in both directions, including its
 * empty and unknown cases.
 */
package com.ralsadex.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

    @Test
    public void mapsFileNameOrUrlToType() {
        // The query string after the file name is not part of the extension.
        String ext = MimeTypeMap.getFileExtensionFromUrl("http://cdn.example.com/v/clip.mp4?t=10");
        assertEquals("video/mp4", MimeTypes.getMimeType(ext));
        assertEquals("video/x-flv", MimeTypes.getMimeType("FLV"));
        // Lookups ignore case and a leading dot.
        assertEquals("application/x-mpegurl", MimeTypes.getMimeType(".m3u8"));
        assertEquals("mp4", MimeTypes.getExtension("Video/MP4"));
    }

    @Test
    public void emptyAndUnknownValues() {
        // An empty extension maps to the wildcard type, while an unknown one gives null.
        assertEquals("*/*", MimeTypes.getMimeType(""));
        assertNull(MimeTypes.getMimeType("xyz"));
        // An empty type gives an empty extension, an unknown type null.
        assertEquals("", MimeTypes.getExtension(""));
        assertNull(MimeTypes.getExtension("application/x-unknown"));
    }
}
