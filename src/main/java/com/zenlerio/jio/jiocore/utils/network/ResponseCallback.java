/*
 * Receives a request's final result; onFailure's response may be null.
 */
package com.zenlerio.jio.jiocore.utils.network;

public interface ResponseCallback {
	void onSuccess(String tag, NetworkResponse response);

	void onFailure(String tag, NetworkResponse response);
}
