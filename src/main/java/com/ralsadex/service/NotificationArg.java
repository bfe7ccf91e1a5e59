/*
 * Carries an int code that CoreService posts through NotificationCenter.
 */
package com.ralsadex.service;

public class NotificationArg {
    
    /**
     * 0 | output html file
     */
    public int code;
    
    public NotificationArg(int code) {
        this.code = code;
    }
}
