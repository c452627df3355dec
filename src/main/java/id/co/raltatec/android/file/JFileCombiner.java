/*
 * Lists the matching files through NFileUtils.FilterFiles with a name-length-then-name sort and
 * reads them into one in-memory buffer. Each execute call starts a fresh thread, and that worker
 * thread calls the observer once, with the bytes or with an error. The instance keeps no state
 * between runs beyond its constructor arguments.
 */
package id.co.raltatec.android.file;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * Reads, on its own thread, every internal-storage file whose whole name matches a regex, oldest
 * name first (shorter names first, then by name, so base.9 comes before base.10), and joins the
 * non-empty ones with the separator.
 */
public class JFileCombiner {

	private static final String KTag = "JFileCombiner";

	private final Context mContext;
	private final MFileCombinerObserver mObserver;
	private final String mFileNameRegex;
	private final String mSeparator;

	/**
	 * aSeparator must not be null, because combine encodes it; aFileNameRegex is passed to
	 * String.matches, so it must match the whole name.
	 */
	public JFileCombiner(Context aContext, MFileCombinerObserver aObserver, String aFileNameRegex, String aSeparator) {
		mContext = aContext;
		mObserver = aObserver;
		mFileNameRegex = aFileNameRegex;
		mSeparator = aSeparator;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The observer is therefore called on this worker thread, not on the thread that
				// called execute.
				combine();
			}
		}, KTag).start();
	}

	private void combine() {
		File[] files = NFileUtils.FilterFiles(mContext, mFileNameRegex, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Length decides first, so "log.9" (5 chars) sorts before "log.10" (6). Equal
				// lengths fall back to string order, which puts "log.10" before "log.11".
				int byLength = Integer.compare(a.getName().length(), b.getName().length());
				return byLength != 0 ? byLength : a.getName().compareTo(b.getName());
			}
		});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] separator = mSeparator.getBytes(StandardCharsets.UTF_8);
			for (File f : files) {
				// Empty files add neither content nor a separator, so files of 5, 0 and 7 bytes
				// give 5 + separator + 7 bytes.
				if (f.length() == 0) continue;
				// The separator goes only between pieces, never before the first or after the
				// last.
				if (out.size() > 0) out.write(separator);
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			NLog.e(KTag, "combine - cannot read the files", e);
			// Any content read before the failure is discarded, and the observer gets null.
			mObserver.onComplete(this, TError.KErrGeneral, null);
			return;
		}
		NLog.d(KTag, "combine - " + files.length + " file(s), " + out.size() + " bytes");
		mObserver.onComplete(this, TError.KErrNone, out.toByteArray());
	}
}
