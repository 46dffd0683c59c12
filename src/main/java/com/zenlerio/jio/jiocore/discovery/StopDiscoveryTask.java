/*
 * Shuts down discovery by stopping the broadcast server first and then the channel controller,
 * skipping whichever is null. Only stop is called on each; the service's references are left in
 * place.
 */
package com.zenlerio.jio.jiocore.discovery;

class StopDiscoveryTask implements Runnable {

    final JioDiscoveryService service;

    StopDiscoveryTask(JioDiscoveryService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.broadcastServer != null) {
            JioDiscoveryService.log.warn("JioDiscoveryService", "stop: mBroadcastServer=" + service.broadcastServer);
            service.broadcastServer.stop();
        }
        if (service.channelController != null) {
            JioDiscoveryService.log.warn("JioDiscoveryService", "stop: mChannelController=" + service.channelController);
            service.channelController.stop();
        }
        JioDiscoveryService.log.warn("JioDiscoveryService", "stop: DONE");
    }
}
