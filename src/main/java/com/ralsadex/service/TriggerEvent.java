/*
 * Broadcast action names that CoreService matches; only KeyEventImmediate and KeyEventDebug are
 * acted on.
 */
package com.ralsadex.service;

public enum TriggerEvent {
    Periodicity,

    KeyEventStart,

    KeyEventUpgrade,

    KeyEventBackground,

    KeyEventImmediate,

    /**
     * set the debug flags.
     */
    KeyEventDebug
}
