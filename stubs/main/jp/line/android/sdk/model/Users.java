// Stand-in for the older LINE SDK's Users model (not served by any registry); plain, lets the project's code run.
// Only named in listener signatures; nothing reads it.
package jp.line.android.sdk.model;

public class Users {
}
