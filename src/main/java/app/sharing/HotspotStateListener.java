package app.sharing;

/**
 * onHotSpotEnabled and onHotSpotProgress come from the enabling thread, and onHotSpotCancelled
 * comes from the thread that cancels. AppSharing moves each one to the main thread.
 */
public interface HotspotStateListener {
	
	/**
	 * Will be called when hotspot was enabled or enabling is finished.
	 * 
	 * @param done if true, it is enabled, false otherwise.
	 */
	public void onHotSpotEnabled(boolean done);
	
	/**
	 * Indicates the progress of enabling the hot spot (should be called periodically).
	 */
	public void onHotSpotProgress(boolean enabling);
	
	/**
	 * Indicates the manual interruption of the hot spot.
	 */
	public void onHotSpotInterrupted();
	
	/**
	 * Indicates that enabling the hot spot was cancelled.
	 */
	public void onHotSpotCancelled();

}
