package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;

/**
 * Transfer callbacks for the client screens: the peer's class definitions have arrived, the
 * transfer completed, a transfer error (with its code), a screen the peer asks to show (by id),
 * the transfer was cancelled, and the prepare-to-receive setup.
 */
public interface ProgressListener {

	void onClassDefinitionsExchanged();

	void onTransferCompleted();

	void onError(int errorCode);

	void onShowScreen(int screenId);

	void onTransferCancelled();

	void setupProgress(JioProgressSetupObject jioProgressSetupObject);

}
