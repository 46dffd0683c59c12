package app.sharing;

class StopDelayTask implements Runnable {
	final AppSharing owner;

	StopDelayTask(AppSharing owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Clears the flag first; if a download still runs, stopAppSharingHotSpot sets it again.
		if (AppSharing.quitRequested) {
			AppSharing.quitRequested = false;
			owner.stopAppSharingHotSpot();
		}
	}
}
