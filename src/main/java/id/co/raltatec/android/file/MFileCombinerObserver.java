package id.co.raltatec.android.file;

import id.co.raltatec.android.common.TError;

/**
 * Told when a JFileCombiner has read its files; aBytes is the joined content (empty when no file
 * matched), or null on an error.
 */
public interface MFileCombinerObserver {

	void onComplete(JFileCombiner aCombiner, TError aError, byte[] aBytes);
}
