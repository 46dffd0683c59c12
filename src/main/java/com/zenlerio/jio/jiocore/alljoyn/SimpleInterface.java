package com.zenlerio.jio.jiocore.alljoyn;

import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;
import org.alljoyn.bus.annotation.BusSignal;
import org.alljoyn.bus.annotation.Secure;

/**
 * The AllJoyn bus interface for the ping service, published as
 * org.alljoyn.bus.samples.simple.SimpleInterface.
 */
@BusInterface(name = "org.alljoyn.bus.samples.simple.SimpleInterface")
@Secure
public interface SimpleInterface {

    /**
     * The 'Ping' method definition.
     *
     * @param inStr The string to ping.
     * @return The value returned from the method call.
     */
    @BusMethod
    int Ping(String inStr);
    
    @BusMethod
    int ShowScreen(int screenId);

    @BusMethod
    String ExchangeClassDefinitions(String classInfo);

    @BusMethod
    int StartPicturePairing(String url, int deviceInfo);
    
    @BusMethod
    int CompletePicturePairing(int deviceInfo);

    @BusMethod
    int BeginTransfer(String deviceType);
    
    @BusMethod
    int EndTransfer();
    
    @BusMethod
    int CancelTransfer();
    
    @BusMethod
    boolean DoesFileExist(String fileName, long fileSize); // asks whether the file already exists on the other side
    
    @BusMethod
    int FileReceived(String fileName, long fileSize); // notification that a file has transferred
    
    /**
     * This is a bus signal, not a method, so the sender gets no reply and no return value.
     */
    @BusSignal
    void WakeUp();
    
}
