package id.co.raltatec.android.file;

/**
 * Rotation policy for a log file in internal storage.
 */
public interface IFileRotator {

	/**
	 * Moves the file aside under a rotated name. Returns false when there was nothing to rotate
	 * (missing or empty file) or the move failed.
	 */
	boolean rotate(String aFilename);
}
