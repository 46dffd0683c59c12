package com.zenlerio.jio.jiocore.alljoyn;

import org.alljoyn.bus.BusObject;
import org.alljoyn.bus.annotation.BusMethod;

class BusHandler$SimpleService implements SimpleInterface, BusObject {

	final BusHandler this$0;

	public BusHandler$SimpleService(BusHandler busHandler) {
		this$0 = busHandler;
	}

	@Override
	@BusMethod
	public int FileReceived(String filePath, long fileSize) {
		BusHandler.log.debug(
				"BusHandler",
				(new StringBuilder("FileReceived(")).append(filePath).append(
						",").append(fileSize).append(
						") mPeerGroupManagerInterface=").append(
						this$0.peerGroupCallback).toString());
		int result = -1;
		if (this$0.peerGroupCallback != null) {
			this$0.peerGroupCallback.onFileReceived(filePath, fileSize);
			result = 1;
		}
		return result;
	}

	@Override
	@BusMethod
	public int Ping(String msgStr) {
		int result = -1;
		if (this$0.peerGroupCallback != null) {
			this$0.peerGroupCallback.onPing(msgStr);
			result = 1;
		}
		return result;
	}

	@Override
	@BusMethod
	public String ExchangeClassDefinitions(String remoteStr) {
		String localStr;
		BusHandler.log
				.info("BusHandler",
						(new StringBuilder(
								"ExchangeClassDefinitions mPeerGroupManagerInterface is null? "))
								.append(
										this$0.peerGroupCallback != null ? "NO"
												: "YES").toString());
		// Returns this side's definitions from the callback, or null when there is no callback.
		localStr = null;
		if (this$0.peerGroupCallback != null) {
			localStr = this$0.peerGroupCallback.exchangeClassDefinitions(remoteStr);
			BusHandler.log
					.info("BusHandler",
							"ExchangeClassDefinitions got remote, now return local");
		}
		return localStr;
	}

	@Override
	@BusMethod
	public int ShowScreen(int screenId) {
		int result = -1;
		if (this$0.peerGroupCallback != null) {
			this$0.peerGroupCallback.onShowScreen(screenId);
			result = 1;
		}

		return result;
	}

	@Override
	@BusMethod
	public int BeginTransfer(String transferData) {
		BusHandler.log.error("BusHandler", (new StringBuilder(
				"BeginTransfer mPeerGroupManagerInterface=")).append(
				this$0.peerGroupCallback).toString());
		int result = -1;
		if (this$0.peerGroupCallback != null) {
			this$0.peerGroupCallback.onBeginTransfer(transferData);
			result = 1;
		}
		return result;
	}

	@Override
	@BusMethod
	public int CancelTransfer() {
		BusHandler.log.error("BusHandler", (new StringBuilder(
				"CancelTransfer mPeerGroupManagerInterface=")).append(
				this$0.peerGroupCallback).toString());
		int result = -1;
		if (this$0.peerGroupCallback != null) {
			BusHandler.log.error("BusHandler",
					"CancelTransfer mPeerGroupManagerInterface.didReceiveTransferCancel");
			this$0.peerGroupCallback.didReceiveTransferCancel();
			result = 1;
		}
		return result;
	}

	@Override
	@BusMethod
	public int EndTransfer() {
		BusHandler.log.error("BusHandler", (new StringBuilder(
				"EndTransfer() sTransferStatus="))
				.append(BusHandler.transferStatus).append(
						", mPeerGroupManagerInterface=").append(
						this$0.peerGroupCallback).toString());
		int result = -1;
		if (this$0.peerGroupCallback != null) {
			this$0.peerGroupCallback.onEndTransfer();
			// Drops any queued local 142, so this side does not send EndTransfer back after the
			// peer has ended the transfer.
			this$0.removeMessages(142);
			result = 1;
		}
		return result;
	}

	@Override
	@BusMethod
	public int StartPicturePairing(String groupName, int selectedPictureId) {
		int result = -1;
		if (this$0.groupManager == null) {
			BusHandler.log.error("BusHandler", "StartPicturePairing() NO PeerGroupManager!");
		} else {
			String senderPeerId = this$0.groupManager.g();
			BusHandler.log.info("BusHandler", "StartPicturePairing(" + groupName
					+ ") selectedPictureId=" + selectedPictureId
					+ ", senderPeerId=" + senderPeerId);

			if (this$0.peerGroupCallback != null) {
				// A value of -1 means a plain join, reported as onPeerJoined, rather than a
				// picture selection.
				if (selectedPictureId != -1) {
					this$0.peerGroupCallback.onStartPicturePairing(groupName,
							senderPeerId, selectedPictureId);
				} else {
					this$0.peerGroupCallback.onPeerJoined(groupName, senderPeerId);
				}
				result = 1;
			}
		}
		return result;
	}

	@Override
	@BusMethod
	public int CompletePicturePairing(int selectedPictureId) {
		BusHandler.log
				.error("BusHandler", "CompletePicturePairing(" + selectedPictureId
						+ ") DISCOVERY mPeerGroupManagerInterface="
						+ this$0.peerGroupCallback);

		int result = -1;
		if (this$0.peerGroupCallback != null){
			BusHandler.log.info("BusHandler",
							"CompletePicturePairing: DISCOVERY mGroupManager="
									+ this$0.groupManager);
			BusHandler.log
					.info("BusHandler",
							"CompletePicturePairing: DISCOVERY mGroupManager found groups: "
									+ this$0.groupManager.b());
			BusHandler.log
					.info("BusHandler",
							"CompletePicturePairing: DISCOVERY mGroupManager joined groups: "
									+ this$0.groupManager.d());
			BusHandler.log
					.info("BusHandler",
							"CompletePicturePairing: DISCOVERY mGroupManager hosted groups: "
									+ this$0.groupManager.c());

			// Exceptions from the callback are swallowed, and 1 is returned anyway.
			try {
				String senderPeerId = this$0.groupManager
						.g();
				BusHandler.log
						.info("BusHandler",
								"CompletePicturePairing: DISCOVERY senderPeerId="
										+ senderPeerId
										+ ", selectedPictureId="
										+ selectedPictureId);
				this$0.peerGroupCallback.onCompletePicturePairing(senderPeerId,
						selectedPictureId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = 1;
		}
		return result;
	}

	@Override
	@BusMethod
	public boolean DoesFileExist(String filePath, long fileSize) {
		// Reports false when no callback is set.
		return this$0.peerGroupCallback != null ? this$0.peerGroupCallback
				.doesFileExist(filePath, fileSize) : false;
	}

	@Override
	@BusMethod
	public void WakeUp() {
	}
}
