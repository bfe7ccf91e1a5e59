/*
 * Maps an HTTP status code to an int error code, giving 0 for the success statuses.
 */
package com.ralsadex.wink;

public class HttpErrorMapper {

    public static int toErrorCode(int statusCode) {
        int result;
        switch (statusCode) {
            case 200:
            case 202:
            case 206:
                result = 0;
                break;
            case 400:
            case 401:
            case 403:
            case 405:
            case 410:
                result = -8;
                break;
            case 404:
                result = -3;
                break;
            case 416:
                result = -4;
                break;
            // Unlisted codes fall back by range: 503 gives -7, 429 gives -3, and any unlisted code
            // below 400, such as 201 or 302, gives -1.
            default:
                result = -1;
                if (statusCode >= 500) {
                    result = -7;
                } else if (statusCode >= 400) {
                    result = -3;
                }
                break;
        }

        return result;
    }
}
