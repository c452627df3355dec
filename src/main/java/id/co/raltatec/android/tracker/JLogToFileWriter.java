/*
 * Appends tracker events to a single file in internal storage. Each log overload drops a null or
 * empty event name, stamps the current time and builds an event. writeToFile formats that event
 * with the ILogFormatter and appends it after a separator. Writes and flush share one static
 * semaphore, so an append and the delete never overlap.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.log.ILogWriter;
import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class JLogToFileWriter implements ILogWriter {

	private static final String KTag = "JLogToFileWriter";

	protected Context mContext;
	protected String mFilename;
	private ILogFormatter mFormatter;

	/**
	 * Static, so one lock covers all instances in the process, even ones writing different files.
	 */
	private static Semaphore mWriteMutex = new Semaphore(1);

	public JLogToFileWriter(Context aContext, String aFilename, ILogFormatter aFormatter) {
		mContext = aContext;
		mFilename = aFilename;
		mFormatter = aFormatter;
	}

	@Override
	public void log(final String aEvent) {
		if ( aEvent == null || aEvent.length() == 0 ) return;
		SLogEvent e = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), aEvent);
		writeToFile(e);
	}

	@Override
	public void log(final String aEvent, double aValue) {
		if ( aEvent == null || aEvent.length() == 0 ) return;
		SLogEvent e = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), aEvent, aValue);
		writeToFile(e);
	}

	@Override
	public void log(final String aEvent, final Map<String, String> aParams) {
		if ( aEvent == null || aEvent.length() == 0 ) return;
		// A null or empty map falls back to the plain overload, so such an event is stored exactly
		// like log(aEvent).
		if ( aParams == null ) log(aEvent);
		else if ( aParams.size() == 0 ) log(aEvent);
		else
		{
			SLogEvent e = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), aEvent, aParams);
			writeToFile(e);
		}
	}

	@Override
	public void log(final String aEvent, double aValue, final Map<String, String> aParams) {
		if ( aEvent == null || aEvent.length() == 0 ) return;
		if ( aParams == null ) log(aEvent, aValue);
		else if ( aParams.size() == 0 ) log(aEvent, aValue);
		else
		{
			SLogEvent e = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), aEvent, aValue, aParams);
			writeToFile(e);
		}
	}

	@Override
	public void log(String aEvent, double aValue, final Map<String, Object> aParams, final Map<String, Object> aUser, List<Map<String, Object>> aItems) {
		if ( aEvent == null || aEvent.length() == 0 ) return;
		
		// Unlike the other overloads, null or empty maps and lists are not filtered here; they go
		// to SMgLogEvent as given.
		SMgLogEvent e = new SMgLogEvent(NDateTimeUtils.GetCurrentDateTime(), aEvent, aValue, aParams, aUser, aItems);
		
		writeToFile(e);
	}
	
	@Override
	public void flush() {
		mWriteMutex.acquireUninterruptibly();
		NLog.d(KTag, "flush - deleting: " + mFilename);
		NFileUtils.DeleteFromInternalStorage(mContext, mFilename);
		mWriteMutex.release();
	}

	protected void writeToFile(SLogEvent aEvent)
	{
		try {
			String text = "";
			mWriteMutex.acquireUninterruptibly();
			try {
				NLog.d(KTag, "writeToFile - lock acquired");
				// The size check and the append happen under one lock, so two writers cannot both
				// see an empty file and both skip the separator. With "," as separator, events A,
				// B and C are written as A,B,C.
				if ( NFileUtils.GetFileSize(mContext, mFilename) > 0 )
				{
					text += mFormatter.separator();
				}
				text += mFormatter.format(aEvent);
				NLog.d(KTag, "writeToFile - text: " + text);
				NFileUtils.SaveToInternalStorage(mContext, mFilename, text, true);
			}
			finally
			{
				mWriteMutex.release();
				NLog.d(KTag, "writeToFile - lock released");
			}
		}
		catch ( Exception e )
		{
			NLog.d(KTag, "writeToFile - Exception : " + e.getMessage());
			e.printStackTrace();
		}
		
	}

	protected void writeToFile(SMgLogEvent aEvent)
	{
		try {
			// Formatting is done before taking the lock, and a null or empty result returns early,
			// so no lone separator is written.
			String eventText = mFormatter.format(aEvent);
			if ( eventText == null || eventText.isEmpty() ) return;
			
			String text = "";
			mWriteMutex.acquireUninterruptibly();
			try {
				NLog.d(KTag, "writeToFile - lock acquired");
				if ( NFileUtils.GetFileSize(mContext, mFilename) > 0 )
				{
					text += mFormatter.separator();
				}
				text += eventText;
				NLog.d(KTag, "writeToFile - text: " + text);
				NFileUtils.SaveToInternalStorage(mContext, mFilename, text, true);
			}
			finally
			{
				mWriteMutex.release();
				NLog.d(KTag, "writeToFile - lock released");
			}
		}
		catch ( Exception e )
		{
			NLog.d(KTag, "writeToFile - Exception : " + e.getMessage());
			e.printStackTrace();
		}
		
	}
}
