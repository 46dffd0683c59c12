/*
 * Callback through which the controller reports whether box Wi-Fi is connected.
 */
package com.zenlerio.jio.switchapp.utils;

public interface BoxNetworkListener
{
    public abstract void onNetworkStatusChanged(boolean flag);
}
