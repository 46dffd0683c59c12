/*
 * Holds one shared HotspotNetworkController, created when this class first initializes.
 */
package com.zenlerio.jio.switchapp.utils;

class ControllerHolder {
  final static HotspotNetworkController controller = new HotspotNetworkController();
}
