package com.cytanex.android.helpers;

/**
 * The server refused the user's credentials (HTTP 401): the user must log in again.
 */
public class BadLoginException extends Exception {

    public BadLoginException() {
        super();
    }
}
