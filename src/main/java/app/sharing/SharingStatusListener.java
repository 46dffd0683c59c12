package app.sharing;

public interface SharingStatusListener {
	
	/**
	 * Called when the actual server URL is changed to tell to
	 * the attached session about that change.
	 */
	public void onServerUrl(String serverUrl);
	
	/**
	 * Called on the main thread when an enabled hotspot turns off.
	 */
	public void onSharingInterrupted();
	
	public void onSharingProgress();
	
	public void onSharingCancelled();
	
}
