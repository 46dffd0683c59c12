/*
 * Callback that receives one NetworkResponse through its single method.
 */
package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;

public interface ResponseCallback {
  public void onResponse(NetworkResponse response);
}
