package app.sharing;

class ServerUrlNotifier implements Runnable {
	final AppSharing owner;

	ServerUrlNotifier(AppSharing owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		String serverUrl = AppSharing.getLocalIpAddress();
		owner.serverUrl = "http://" + serverUrl + ":" + AppSharing.port
				+ "/";
		owner.statusListener.onServerUrl(owner.serverUrl);
	}
}
