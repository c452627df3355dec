/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package com.raltatec.android.dressupdiary;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.raltatec.android.dressupdiary.permission.C2D_MESSAGE";
	}
}
