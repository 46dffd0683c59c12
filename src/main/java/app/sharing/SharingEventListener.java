package app.sharing;

/**
 * Told by HttpServer when the last response body that was being streamed has finished, so a stop
 * that waited for a download can go ahead.
 */
public interface SharingEventListener {

	public void onQuitCalled();
}
