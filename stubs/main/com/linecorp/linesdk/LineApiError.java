// Stand-in for the LINE Login SDK's error data (not served by any registry); plain, lets the project's code run.
package com.linecorp.linesdk;

public class LineApiError {
    public static final LineApiError DEFAULT = new LineApiError("");

    private final String mMessage;

    public LineApiError(String aMessage) {
        mMessage = aMessage;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + mMessage + "'}";
    }
}
