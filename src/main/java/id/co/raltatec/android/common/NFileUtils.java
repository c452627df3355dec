package id.co.raltatec.android.common;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers: text files in a folder of the external storage and in the app's internal files
 * directory.
 */
public final class NFileUtils {

	private static final String KTag = "NFileUtils";

	private NFileUtils() {
	}

	/** Writes (or appends) aData to &lt;external storage&gt;/aFolder/aFile, creating the folder. */
	public static void SaveToExternalStorage(String aFolder, String aFile, String aData, boolean aAppend) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), aFolder);
		if (!folder.exists() && !folder.mkdirs())
			throw new IOException("Cannot create folder " + folder);
		write(new FileOutputStream(new File(folder, aFile), aAppend), aData);
	}

	/** Reads &lt;external storage&gt;/aFolder/aFile; returns the literal "" when it is missing or unreadable. */
	public static String LoadFromExternalStorage(String aFolder, String aFile) {
		File file = new File(new File(Environment.getExternalStorageDirectory(), aFolder), aFile);
		if (!file.isFile())
			return "";
		try {
			String data = read(new FileInputStream(file));
			return data.isEmpty() ? "" : data;
		} catch (IOException e) {
			NLog.d(KTag, "LoadFromExternalStorage failed: " + e.getMessage());
			return "";
		}
	}

	/** Writes (or appends) aText to the internal file aName. */
	public static void SaveToInternalStorage(Context aContext, String aName, String aText, boolean aAppend) throws IOException {
		write(aContext.openFileOutput(aName, aAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE), aText);
	}

	public static boolean DeleteFromInternalStorage(Context aContext, String aName) {
		return aContext.deleteFile(aName);
	}

	/** Size in bytes of the internal file aName, 0 when it does not exist. */
	public static long GetFileSize(Context aContext, String aName) {
		File file = new File(aContext.getFilesDir(), aName);
		return file.exists() ? file.length() : 0;
	}

	/**
	 * The internal files whose names match aRegex, sorted with aSorter when it is not null. Never
	 * returns null.
	 */
	public static File[] FilterFiles(Context aContext, String aRegex, Comparator<File> aSorter) {
		List<File> found = new ArrayList<File>();
		File[] files = aContext.getFilesDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().matches(aRegex))
					found.add(f);
			}
		}
		File[] result = found.toArray(new File[found.size()]);
		if (aSorter != null)
			Arrays.sort(result, aSorter);
		return result;
	}

	private static void write(OutputStream aOut, String aText) throws IOException {
		try {
			aOut.write(aText == null ? new byte[0] : aText.getBytes(StandardCharsets.UTF_8));
		} finally {
			aOut.close();
		}
	}

	private static String read(InputStream aIn) throws IOException {
		try {
			byte[] buf = new byte[4096];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n; (n = aIn.read(buf)) > 0; )
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			aIn.close();
		}
	}
}
