package com.ralnevan.android;

/**
 * Contains error information; the code is the one of the
 * {@link com.ralnevan.global.android.lang.Error} it was converted from.
 * @deprecated Use {@link com.ralnevan.global.android.lang.Error} instead.
 */
@Deprecated
public class Error {
    private int code;
    private String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
