// Stand-in for the LINE Login SDK's response codes (not served by any registry); plain, lets the project's code run.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, INTERNAL_ERROR
}
