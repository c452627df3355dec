package id.co.raltatec.android.payment.google;

/** A Runnable carrying one flag, handed to {@link #onRun(boolean)} when run. */
public abstract class BoolRunnable implements Runnable {

	private final boolean mBool;

	public BoolRunnable(boolean aBool) {
		mBool = aBool;
	}

	@Override
	public void run() {
		onRun(mBool);
	}

	public abstract void onRun(boolean aBool);
}
