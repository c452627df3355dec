/*
 * Rotates a log file by renaming it to base.<ms stamp>, then prunes the numbered copies so that at
 * most mMaxFiles remain. rotate is synchronized, so two calls on one instance cannot pick the same
 * stamp at once. Pruning scans the directory, so files rotated by any earlier run count toward the
 * limit.
 */
package id.co.raltatec.android.file;

import android.content.Context;

import id.co.raltatec.android.common.NLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames base to base.<current time in ms> and keeps at most aMaxFiles rotated files, deleting
 * the oldest ones.
 */
public class JTimeBasedFileRotator implements IFileRotator {

	private static final String KTag = "JTimeBasedFileRotator";

	private final Context mContext;
	private final int mMaxFiles;

	public JTimeBasedFileRotator(Context aContext, int aMaxFiles) {
		// The application context is kept so that the rotator does not hold an Activity.
		mContext = aContext.getApplicationContext();
		mMaxFiles = aMaxFiles;
	}

	@Override
	public synchronized boolean rotate(String aFilename) {
		File dir = mContext.getFilesDir();
		File current = new File(dir, aFilename);
		// A missing or empty file has nothing worth keeping, so no rename or pruning happens.
		if (!current.exists() || current.length() == 0) return false;

		long stamp = System.currentTimeMillis();
		File target = new File(dir, aFilename + "." + stamp);
		// If a stamp is taken (two rotations in one millisecond), it is bumped until a name is
		// free: with base.1000 existing, the target becomes base.1001.
		while (target.exists()) {
			target = new File(dir, aFilename + "." + (++stamp));
		}
		if (!current.renameTo(target)) {
			NLog.e(KTag, "rotate - cannot rename " + aFilename);
			return false;
		}
		NLog.d(KTag, "rotate - " + aFilename + " -> " + target.getName());
		deleteOldest(dir, aFilename);
		return true;
	}

	private void deleteOldest(File aDir, String aFilename) {
		// Pattern.quote keeps dots in the base name literal. Only base.<digits> counts, so the
		// live base file and other suffixes are never pruned.
		Pattern pattern = Pattern.compile(Pattern.quote(aFilename) + "\\.([0-9]+)");
		List<Long> stamps = new ArrayList<Long>();
		String[] names = aDir.list();
		if (names == null) return;
		for (String name : names) {
			Matcher m = pattern.matcher(name);
			if (m.matches()) stamps.add(Long.parseLong(m.group(1)));
		}
		// Numeric sorting puts the oldest stamp first; string order would wrongly put "9" after
		// "10".
		Collections.sort(stamps);
		// The loop deletes the first size minus mMaxFiles entries, for example 2 of 7 when
		// mMaxFiles is 5. The file just rotated is included in the count.
		for (int i = 0; i < stamps.size() - mMaxFiles; i++) {
			String name = aFilename + "." + stamps.get(i);
			NLog.d(KTag, "rotate - deleting oldest: " + name);
			new File(aDir, name).delete();
		}
	}
}
