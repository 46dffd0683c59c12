/*
 * Acts as the app-side facade over a bound replication engine service. Outgoing calls are
 * forwarded to the engine only while engineBound is true; otherwise they do nothing or return
 * null, an empty list or false. Incoming engine events arrive through the ReplicationControl
 * callbacks and are routed three ways: pairing events go to the picture pairing listener, session
 * events go to the client listener (some are buffered in flags when no listener is set), and data
 * and file events go to transfer listeners keyed by data type. File callbacks carry no type, so
 * they are routed by currentDataType, which is set by setCurrentDataType or by the last received
 * object.
 */
package com.zenlerio.jio.jiocore;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.SparseArray;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class JioReplicationClient implements ReplicationControl
{
	final static Logger logger = Logger.getInstance();
	
	
	/**
	 * Kept so the listener survives while unbound. setDeviceDiscoveryListener hands it to the
	 * engine only when already bound.
	 */
	PeerDeviceListener deviceDiscoveryListener;
	
	/**
	 * Receives session events. While it is null, cancel, progress setup, exchanged definitions and
	 * show screen are remembered in the flags below, while completion and errors are dropped.
	 */
	private ProgressListener clientListener;
	private boolean cancelReceived;
	private boolean progressSetupReceived;
	private boolean exchangeDefinitionsReceived;
	private boolean showScreenReceived;
	/**
	 * Payload remembered together with progressSetupReceived. If several arrive before a listener
	 * is set, the latest one wins.
	 */
	private JioProgressSetupObject progressSetup;
	private int showScreenId;
	
	private DiscoveryListener picturePairingListener;
	
	/**
	 * Data type whose transfer listener gets the file callbacks. It is 0 after
	 * clearCurrentDataType, and then reaches a listener only if one is registered under key 0.
	 */
	private int currentDataType;
	/**
	 * Maps each data type to one listener. A later registration for the same type replaces the
	 * earlier one, and nothing in this class removes entries.
	 */
	private SparseArray<TransferListener> transferListeners = new SparseArray<TransferListener>();
	
	
	/**
	 * Every engine call below is guarded by engineBound. This class only clears engineBound (in
	 * unbind) and never assigns replicationEngine.
	 */
	JioReplicationEngine replicationEngine;
	boolean engineBound;
	
	/**
	 * Set while a device discovery request is still pending
	 */
	boolean flagLoadDevicesRequested;
	
	/**
	 * Saved peer device for later when engine is bound
	 */
	JioPeerDevice pendingDevice;
	
	
	/**
	 * Handles status changes for the replication engine service. 
	 * This object is passed to bindService() and implements ServiceConnection.
	 */
	final ServiceConnection engineConnection = new ReplicationServiceConnection(this);
	
	/**
	 * Singleton constructor
	 */
	JioReplicationClient()
	{
		logger.warn("JioReplicationClient", "JioReplicationClient()");
	}
	
	/**
	 * Returns the instance held by EngineHolder. The constructor is package-private, so code in
	 * other packages must come through here.
	 */
	public static JioReplicationClient getInstance()
	{
		return EngineHolder.engine;
	}
	
	
	//---------------------------------------------------------------------------------- 
	// Engine controls
	//---------------------------------------------------------------------------------- 
	
	
	/**
	 * Bind the replication engine.
	 */
	public void start()
	{
		logger.warn("JioReplicationClient", "JioReplicationClient.start mReplicationEngine=" + replicationEngine);
		
		// bindService with BIND_AUTO_CREATE creates the service if needed, and its return value is
		// only logged. engineBound is not set by this method, so forwarding methods keep doing
		// nothing until it becomes true.
		if (engineConnection != null)
		{
			final Context appContext = JioSwitchApplication.getAppContext();
			Intent intent = new Intent(appContext, JioReplicationEngine.class);
			
	        boolean bound = appContext.bindService(intent, engineConnection, Context.BIND_AUTO_CREATE);
	        logger.warn("JioReplicationClient",
	        		"JioReplicationClient() are we bound/binding to the replication engine? "
	        		+ bound + ", mIsEngineBound=" + engineBound);
		}
		else
		{
			logger.warn("JioReplicationClient",
	        		"JioReplicationClient() mConnection is NULL - CANNOT BIND TO REPLICATION ENGINE");
		}
	}
	
	
	/**
	 * Are we bound to the engine instance?
	 */
	public boolean isEngineBound()
	{
		return engineBound;
	}

    
	/**
	 * Returns null when unbound, unlike getAvailableGroups and getConnectedDevices, which return a
	 * new empty list, so callers must check for null.
	 */
	public ArrayList<JioPeerDevice>getDiscoveredDevices() {
		
		ArrayList<JioPeerDevice> array = (engineBound ? replicationEngine.getDiscoveredDevices() : null);
		return array;
	}
	
	
	public void setDeviceDiscoveryListener(PeerDeviceListener listener)
	{
        logger.debug("JioReplicationClient", "setDeviceDiscoveryListener(" + listener +") mReplicationEngine=" + replicationEngine
        		+ ", mIsEngineBound=" + engineBound);
        
        deviceDiscoveryListener = listener;
        
        if (engineBound)
        	replicationEngine.addPeerDeviceListener(listener);
	}
	
	
	public void unsetDeviceDiscoveryListener(PeerDeviceListener listener)
	{
        logger.debug("JioReplicationClient", "unsetDeviceDiscoveryListener(" + listener +") mDeviceDiscoveryListener=" + deviceDiscoveryListener);
        // The field is cleared only if it still holds this listener, but the engine removal below
        // runs whenever the engine is bound.
        if (deviceDiscoveryListener == listener)
        	deviceDiscoveryListener = null;
        
        logger.debug("JioReplicationClient", "unsetDeviceDiscoveryListener mReplicationEngine=" + replicationEngine
        		+ ", mIsEngineBound=" + engineBound);
        if (engineBound)
        	replicationEngine.removePeerDeviceListener(listener);
	}
	
	
	public void setClientListener(ProgressListener listener)
	{
		logger.debug("JioReplicationClient", "setClientListener: set listener=" + listener);
		clientListener = listener;
		
		logger.debug("JioReplicationClient", "setClientListener: mCancelReceived? " + cancelReceived);
		logger.debug("JioReplicationClient", "setClientListener: mProgressSetupReceived? " + progressSetupReceived);
		logger.debug("JioReplicationClient", "setClientListener: mExchangeClassDefinitionsReceived? " + exchangeDefinitionsReceived);
		logger.debug("JioReplicationClient", "setClientListener: mShowScreenReceived? " + showScreenReceived);
		// Replays at most one remembered event, in the priority cancel, progress setup,
		// definitions exchanged, show screen; the others stay flagged until the next call.
		// Example: with both progress setup and show screen pending, the first call replays
		// setupProgress and a second call replays onShowScreen. The listener must be non-null
		// whenever a flag is set, since it is called directly.
		if (this.cancelReceived)
		{
			this.cancelReceived = false;
			clientListener.onTransferCancelled();
		}
		else if (this.progressSetupReceived)
		{
			this.progressSetupReceived = false;
			clientListener.setupProgress(progressSetup);
		}
		else if (this.exchangeDefinitionsReceived)
		{
			this.exchangeDefinitionsReceived = false;
			clientListener.onClassDefinitionsExchanged();
		}
		else if (this.showScreenReceived)
		{
			this.showScreenReceived = false;
			clientListener.onShowScreen(showScreenId);
		}
		
	}
	
	public void unsetClientListener(ProgressListener listener)
	{
		// Only the listener currently set can clear itself, so a late unset from an older listener
		// does not remove a newer one.
		if (clientListener == listener)
		{
			logger.debug("JioReplicationClient", "unsetClientListener: unset listener=" + clientListener);
			clientListener = null;
		}
	}
	
	
	
	public void setPicturePairingListener(DiscoveryListener listener)
	{
		this.picturePairingListener = listener;
	}
	

	public void unsetPicturePairingListener(DiscoveryListener listener)
	{
		if (this.picturePairingListener == listener)
		{
			this.picturePairingListener = null;
		}
	}

	
	/**
	 * For TransferListeners
	 * @param dataType
	 */
	public void setCurrentDataType(int dataType)
	{
		this.currentDataType = dataType;
	}
	
	/**
	 * For TransferListeners
	 * @param dataType
	 */
	public void clearCurrentDataType(int dataType)
	{
		// Clears only when the type matches, so a stale clear from a finished type leaves a newer
		// current type intact.
		if (this.currentDataType == dataType)
		{
			currentDataType = 0;
		}
	}
	
	
	public void addTransferListener(TransferListener listener)
	{
		// Registers the listener under every data type that getChunkIndexes returns; an empty
		// array registers nothing.
		final int[] supportedTypes = listener.getChunkIndexes();
		logger.info("JioReplicationClient", "addTransferListener(" + listener + ") supports "
				+ supportedTypes.length + " data types");
		
		for (int i = 0; i < supportedTypes.length; i++)
		{
			transferListeners.put(supportedTypes[i], listener);
		}
	}
	
	
	/**
	 * Asks the engine for device discovery; the request stays pending while the engine is not bound.
	 */
	public void lookForNearByDevices()
	{
		logger.info("JioReplicationClient", "lookForNearByDevices: DISCOVERY mIsEngineBound=" + engineBound + ", mReplicationEngine="
				+ replicationEngine + ", mFlagLoadDevicesRequested=" + flagLoadDevicesRequested);
			
		// The request stays pending when unbound, and also when bound but refreshAllJoyn returns
		// false. It is cleared only when the refresh returns true.
		flagLoadDevicesRequested = (engineBound ? !replicationEngine.refreshAllJoyn() : true);
		
		logger.warn("JioReplicationClient", "lookForNearByDevices: DISCOVERY mFlagLoadDevicesRequested=" + flagLoadDevicesRequested);
	}	
	
	
	
	/**
	 * Unbind from the replication engine instance.
	 */
	public void unbind()
	{
		logger.debug("JioReplicationClient", "unbind: DISCOVERY Replication mConnection: " + engineConnection
				+ ",mReplicationEngine: " + replicationEngine + ", mIsEngineBound? " + engineBound);
		
		// unbindService throws IllegalArgumentException for a connection that is not registered.
		// That exception is logged, and engineBound then stays true.
		if (engineBound)
		{
			try
			{
				final Context appContext = JioSwitchApplication.getAppContext();
				appContext.unbindService(engineConnection);
				engineBound = false;
			}
			catch(IllegalArgumentException exception)
			{
				logger.warn("JioReplicationClient", "problem unbinding " + exception.toString());
			}
		}
	}
    
	
	public ArrayList<JioPeerDevice> getAvailableGroups()
	{
		logger.warn("JioReplicationClient", "availableGroups: mIsEngineBound? " + engineBound);
		logger.warn("JioReplicationClient", "availableGroups: mReplicationEngine=" + replicationEngine);

		ArrayList<JioPeerDevice> peerDevices =
				(engineBound ? replicationEngine.getPeerDevices() : new ArrayList<JioPeerDevice>());
		
	    return peerDevices;
	}
	
	
	public ArrayList<JioPeerDevice> getConnectedDevices()
	{
		ArrayList<JioPeerDevice> devices = null;
		
		if (engineBound)
		{
			devices = replicationEngine.getConnectedDevices();
		}
		else
		{
			devices = new ArrayList<JioPeerDevice>();
		}
		
		return devices;
	}
	
	
	public String getAllJoynGroupName()
	{
		// Returns null when unbound.
		String name = null;
		
		if (engineBound)
		{
			name = replicationEngine.getAllJoynGroupName();
		}
		
		return name;
	}
	
	
	
	public void connectWithDevice(JioPeerDevice device)
	{
		logger.debug("JioReplicationClient", "connectWithDevice(" + device + ") mIsEngineBound? " + engineBound
        		+ ", mReplicationEngine=" + replicationEngine);
		
		// When unbound, the device is saved in pendingDevice instead. Only the latest device is
		// kept, and this class does not read it back.
		if (engineBound)
		{
			replicationEngine.connectWithDevice(device);
		}
		else
		{
			pendingDevice = device;
		}
	}
	
	
	public void disconnectFromDevice(JioPeerDevice device)
	{
		logger.warn("JioReplicationClient", "disconnectFromDevice(" + device + ") mIsEngineBound? " + engineBound
        		+ ", mReplicationEngine=" + replicationEngine);
		
		if (engineBound)
		{
			replicationEngine.prepareDeviceConnection(device);
		}
	}
	
	
	public void disconnectAll()
	{
		if (engineBound)
		{
			replicationEngine.createFileTransferManager();
		}
	}
	
	
	public void cancelFileRequests()
	{
		logger.warn("JioReplicationClient", "cancelFileRequests mIsEngineBound: " + engineBound);
		
		if (engineBound)
		{
			replicationEngine.pauseTransfer();
		}
	}
	
	
	public void requestFile(String peerId, int imageIndex)
	{
		if (engineBound)
		{
			replicationEngine.startTransferToDevice(peerId, imageIndex);
			
		}
	}
	
	
	public void cancelFileRequest(String peerId, int imageIndex)
	{
		if (engineBound)
		{
			replicationEngine.completeConnectionToDevice(peerId, imageIndex);
			
		}
	}
	

	public void sendTransferEnd()
	{
		if (engineBound)
		{
			replicationEngine.restartDiscovery();
			
		}
	}
	
	
	/**
	 * False when unbound; otherwise true exactly when the engine reports connected devices.
	 */
	public boolean isTransferring()
	{
		return engineBound ? replicationEngine.hasConnectedDevices() : false;
	}
	
	
	/**
	 * False both when unbound and when the engine reports failure, so callers cannot tell the two
	 * cases apart from the result.
	 */
	public boolean sendObject(JioTransferObject notification)
	{
		return (engineBound ? replicationEngine.sendTransfer(notification) : false);
	}
	
	public boolean sendJson(JSONObject json)
	{
		return (engineBound ? replicationEngine.sendJsonMessage(json) : false);
	}


	/**
	 * @param filePaths
	 */
	public void replicateFiles(ArrayList<String> filePaths)
	{
		logger.warn("JioReplicationClient", "replicateFiles mIsEngineBound? " + engineBound
        		+ ", mReplicationEngine=" + replicationEngine);
		
		if (engineBound)
		{
			replicationEngine.sendFilePaths(filePaths);
			
		}
	}
	
	
	/**
	 * @param filePaths
	 */
	public void cancelReplication(ArrayList<String> filePaths)
	{
		if (engineBound)
		{
			replicationEngine.updateFilePaths(filePaths);
			
		}
	}


	/**
	 * Used to send the class definitions in an upcoming replication session.
	 * 
	 * @param targetPeerId - peerId of the intended peer.
	 */
	public void sendClassDefinitions(String targetPeerId)
	{
		logger.warn("JioReplicationClient", "sendClassDefinitions: targetPeerId=" + targetPeerId 
				+ ", mIsEngineBound=" + engineBound + ", mReplicationEngine=" + replicationEngine);
		
		if (engineBound)
		{
			replicationEngine.clearPendingTransfer(targetPeerId);
		}
	}


	/**
	 * @param progress
	 */
	public void sendTransferProgress(int progress)
	{
		if (engineBound)
		{
			replicationEngine.setTransferState(progress);
		}
	}


	public void sendTransferBegin(String targetPeerId)
	{
		logger.warn("JioReplicationClient", "sendTransferBegin: mIsEngineBound? " + engineBound
        		+ ", mReplicationEngine=" + replicationEngine);
		
		if (engineBound)
		{
			replicationEngine.cancelDeviceTransfer(targetPeerId);
		}
	}


	public void sendTransferCancel()
	{
		logger.warn("JioReplicationClient", "sendTransferCancel mIsEngineBound? " + engineBound
        		+ ", mReplicationEngine=" + replicationEngine);

		if (engineBound)
		{
			replicationEngine.sendTransferCancel();
		}
	}


	public void sendTransferComplete()
	{
		logger.warn("JioReplicationClient", "sendTransferComplete mIsEngineBound? " + engineBound
        		+ ", mReplicationEngine=" + replicationEngine);
		
		if (engineBound)
		{
			replicationEngine.sendTransferComplete();
		}
	}
	
	
	
	// Handle Incoming Messages - per ReplicationControl Listener
	
	/**
	 * Passes the start of picture matching to the picture pairing listener.
	 */
	@Override
	public void receivedPictureMatchingStart( String peerId)
	{
		logger.warn("JioReplicationClient", "receivedPictureMatchingStart: mPicturePairingListener=" + picturePairingListener);
		
		// Dropped when no picture pairing listener is set, since pairing events are not buffered.
		if (picturePairingListener != null)
			picturePairingListener.onPictureMatchingStart(peerId);
	}

	
	/**
	 * Passes a picture matching selection to the picture pairing listener.
	 */
	@Override
	public void receivedPictureMatchingSelection(String peerId, int pictureIndex)
	{
		logger.warn("JioReplicationClient", "receivedPictureMatchingSelection: mPicturePairingListener=" + picturePairingListener);
		
		if (picturePairingListener != null)
			picturePairingListener.onPictureMatchingSelection(peerId, pictureIndex);
	}


	/**
	 * Passes a confirmed connection to the picture pairing listener.
	 */
	@Override
	public void receivedConfirmedConnection(String peerId, int pictureIndex) {
		logger.warn("JioReplicationClient", "receivedConfirmedConnection: mPicturePairingListener=" + picturePairingListener);
		
		if (picturePairingListener != null)
			picturePairingListener.onConnectionConfirmed(peerId, pictureIndex);
	}
		
	
	/**
	 * Interpret Exchange Class Definitions message. Send to Client Listener,
	 * or remember it until one is set.
	 */
	@Override
	public void didReceiveExchangeClassDefinitions()
	{
		logger.info("JioReplicationClient", "didReceiveExchangeClassDefinitions: mClientListener=" + clientListener);
		
		if (clientListener != null)
			clientListener.onClassDefinitionsExchanged();
		else
			exchangeDefinitionsReceived = true;
	}
	
	
	/**
	 * Interpret Prepare To Receive message. Send to Client Listener,
	 * or keep it until one is set.
	 */
	@Override
	public void didReceivePrepareToReceive(JioProgressSetupObject progressObject)
	{
		logger.debug("JioReplicationClient", "didReceivePrepareToReceive: mClientListener=" + clientListener);
		
		if (clientListener != null)
			clientListener.setupProgress(progressObject);
		else
		{
			// Flag and payload are set together so that setClientListener can replay the payload.
			progressSetupReceived = true;
			progressSetup = progressObject;
		}
	}
	
	
	/**
	 * Interpret Show Screen message. Send to Client Listener,
	 * or keep it until one is set.
	 */
	@Override
	public void didReceiveShowScreen(int screenId)
	{
		logger.warn("JioReplicationClient", "didReceiveShowScreen: mClientListener=" + clientListener);
		
		if (clientListener != null)
			clientListener.onShowScreen(screenId);
		else
		{
			showScreenReceived = true;
			// Only the latest screen id is kept if several arrive before a listener is set.
			showScreenId = screenId;
		}
	}
	
	
	
	/**
	 * Interpret Object received message. 
	 * Send to the Transfer Listener of its data type.
	 */
	@Override
	public void didReceiveObject(JioTransferObject objectReceived)
	{
		// Sets the current type before dispatch so that the file callbacks that follow for this
		// object reach the same listener. The type stays set even when no listener is registered
		// for it, in which case get returns null and the object is only logged.
		currentDataType = objectReceived.getDataType();
		TransferListener transferListener = (transferListeners != null ? transferListeners.get(objectReceived.getDataType()) : null);
		
		if (transferListener != null)
		{
			logger.info("JioReplicationClient", "didReceiveObject: type " + objectReceived.getDataType()
					+ " pass it to " + transferListener + ".handleObjectReceived()");
			transferListener.startTransfer(objectReceived);
		}
		else
		{
			logger.warn("JioReplicationClient", "didReceiveObject: UNSUPPORTED JioTransferObject: "
					+ objectReceived.toJsonString());
		}
	}
	
	
	/**
	 * Interpret Confirm File message. 
	 * Send to the Transfer Listener of the current data type.
	 */
	@Override
	public void handleFileConfirmed(String filePath, long fileSize)
	{
		// Finds the listener by currentDataType, not by anything in the call, so if the type was
		// cleared or never set, the confirmation is ignored.
		TransferListener transferListener = transferListeners.get(currentDataType);
		logger.debug("JioReplicationClient", "handleFileConfirmed(" + filePath + "," + fileSize + ") transferListener=" + transferListener);
		
		if (transferListener != null)
			transferListener.onFileStarted(filePath, fileSize);
	}
	
	
	/**
	 * Send the transferred byte count to the Transfer Listener of the current data type.
	 */
	@Override
	public void setTransferredBytes(long bytesTransferred)
	{
		TransferListener transferListener = transferListeners.get(currentDataType);
		if (transferListener != null)
			transferListener.setTransferredBytes(bytesTransferred);
	}

	/**
	 * Interpret File Received message. 
	 * Send to the Transfer Listener of the current data type.
	 */
	@Override
	public File handleFileReceived(String fileName, byte[] fileId, long fileSize, int transferStatus)
	{
		// Returns null when no listener is registered for the current type, so the caller gets no
		// file.
		TransferListener transferListener = transferListeners.get(currentDataType);
		logger.warn("JioReplicationClient", "handleFileReceived: transferListener=" + transferListener
				+ ", filePath=" + fileName);
		
		File file = null;
		if (transferListener != null)
			file = transferListener.writeChunkToFile(fileName.replaceAll(" ", "\\ "), fileId, fileSize, transferStatus);
		
		return file;
	}
	
	/**
	 * Interpret Transfer Error message. Send to Client Listener
	 */
	@Override
	public void handleTransferError(int errorCode)
	{
		logger.warn("JioReplicationClient", "handleTransferError(" + errorCode + ") mClientListener: " + clientListener);
		
		// Errors are not buffered: with no client listener, the code is dropped.
		if (clientListener != null)
			clientListener.onError(errorCode);
	}
	
	
	/**
	 * Interpret Cancel Transfer message. Send to Client and Transfer Listeners
	 */
	@Override
	public void didReceiveTransferCancel()
	{
		logger.warn("JioReplicationClient", "didReceiveTransferCancel: mClientListener=" + clientListener);
		
		// Cancel is buffered for the client listener, but it also goes straight to the current
		// type's transfer listener, and currentDataType is not cleared afterwards.
		if (clientListener != null)
			clientListener.onTransferCancelled();
		else
			cancelReceived = true;
		
		
		TransferListener transferListener = transferListeners.get(currentDataType);
		logger.info("JioReplicationClient", "didReceiveTransferCancel: transferListener=" + transferListener);
		
		if (transferListener != null)
			transferListener.cancelTransfer();
	}	
	

	/**
	 * Interpret Complete Transfer message. Send to Client and Transfer Listeners
	 */
	@Override
	public void didReceiveTransferComplete()
	{
		logger.debug("JioReplicationClient", "didReceiveTransferComplete() mClientListener : " + clientListener);
		// Completion is not buffered, so a missing client listener misses it, while the transfer
		// listener is still notified.
		if (clientListener != null)
			clientListener.onTransferCompleted();
		
		
		TransferListener transferListener = transferListeners.get(currentDataType);
		logger.debug("JioReplicationClient", "didReceiveTransferComplete() transferListener : " + transferListener);
		if (transferListener != null)
			transferListener.onTransferComplete();
	}
	
	
	//---------------------------------------------------------------------------------- 
	// properties
	//---------------------------------------------------------------------------------- 
	
	public static String getEnginePeerId()
	{
		// These static pass-throughs read the engine's local device data and do not check
		// engineBound.
		return JioReplicationEngine.getLocalDeviceDisplayName();
	}
	
	public static String getEngineName()
	{
		return JioReplicationEngine.getLocalDeviceName();
	}
	
	
	public static JioPeerDevice getEngineDevice()
	{
		return JioReplicationEngine.getLocalDevice();
	}
	
	
	
}
