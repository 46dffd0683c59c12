package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;

/**
 * Response handler for signalBoxUsage requests. Both outcomes are only logged, with the status
 * code and body, or "-" when there is no response object. Nothing in the controller changes, and
 * usageFlag serves only to tag the log lines.
 */
class BoxUsageCallback implements ResponseCallback {
    private static final String TAG = "BoxNetworkController";

    final BoxNetworkController controller;
    final boolean usageFlag;

            BoxUsageCallback (BoxNetworkController controller, boolean usageFlag)
    {

        super();
        this.controller = controller;
        this.usageFlag = usageFlag;
    }

    @Override
    public void onSuccess(String s, NetworkResponse networkresponse)
    {
        BoxNetworkController.logger.info(TAG, (new StringBuilder()).append("signalBoxUsage(").append(usageFlag).append(") NetworkRequest.handleSuccess: \"").append(s).append("\" COMPLETED. ").append(networkresponse == null ? "-" : Integer.valueOf(networkresponse.getStatusCode())).append(":").append(networkresponse == null ? "-" : networkresponse.getBody()).toString());
    }

    @Override
    public void onFailure(String s, NetworkResponse networkresponse)
    {
        BoxNetworkController.logger.warn(TAG, (new StringBuilder()).append("signalBoxUsage(").append(usageFlag).append(") NetworkRequest.handleError: \"").append(s).append("\" FAILED. ").append(networkresponse == null ? "-" : Integer.valueOf(networkresponse.getStatusCode())).append(":").append(networkresponse == null ? "-" : networkresponse.getBody()).toString());
    }
}
