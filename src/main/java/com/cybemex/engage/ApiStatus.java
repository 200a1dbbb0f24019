/*
 * Gives each API request outcome a label that toString returns, so printing a status yields the
 * label, not the constant name.
 */
package com.cybemex.engage;

/**
 * Describes the network response of an API request.
 */
public enum ApiStatus {
    AUTHENTICATION_FAILED("AuthenticationFailed"),
    INVALID_API_KEY("InvalidApiKey"),
    NO_CONNECTION("NoConnection"),
    SUCCESS("Success"),
    ERROR("Error");

    private String label;

    ApiStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
