package app.sharing;

/**
 * Posted to the main thread; the progress flag is not passed on.
 */
class ProgressNotifier implements Runnable {
	final AppSharing owner;

	ProgressNotifier(AppSharing owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.statusListener.onSharingProgress();
	}
}
