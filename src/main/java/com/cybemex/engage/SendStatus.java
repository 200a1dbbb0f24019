/*
 * Result of sending an event; toString gives the capitalised label, such as "NoChange" for
 * NO_CHANGE.
 */
package com.cybemex.engage;

/**
 * Status of a sent event
 */
public enum SendStatus {
    FAILED("Failed"), SUCCESS("Success"), REMOVED("Removed"), NO_CHANGE("NoChange");

    private String value;

    SendStatus(final String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
