package id.co.raltatec.android.tracker;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.file.IFileRotator;
import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

/**
 * Appends events like JLogToFileWriter and rotates the file through the IFileRotator once it has
 * reached aPageBreakSize bytes.
 */
public class JRotatingLogToFileWriter extends JLogToFileWriter {

	private final long mPageBreakSize;
	private final IFileRotator mRotator;
	private boolean mRotated = false;

	public JRotatingLogToFileWriter(Context aContext, String aFilename, ILogFormatter aFormatter, long aPageBreakSize, IFileRotator aRotator) {
		super(aContext, aFilename, aFormatter);
		mPageBreakSize = aPageBreakSize;
		mRotator = aRotator;
	}

	/**
	 * Writes the event (an SMgLogEvent with its own format) and then rotates if the file is full.
	 */
	@Override
	protected void writeToFile(SLogEvent aEvent) {
		if (aEvent instanceof SMgLogEvent) super.writeToFile((SMgLogEvent) aEvent);
		else super.writeToFile(aEvent);

		mRotated = NFileUtils.GetFileSize(mContext, mFilename) >= mPageBreakSize && mRotator.rotate(mFilename);
	}

	/**
	 * Goes through writeToFile(SLogEvent), so a subclass overriding that one sees these events too.
	 */
	@Override
	protected void writeToFile(SMgLogEvent aEvent) {
		writeToFile((SLogEvent) aEvent);
	}

	/**
	 * Whether the last write rotated the file.
	 */
	public boolean isRotated() {
		return mRotated;
	}

	/**
	 * Rotates the current file now, whatever its size (an empty or missing file is left alone).
	 */
	public void forceRotate() {
		mRotated = mRotator.rotate(mFilename);
	}
}
