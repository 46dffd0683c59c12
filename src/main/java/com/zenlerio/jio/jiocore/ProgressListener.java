package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;

/**
 * Transfer progress callbacks; onProgress takes a percentage, onError an error code.
 */
public interface ProgressListener {

	void onClassDefinitionsExchanged();

	void onCancel();

	void onError(int errorCode);

	void onProgress(int percentCompleted);

	void onFinish();

	void setupProgress(JioProgressSetupObject jioProgressSetupObject);

}
