package app.sharing;

/**
 * Keeps a reference to the owner and declares no methods of its own.
 */
class SharingCallbacksAdapter implements SharingCallbacks {
	final AppSharing owner;

	SharingCallbacksAdapter(AppSharing owner) {
		this.owner = owner;
	}

}
