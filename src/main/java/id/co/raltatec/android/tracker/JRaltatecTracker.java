/*
 * Extends the rotating file writer so that each event is written on one background thread, and a
 * rotation starts an upload of the rotated files. mHttpMutex links the two steps. A write task
 * takes it and releases it at once when nothing rotated. Otherwise it stays held until
 * mHttpObserver runs, which deletes the base.N files on success. forceSend rotates on demand and
 * can clear the session id once the send reports.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.file.IFileRotator;
import id.co.raltatec.android.tracker.model.SLogEvent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class JRaltatecTracker  extends JRotatingLogToFileWriter
{
	private static final String KTag = "JRaltatecTracker";

	private JJsonLogFileSender mLogSender;
	/**
	 * Held from the start of a send until mHttpObserver runs; flush and isLogEmpty also take it,
	 * so they wait for a running send.
	 */
	private static Semaphore mHttpMutex = new Semaphore(1);

	public static byte SESSION_RETURNING = 0;
	public static byte SESSION_FIRST_INSTALL = 1;
	public static byte SESSION_SECOND_VISIT = 2;
	private long mSessionId;

	/**
	 * One thread, so writes run in submission order. After a send is queued, the next task blocks
	 * on mHttpMutex until that send reports.
	 */
	ExecutorService service = Executors.newFixedThreadPool(1);

	private boolean mEndSessionAfterSend = false;


	private MJsonLogFileSenderObserver mHttpObserver = new MJsonLogFileSenderObserver() {

		@Override
		public void onComplete(JJsonLogFileSender aSender, TError aError) 
		{
			NLog.d(KTag, "mHttpObserver::onComplete - error: " + aError.Number());
			// Only a success deletes files; on failure the base.N files stay, and the next send
			// combines them again together with newer ones.
			if ( aError == TError.KErrNone )
			{
				unsafeFlush();
			}

			mHttpMutex.release();

			if (mEndSessionAfterSend) {
				endSession();
				mEndSessionAfterSend = false;
			}
			NLog.d(KTag, "Lock released");
		}
	};

	public JRaltatecTracker(Context aContext, String aFilename,
			ILogFormatter aFormatter, long aPageBreakSize, IFileRotator aRotator, String aUrl) {
		// The application context is kept, so the tracker does not hold on to an Activity.
		super(aContext.getApplicationContext(), aFilename, aFormatter, aPageBreakSize, aRotator);
		mLogSender = new JJsonLogFileSender(aContext.getApplicationContext(), aFilename, aUrl, mHttpObserver);
	}
	
	public JRaltatecTracker(Context aContext, String aFilename,
			ILogFormatter aFormatter, long aPageBreakSize, IFileRotator aRotator, String aUrl, int aAppId, String aAppName, String aUserId, String aLocaleId) {
		super(aContext.getApplicationContext(), aFilename, aFormatter, aPageBreakSize, aRotator);
		mLogSender = new JJsonLogFileSender(aContext.getApplicationContext(), aFilename, aUrl, aAppId, aAppName, aUserId, aLocaleId, mHttpObserver);
	}

	/**
	 * Returns at once; the event is written later on the service thread. synchronized only covers
	 * the submission.
	 */
	@Override
	protected synchronized void writeToFile(SLogEvent aEvent) {
		service.submit(new WriteToFileRunnable(aEvent));
	}

	private class WriteToFileRunnable implements Runnable {

		private final SLogEvent mEvent;

		public WriteToFileRunnable(SLogEvent aEvent) {
			mEvent = aEvent;
		}

		@Override
		public void run() {
			NLog.d(KTag, "Thread.currentThread().getId(): " + Thread.currentThread().getId());
			NLog.d(KTag, "Requesting lock");
			// Waits while a send is running, so no rotation happens before its observer deletes the
			// files it sent.
			mHttpMutex.acquireUninterruptibly();
			NLog.d(KTag, "Lock acquired");
			JRaltatecTracker.super.writeToFile(mEvent);
			if ( isRotated() )
			{
				NLog.d(KTag, "Rotation occurs. Sending log");
				// A session id of 0 means no session, so one is started from the current time.
				if ( mSessionId == 0 ) mSessionId = System.currentTimeMillis();
				// The lock is not released here; mHttpObserver releases it when the send reports.
				mLogSender.execute(SESSION_RETURNING, mSessionId);
			}
			else
			{
				NLog.d(KTag, "Rotation does NOT occur. Not sending log");
				mHttpMutex.release();
				NLog.d(KTag, "Lock released");
			}
		}
	}

	@Override
	public void flush() {
		mHttpMutex.acquireUninterruptibly();
		unsafeFlush();
		mHttpMutex.release();
	}

	/**
	 * Takes no lock; callers must hold mHttpMutex. Only the rotated base.N files are deleted; the
	 * current file is left in place.
	 */
	private void unsafeFlush()
	{
		File[] logList =  NFileUtils.FilterFiles(mContext, mFilename + "[\\.][0-9]+", null);
		for ( File f : logList )
		{
			NLog.d(KTag, "unsafeFlush - deleting: " + f.getName());
			NFileUtils.DeleteFromInternalStorage(mContext, f.getName());
		}
	}

	public void forceSend(final byte aSessionStatus, boolean aEndSession)
	{
		// Set when the call is made, not when the task runs; a second forceSend before the first
		// send reports overwrites it.
		mEndSessionAfterSend = aEndSession;
		service.submit(new Runnable() {

			@Override
			public void run() 
			{
				// The lock is taken before rotating, so a running send finishes first. Rotating then
				// moves the current file into the base.N set, so it is included in the send.
				mHttpMutex.acquireUninterruptibly();
				forceRotate();
				NLog.d(KTag, "Force Send Log");
				if ( mSessionId == 0 ) mSessionId = System.currentTimeMillis();
				mLogSender.execute(aSessionStatus, mSessionId);
			}
		});
	}
	
	public void startSession()
	{
		mSessionId = System.currentTimeMillis();
	}

	private void endSession()
	{
		mSessionId = 0;
	}
	
	public long getCurrentSessionId()
	{
		return mSessionId;
	}
	
	public void setUid(String aUserId)
	{
		mLogSender.setUserId(aUserId);
	}

	
	/**
	 * True when no file that FilterFiles returns for mFilename has any bytes. The lock makes the
	 * check wait until a running send has finished deleting.
	 */
	public boolean isLogEmpty()
	{
		boolean empty = true;
		mHttpMutex.acquireUninterruptibly();
		File[] logList =  NFileUtils.FilterFiles(mContext, mFilename, null);
		for ( File f : logList )
		{
			NLog.d(KTag, String.format("isLogEmpty,f.getName(): %s -- f.length() : %d", f.getName(),f.length()));

			if ( f.length() > 0 )
			{
				empty = false;
				break;
			}
		}
		mHttpMutex.release();
		return empty;
	}

	public void setAdvertIdAndDeviceId(String aAdvertId, String aDeviceId)
	{
		mLogSender.setAdvertId(aAdvertId);
		mLogSender.setDeviceId(aDeviceId);
	}

	public void setExtraAuth(String aVal)
	{
		// The new value is stored only when it differs from the current one.
		if(!mLogSender.getExtraAuth().contentEquals(aVal)) mLogSender.setExtraAuth(aVal);
	}

	public void setAuth(String aAuth)
	{
		mLogSender.setAuth(aAuth);
	}


}
