package app.sharing;

/**
 * Posted to the main thread; reports a cancelled enabling to statusListener.
 */
class CancelNotifier implements Runnable {
	final AppSharing owner;

	CancelNotifier(AppSharing owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.statusListener.onSharingCancelled();
	}
}
