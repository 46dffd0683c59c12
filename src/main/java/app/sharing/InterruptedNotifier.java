package app.sharing;

/**
 * Posted to the main thread; reports a hotspot interruption to statusListener.
 */
class InterruptedNotifier implements Runnable {
	final AppSharing owner;

	InterruptedNotifier(AppSharing owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.statusListener.onSharingInterrupted();
	}
}
