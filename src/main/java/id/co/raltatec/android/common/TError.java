package id.co.raltatec.android.common;

/**
 * Error codes used across the SDK. {@link #Number()} is the code the platform server sends in
 * its "error" field; 0 means no error.
 */
public enum TError {
	KErrNone(0),
	KErrNotFound(-1),
	KErrGeneral(-2),
	KErrCancel(-3),
	KErrAlreadyExists(-11),
	KErrCompletion(-17),
	KErrNotReady(-18),
	KErrUnknown(-19),
	KErrCorrupt(-20),
	KErrAccessDenied(-21),
	KErrLocked(-22),
	KErrCouldNotConnect(-34),
	KErrAbort(-39),
	KErrPermissionDenied(-46);

	private final int mNumber;

	TError(int aNumber) {
		mNumber = aNumber;
	}

	public int Number() {
		return mNumber;
	}
}
