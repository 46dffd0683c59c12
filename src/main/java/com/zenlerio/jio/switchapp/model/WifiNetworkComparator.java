/*
 * Orders WifiNetwork objects for sorting. Hotspots come first, then box networks, then the
 * connected network. Any remaining ties are settled by compareLevel.
 */
package com.zenlerio.jio.switchapp.model;

import java.util.Comparator;

public class WifiNetworkComparator implements Comparator{

	@Override
	public int compare(Object arg0, Object arg1) {
		WifiNetwork first = (WifiNetwork)arg0;
		WifiNetwork second =(WifiNetwork)arg1;
		return compareNetworks(first, second);
	}
	/**
	 * Each rule decides only when exactly one network of the pair has the property. For example,
	 * two hotspots fall through to the box check.
	 */
	public int compareNetworks(WifiNetwork first, WifiNetwork second){
		int ret= -1;
		if(first.isHotspot()&& !second.isHotspot()){
			ret = -1;
		}else if (!first.isHotspot() && second.isHotspot()){
			ret = 1;
		}else if(first.isBox() && !second.isBox()){
			ret = -1;
		}else if(!first.isBox() && second.isBox()){
			ret= 1;
		}else if(first.isConnected() && !second.isConnected()){
			ret=-1;
		}else if(!first.isConnected() && second.isConnected()){
			ret = 1;
		}else {
			ret = first.compareLevel(second);
		}
		return ret;
	}

}
