/*
 * Declares an empty listener interface that defines no callback methods.
 */
package id.co.raltatec.android.sdk.core.manager;

public interface AppInviteManagerListener {
}
