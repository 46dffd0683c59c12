package com.zenlerio.jio.jiocore.alljoyn;

import org.alljoyn.bus.BusException;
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
    int Ping(String inStr) throws BusException;
    
    @BusMethod
    int ShowScreen(int screenId) throws BusException;

    @BusMethod
    String ExchangeClassDefinitions(String classInfo) throws BusException;

    @BusMethod
    int StartPicturePairing(String url, int deviceInfo) throws BusException;
    
    @BusMethod
    int CompletePicturePairing(int deviceInfo) throws BusException;

    @BusMethod
    int BeginTransfer(String deviceType) throws BusException;
    
    @BusMethod
    int EndTransfer() throws BusException;
    
    @BusMethod
    int CancelTransfer() throws BusException;
    
    @BusMethod
    boolean DoesFileExist(String fileName, long fileSize) throws BusException; // asks whether the file already exists on the other side
    
    @BusMethod
    int FileReceived(String fileName, long fileSize) throws BusException; // notification that a file has transferred
    
    /**
     * This is a bus signal, not a method, so the sender gets no reply and no return value.
     */
    @BusSignal
    void WakeUp() throws BusException;
    
}
