package id.co.raltatec.android.tracker;

/**
 * The analytics endpoint's answer, {"error":0,"message":"OK"}. The sender only checks that it
 * parses.
 */
public class BaseResponse {

	private int error;
	private String message;
}
