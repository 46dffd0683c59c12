/*
 * Runs all AllJoyn peer-group and file-transfer work for one device on the looper given to the
 * constructor. Callers post messages, and handleMessage dispatches each what code to one private
 * action that creates, joins, leaves or destroys groups, builds the FileTransferModule, announces
 * files or calls a remote peer. Outbound calls go through the cached simpleInterface proxy to the
 * peer's "/SimpleService" object, and inbound calls arrive at the nested SimpleService, which
 * forwards them to the AllJoynManager callback. Shared state is the group manager, the transfer
 * module, the active group name, the static transferStatus and the monitor and request threads.
 * The group manager must exist (what code 100) before any group, module or send action does
 * anything.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.alljoyn.auth.PeerGroupSettings;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.BusException;
import org.alljoyn.bus.BusObject;
import org.alljoyn.bus.ErrorReplyBusException;
import org.alljoyn.bus.Mutable;
import org.alljoyn.bus.Status;
import org.alljoyn.bus.annotation.BusMethod;
import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.data.FileDescriptor;
import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;
import org.alljoyn.cops.peergroupmanager.BusObjectData;
import org.alljoyn.cops.peergroupmanager.PeerGroupManager;
import org.json.JSONObject;

/**
 * Handler that runs all bus and file-transfer work on the looper given to the constructor. Callers
 * post messages whose what codes are dispatched in handleMessage. Remote peers reach this device
 * through BusHandler.SimpleService.
 */
public class BusHandler
   extends Handler
{
   /**
    * Shared logger; the nested SimpleService also logs through it as BusHandler.log.
    */
   static final Logger log = Logger.getInstance();
   /**
    * Resolved once when the class loads, under the public external storage root; the transfer
    * module's cache file "ftm" is placed here.
    */
   public static final File cacheDirectory = Environment.getExternalStoragePublicDirectory("switchNwalk/tmp");
   /**
    * Default save directory for received files. disconnect may empty it, and
    * getFileIfReceivedAlready refuses any name that resolves outside it.
    */
   public static final File transferDirectory = Environment.getExternalStoragePublicDirectory("switchNwalk/transfer");
   /**
    * Proxy to the remote peer's "/SimpleService" object. Every outbound send uses it, and several
    * sends replace it by looking up a new target peer, so the last lookup decides which peer the
    * later sends without a lookup reach.
    */
   private SimpleInterface simpleInterface;
   /**
    * Name of the group this device created, joined or reopened; it is passed to every remote
    * object lookup, and it is set to null after a successful leave or destroy.
    */
   private String activeGroupName;
   /**
    * Receives everything the bus reports. disconnect sets it to null, after which every
    * SimpleService method returns -1 and errors are no longer reported.
    */
   AllJoynManager peerGroupCallback;
   PeerGroupManager groupManager;
   FileTransferModule fileTransferModule;
   /**
    * Threads started by monitorSendProgress and waitForFile; stopMonitoringFileTransfer interrupts
    * both.
    */
   Thread sendMonitorThread;
   Thread receiveMonitorThread;
   /**
    * Only one file request thread may run at a time; see requestFilesFromPeer.
    */
   Thread requestThread;
   /**
    * Static, so it is shared by all instances and read by SimpleService.EndTransfer. It is set to
    * 0 when a transfer module is created, to 3 on cancel and to 4 when announcing or unannouncing
    * finds no module; disconnect deletes the cache and transfer files only while it is 0.
    */
   static int transferStatus;
   public String statusMessage = null;
   /**
    * File name to local file map that getFileIfReceivedAlready checks before looking in the
    * transfer directory.
    */
   protected HashMap<String, File> receivedFiles = new HashMap<>();
   /**
    * announceFiles works only while this is below 3; announceStartTime holds the start time that
    * is used to log how long announce took.
    */
   int announceAttempts = 0;
   long announceStartTime = 0;

   /**
    * isExternalStorageEmulated exists only from API 11, which is why the call is guarded by the
    * SDK check below. The annotation silences the lint warning about it.
    */
   @SuppressLint("NewApi")
	public BusHandler(Looper paramLooper, AllJoynManager paramAllJoynManager)
   {
     super(paramLooper);
     this.peerGroupCallback = paramAllJoynManager;

     if (Build.VERSION.SDK_INT >= 11) {
       log.debug("BusHandler", "BusHandler external storage emulated: " + Environment.isExternalStorageEmulated());
     }

     log.debug("BusHandler", "BusHandler external storage removable: " + Environment.isExternalStorageRemovable());
     log.debug("BusHandler", "BusHandler external storage state:" + Environment.getExternalStorageState());

     // Both directories are created once, here, if they are missing. A false result from mkdirs is
     // only logged, and construction goes on.
     if (!cacheDirectory.exists())
     {
       boolean bool1 = cacheDirectory.mkdirs();
       log.info("BusHandler", "doCreateFTM() FTM cache dir " + cacheDirectory.getAbsolutePath() + " created? " + bool1);
     }

     if (!transferDirectory.exists())
     {
       boolean bool2 = transferDirectory.mkdirs();
       log.info("BusHandler", "doCreateFTM() transfer dir " + transferDirectory.getAbsolutePath() + " created? " + bool2);
     }

     log.debug("BusHandler", "BusHandler(" + paramAllJoynManager + ") created");
   }

   /**
    * Runs on the handler's looper, so the actions below never run at the same time as each other.
    * The threads started here (request and monitor threads) do run at the same time as these
    * actions.
    */
   @Override
   public void handleMessage(Message paramMessage)
   {
     log.debug("BusHandler", "handleMessage(" + paramMessage.what + ")");

     // Each case casts obj to the type its action expects, for example a String group name for 110
     // to 113, a Short for 118, a JioTransferObject for 130 and an Integer for 146. A message with
     // another obj type fails with a ClassCastException. Codes 142, 143, 144, 145 and 148 carry
     // their data in the Bundle. Codes not listed are ignored.
     switch (paramMessage.what)
     {
     case 100:
       initGroupManager();
       break;
     case 101:
       createFileTransferModule();
       break;
     case 119:
       disconnect();
       break;
     case 110:
       createGroup((String)paramMessage.obj);
       break;
     case 111:
       destroyGroup((String)paramMessage.obj);
       break;
     case 112:
       joinGroup((String)paramMessage.obj);
       break;
     case 113:
       leaveGroup((String)paramMessage.obj);
       break;
     case 118:
       setPort(((Short)paramMessage.obj).shortValue());
       break;
     case 130:
       sendPing(((JioTransferObject)paramMessage.obj).toJsonString());
       break;
     case 131:
       // The list is checked for null only in the log line; announceFiles passes it to the module
       // as it is.
       ArrayList<String> files= (ArrayList<String>) paramMessage.obj;
       log.info("BusHandler", "ANNOUNCE files");
       log.info("BusHandler", "there are " + (files == null ? "-" : Integer.valueOf(files.size())) + " files being announced");
       announceFiles(files);
       break;
     case 132:
       ArrayList<String> UNannounceFiles= (ArrayList<String>) paramMessage.obj;
       log.info("BusHandler", "there are " + (UNannounceFiles== null ? "-" : Integer.valueOf(UNannounceFiles.size())) + " files being UN-announced");
      unannounceFiles(UNannounceFiles);
       break;
     case 133:
       cancelTransfers();
       break;
     case 148:
       sendFileReceived(paramMessage);
       break;
     case 146:
       log.error("BusHandler", "doSendShowScreen");
       sendShowScreen(((Integer)paramMessage.obj).intValue());
       break;
     case 140:
       log.error("BusHandler", "doSendBeginTransfer");
       sendBeginTransfer((String)paramMessage.obj);
       break;
     case 144:
       sendConnectionComplete(paramMessage);
       break;
     case 143:
       sendPictureMatchingSelection(paramMessage);
       break;
     case 141:
       log.error("BusHandler", "sendTransferCancel");
       sendCancelTransfer();
       break;
     case 145:
       sendClassDefinitions(paramMessage);
       break;
     case 142:
       sendEndOfTransfer(paramMessage);
     }
   }

	/**
	 * Builds the PeerGroupManager under the name "com.zenlerio.jio.switch" and registers one local
	 * bus object, a SimpleService at "/SimpleService". This is the same path the send methods use
	 * to reach a peer's copy. If construction fails, groupManager keeps its old value (null on
	 * first use), and the callback is told that the bus is unusable.
	 */
	private void initGroupManager() {
		log.error("BusHandler", "doInit: mActiveGroupName=" + this.activeGroupName);
		log.error("BusHandler", "doInit: mGroupManager=" + this.groupManager);

		PeerEventListener listener = new PeerEventListener(
				BusHandler.this);

		log.debug("BusHandler", "PGM " + this
				+ " create new PeerGroupManager for com.zenlerio.jio.switch");
		PeerGroupSettings peerGroupSettings = new PeerGroupSettings();
		ArrayList<BusObjectData> objInterfaces = new ArrayList<BusObjectData>();
		// The path must match the "/SimpleService" string passed to getRemoteObjectInterface in
		// every send, or peers could not find this object.
		objInterfaces.add(new BusObjectData(new SimpleService(this), "/" + "SimpleService"));

		try {
			this.groupManager = new PeerGroupManager(
					"com.zenlerio.jio.switch", listener,
					peerGroupSettings, peerGroupSettings.getMechanisms(),
					peerGroupSettings.getKeyStoreFileName(), objInterfaces);
			// Signal handlers are registered on this BusHandler after the manager exists and
			// before the two calls that follow.
			this.groupManager.registerSignalHandlers(BusHandler.this);
			this.groupManager.h();
			this.groupManager.a(true);
			log.debug("BusHandler", "PGM new PeerGroupManager " + groupManager
					+ " for com.zenlerio.jio.switch created");
		} catch (Exception e) {
			log.error("BusHandler",
					"PGM Cannot instantiate PeerGroupManager for com.zenlerio.jio.switch: " + e.toString());
			e.printStackTrace();
			// The failure is reported to the callback only when one is set; the exception itself
			// is not thrown again.
			if (peerGroupCallback != null) {
				peerGroupCallback.reportBusError("Unable to connect to other device");
			}
			log.info("BusHandler", ">>> USE DISCOVERY SERVICE <<<");
		}
	}
   /**
    * Rebuilds the FileTransferModule on the bus attachment of the group manager for the current
    * session. The old module's announcements and transfers are cleared, and the module is
    * destroyed before the new one is created. If creation throws, the method returns with
    * fileTransferModule still null, and later announce and unannounce calls set transferStatus to
    * 4.
    */
   private void createFileTransferModule()
   {
     log.info("BusHandler", "doCreateFTM() currentFTM: " + this.fileTransferModule);
     if (this.groupManager == null) {
       log.error("BusHandler", "doCreateFTM() NO PeerGroupManager");
     }else {
       // A new module starts with transferStatus 0, so a later disconnect will clean the cache and
       // transfer directory unless a cancel or announce failure has changed it.
       transferStatus = 0;
       // Can be -1 when no joined or hosted group has a session. The link timeout and the new
       // module then get -1 as their session id.
       int j = getCurrentSessionId();
       BusAttachment localBusAttachment = this.groupManager.getBusAttachment();
       // Mutable.IntegerValue lets the bus write back the timeout it actually granted; that value
       // is not read here.
       localBusAttachment.setLinkTimeout(j,new Mutable.IntegerValue(25));
       log.info("BusHandler", "doCreateFTM() sessionId=" + j);
       // The old module is cleared through clearFileTransferModule before destroy, so its
       // announced and receiving files are cancelled first.
       if (this.fileTransferModule != null)
       {
         log.info("BusHandler", "doCreateFTM() clean old FTM - seems like on restart old announcements still remain");

         clearFileTransferModule();
         log.info("BusHandler", "doCreateFTM() destroy old FTM");
         this.fileTransferModule.destroy();
         this.fileTransferModule = null;
       }
       try
       {
         this.fileTransferModule = new FileTransferModule(localBusAttachment, j);
       } catch (Exception localException) {
         log.error("BusHandler", "doCreateFTM() problem creating FTM " + localException.toString());
         localException.printStackTrace();
         return;
       }
       log.info("BusHandler", "doCreateFTM() FTM=" + this.fileTransferModule);

       // The chunk size, shared path display, cache file and default save directory are set on the
       // new module before its listeners are added.
       this.fileTransferModule.setChunkSize(131072);
       this.fileTransferModule.setShowSharedPath(true);

       File localFile1 = new File(cacheDirectory, "ftm");
       this.fileTransferModule.setCacheFile(localFile1);

       // A result of 0 is logged as success; any other value is only logged, and the module is
       // kept.
       int k = this.fileTransferModule.setDefaultSaveDirectory(transferDirectory.getAbsolutePath());
       log.info("BusHandler", "doCreateFTM()  instantiated mFileTransferComponent=" + this.fileTransferModule + 
         ", chunk size=" + this.fileTransferModule.getChunkSize() + 
         ", our default save directory set? " + (k == 0 ? "YES" : "NO"));

       // Every listener gets this handler, so transfer events call back into the methods below,
       // such as requestFilesFromPeer, waitForFile and the signalSender methods.
       this.fileTransferModule.setFileAnnouncementReceivedListener(new AnnouncementListener(this));
       this.fileTransferModule.setFileAnnouncementSentListener(new AnnouncementSentListener(this));

       this.fileTransferModule.setFileCompletedListener(new FileCompletedListener(this));
       this.fileTransferModule.setRequestDataReceivedListener(new FileRequestListener(this));

       this.fileTransferModule.setOfferReceivedListener(new OfferedFileListener(this));
       this.fileTransferModule.setUnannouncedFileRequestListener(new UnannouncedRequestListener(this));
     }
   }

   /**
    * Runs a FileTransferClearer for this handler through ThreadManager.executeBlocking under the
    * label "CLEAR FTM". createFileTransferModule and cancelTransfers both use it.
    */
   private void clearFileTransferModule()
   {
     log.info("BusHandler", "clearFTM");
     FileTransferClearer localFileTransferClearer = new FileTransferClearer(this);
     ThreadManager.getInstance().executeBlocking(localFileTransferClearer, "CLEAR FTM");
   }

   /**
    * For each file the module announces, it cancels sending, and it then stops announcing only the
    * files whose cancel returned 0. Each path is rebuilt as sharedPath + "/" + filename. Example:
    * two announced files, where the cancels return 0 and 1, lead to one path being passed to
    * stopAnnounce. Any exception is logged and swallowed.
    */
   final void stopAnnouncingFiles()
   {
     try {
       // A null module gives a null list, which makes the whole method a no-op.
       ArrayList<FileDescriptor> localArrayList1 = this.fileTransferModule == null ? null : this.fileTransferModule.getAnnouncedLocalFiles();
       log.debug("BusHandler", "stopAnnouncingFiles: announcedList=" + localArrayList1);
       if (localArrayList1 != null) {
         ArrayList<String> localArrayList2 = new ArrayList<String>(localArrayList1.size());
         for (FileDescriptor localc : localArrayList1) {
           int m = this.fileTransferModule.cancelSendingFile(localc.fileID);
           if (m == 0) {
             localArrayList2.add(localc.sharedPath + "/" + localc.filename);
           }
           log.debug("BusHandler", "stopAnnouncingFiles: cancelSending(" + localc.fileID + ") " + localc.sharedPath + "/" + localc.filename + " ok? " + m);
         }

         // stopAnnounce is skipped when no cancel succeeded, so an empty list is never sent.
         if (!localArrayList2.isEmpty()) {
           log.info("BusHandler", "stopAnnouncingFiles: stop announcing: " + localArrayList2);
           this.fileTransferModule.stopAnnounce(localArrayList2);
         }
       }
     } catch (Exception localException) {
       log.error("BusHandler", "stopAnnouncingFiles: problem " + localException.toString());
     }
   }

   /**
    * Cancels every file on the module's receive progress list. Nonzero results are only logged,
    * and any exception is logged and swallowed.
    */
   final void stopReceivingFiles() {
     try {
       ArrayList<ProgressDescriptor> localArrayList = this.fileTransferModule == null ? null : this.fileTransferModule.getReceiveProgressList();
       log.debug("BusHandler", "stopReceivingFiles: receiveList: " + localArrayList);
       if (localArrayList != null)
       {
         for (ProgressDescriptor locale: localArrayList)
         {
           int j = this.fileTransferModule.cancelReceivingFile(locale.fileID);
           log.debug("BusHandler", "stopReceivingFiles: cancelReceiving(" + locale.fileID + ") ok? " + j);
         }
       }
     } catch (Exception localException) {
       log.error("BusHandler", "stopReceivingFiles: problem " + localException.toString());
     }
   }

   /**
    * Finds the first session id that is not -1, trying joined groups before hosted groups, and
    * returns -1 if the manager is missing or no group has a session. Example: joined ["a"] with id
    * -1 and hosted ["b"] with id 7 gives 7, while the same joined group with id 3 gives 3 without
    * looking at hosted groups.
    */
   private int getCurrentSessionId()
   {
     int sessionId = -1;

     if (this.groupManager == null) {
       log.error("BusHandler", "getCurrentSessionId() NO PeerGroupManager!");
       return sessionId;
     }
     ArrayList<String> localArrayList1 = this.groupManager.listJoinedGroups();
     log.info("BusHandler", "getCurrentSessionId() joinedGroups: " + localArrayList1);

     // A joined group whose id is -1 is skipped, and the loop goes on to the next name.
     for (String str1 : localArrayList1) {
       int j = this.groupManager.getSessionId(str1);
       sessionId = j;
       log.info("BusHandler", "getCurrentSessionId() joined: " + str1 + ", sessionId: " + j);

       if (j != -1) {
         return sessionId;
       }
     }
     ArrayList<String> localArrayList2 = this.groupManager.listHostedGroups();

     log.info("BusHandler", "getCurrentSessionId() hostedGroups: " + localArrayList2);
     for (String str2 : localArrayList2) {
       int k = this.groupManager.getSessionId(str2);
       sessionId = k;
       log.info("BusHandler", "getCurrentSessionId() host: " + str2 + ", sessionId: " + k);

       if (k != -1) {
         return sessionId;
       }
     }
     sessionId = -1;

     return sessionId;
   }

   /**
    * Starts at most one file request thread. When a thread from an earlier call is still alive,
    * this call is only logged and its descriptors are dropped. The thread is named "REQUEST n
    * FILES" after the array length.
    */
   void requestFilesFromPeer(FileDescriptor[] paramArrayOfc) {
     log.debug("BusHandler", "requestFilesFromPeer: announced=" + paramArrayOfc.length + ", " + this.requestThread + " is alive? " + (this.requestThread == null ? "-" : Boolean.valueOf(this.requestThread.isAlive())));
     log.debug("BusHandler", "requestFilesFromPeer: " + (this.receivedFiles == null ? "-" : Integer.valueOf(this.receivedFiles.size())) + " files received so far");
     // A finished thread counts as not running, so a new request may start after the old one ends.
     if ((this.requestThread == null) || (!this.requestThread.isAlive()))
     {
       String str = "REQUEST " + paramArrayOfc.length + " FILES";
       FileRequestTask requestTask = new FileRequestTask(this, paramArrayOfc);
       this.requestThread = new Thread(requestTask);
       this.requestThread.setName(str);
       this.requestThread.start();
       return;	}
     	log.info("BusHandler", "requestFilesFromPeer: " + this.requestThread.getName() + " is already running");
   }

   /**
    * Returns a local file only when it exists, can be read and has exactly paramInt bytes;
    * otherwise it returns null. The receivedFiles map is checked first by name. Only when that has
    * no entry is the name resolved inside transferDirectory.
    */
   File getFileIfReceivedAlready(String paramString, int paramInt)
   {
     File localFile = this.receivedFiles.get(paramString);
     if (localFile == null) {
       localFile = new File(transferDirectory, paramString);
       // Only the fallback path built from the name is tested for containment; a File taken from
       // receivedFiles is used as stored.
       if (!isWithinDirectory(transferDirectory, localFile)) {
         log.error("BusHandler", "getFileIfReceivedAlready: " + paramString + " is outside " + transferDirectory.getAbsolutePath());
         return null;
       }
     }
     // Because the size must match exactly, a partly written file of the same name is not treated
     // as received. Example: 1000 bytes on disk against an expected 2048 gives null.
     if (localFile.exists() && localFile.canRead() && localFile.length() == paramInt) {
       log.debug("BusHandler", "getFileIfReceivedAlready: FILE " + paramString + " EXISTS ALREADY AT " + localFile.getAbsolutePath());
       return localFile;
     }

     return null;
   }

   /**
    * Compares canonical paths, so ".." parts and symbolic links are resolved before the prefix
    * test. Any IOException counts as outside.
    */
   private static boolean isWithinDirectory(File baseDir, File file)
   {
     try {
       String basePath = baseDir.getCanonicalPath();
       String filePath = file.getCanonicalPath();
       // The separator is appended so that a sibling whose name starts the same way does not
       // match. Example: base ".../transfer" and file ".../transferX/a" are tested against
       // ".../transfer/", and the result is false. Note that the base directory itself also fails
       // the test.
       return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
     } catch (IOException localIOException) {
       return false;
     }
   }

   /**
    * Maps a transfer result code to a label for logging. Codes 1 and 13 both give "BAD_FILE_ID", 7
    * gives "BAD_FILE_PATH", and any other value, 0 included, gives "UNKNOWN".
    */
   String describeError(int paramInt)
   {
     String str = "UNKNOWN";
     switch (paramInt) {
     case 1:
       str = "BAD_FILE_ID";
       break;
     case 13:
       str = "BAD_FILE_ID";
       break;
     case 7:
       str = "BAD_FILE_PATH";
     }

     return str;
   }

   /**
    * Blocks the caller until the receive monitor for this file ends. If a monitor is already set,
    * the call returns at once without waiting, so only one file is watched at a time.
    */
   void waitForFile(String paramString, FileDescriptor paramc)
   {
     log.debug("BusHandler", "waitForFile: " + paramString + " mMonitorReceivingThread=" + this.receiveMonitorThread);
     if (this.receiveMonitorThread == null) {
       this.receiveMonitorThread = monitorReceiveProgress(paramString, paramc.fileID, paramc.size);
       if (this.receiveMonitorThread != null) {
         try {
           log.debug("BusHandler", "waitForFile: " + paramString + " join mMonitorReceivingThread");
           // join returns when the monitor finishes or when the waiting thread is interrupted.
           // stopMonitoringFileTransfer interrupts the monitor thread, not this one.
           this.receiveMonitorThread.join();
         } catch (InterruptedException localInterruptedException) {
           log.info("BusHandler", "waitForFile: " + paramString + " mMonitorReceivingThread INTERRUPTED");
         }

         // The field is cleared after the wait in both cases, so the next waitForFile can start a
         // new monitor.
         this.receiveMonitorThread = null;
       }
       log.info("BusHandler", "waitForFile: " + paramString + " DONE");
     }
   }

   /**
    * Starts a ReceiveProgressMonitor thread for one file id and its expected size, and returns the
    * running thread so that waitForFile can join it.
    */
   private Thread monitorReceiveProgress(String paramString, byte[] paramArrayOfByte, long paramLong)
   {
     log.info("BusHandler", "monitorReceiveProgress() monitor file " + paramString + "," + paramLong + "," + paramArrayOfByte);
     Runnable r = new ReceiveProgressMonitor(this, paramString, paramArrayOfByte, paramLong);
     Thread localObject = new Thread(r);
     localObject.setName("FILE RECEIVE PROGRESS");
     localObject.start();
     return localObject;
   }

   /**
    * Can be called from any thread. It only posts what code 148, so the remote FileReceived call
    * runs later on the looper in sendFileReceived, using the bundle keys set here.
    */
   void signalSenderFileReceived(String sender,String paramString, long paramLong)
   {
     log.debug("BusHandler", "signalSenderFileReceived(" + paramString + "," + paramLong + ")");
     Message localMessage = obtainMessage(148);
     Bundle localBundle = localMessage.getData();
     localBundle.putString("file.sender", sender);
     localBundle.putString("file.path", paramString);
     localBundle.putLong("file.size", paramLong);
     localMessage.setData(localBundle);
     sendMessage(localMessage);
   }

   /**
    * Posts what code 142, so sendEndOfTransfer runs on the looper. SimpleService.EndTransfer
    * removes 142 messages still waiting in the queue.
    */
   void signalSenderAllFilesProcessed(String senderID)
   {
     log.error("BusHandler", "signalSenderAllFilesProcessed(" + senderID + ") check if all files have been announced and received");
     Message localMessage = obtainMessage(142);
     Bundle localBundle = localMessage.getData();
     localBundle.putString("file.sender", senderID);
     localMessage.setData(localBundle);
     sendMessage(localMessage);
   }

   /**
    * Each call starts a new SendProgressMonitor thread named after the file and overwrites the
    * field, so only the latest thread can be interrupted by stopMonitoringFileTransfer.
    */
   void monitorSendProgress(String paramString)
   {
     log.info("BusHandler", "monitorSendProgress() monitor file " + paramString);
     this.sendMonitorThread = new Thread(new SendProgressMonitor(this));
     this.sendMonitorThread.setName(paramString);
     this.sendMonitorThread.start();
   }

   /**
    * Tears down in this order: group manager cleanup, dropping the callback, then, if a module
    * exists, optional cache and directory cleanup and destroying the module.
    */
   private void disconnect()
   {
     log.error("BusHandler", "doDisconnect() BUSHANDLER IS BEING DISCONNECTED");

     if (this.groupManager != null) {
       log.error("BusHandler", "doDisconnect() clean up PGM");

       // After cleanup the manager is set to null, so every later action that needs it logs and
       // returns.
       this.groupManager.cleanup();
       this.groupManager = null;
     }

     // With the callback gone, incoming SimpleService calls return -1, and errors from later sends
     // are no longer reported.
     this.peerGroupCallback = null;
     log.error("BusHandler", "doDisconnect() mFileTransferComponent=" + this.fileTransferModule);
     if (this.fileTransferModule != null) {
       log.error("BusHandler", "doDisconnect() clear cache? sTransferStatus=" + transferStatus);

       // The cache file and the transfer directory are removed only while transferStatus is 0.
       // After a cancel (3) or an announce failure (4), the files are left in place.
       if (transferStatus == 0) {
         this.fileTransferModule.cleanCacheFile();
         deleteDirectory(transferDirectory);
       }
       log.error("BusHandler", "doDisconnect() destroy FTM");
       this.fileTransferModule.destroy();
       this.fileTransferModule = null;
     }
   }

   /**
    * The fields are read into locals first, and each monitor thread is locked on itself while it
    * is interrupted. Interrupting ends the join in waitForFile.
    */
   final void stopMonitoringFileTransfer()
   {
     log.info("BusHandler", "stopMonitoringFileTransfer() mMonitorReceivingThread=" + this.receiveMonitorThread + ", mMonitorSendingThread=" + this.sendMonitorThread);
     Thread receiving = this.receiveMonitorThread;
     if (receiving != null)
       synchronized (receiving) {
         log.debug("BusHandler", "stopMonitoringFileTransfer() mMonitorReceivingThread state: " + (this.receiveMonitorThread == null ? "-" : this.receiveMonitorThread.getState()) + ", sTransferStatus=" + transferStatus);
         if (this.receiveMonitorThread != null) this.receiveMonitorThread.interrupt();
         log.debug("BusHandler", "stopMonitoringFileTransfer() mMonitorReceivingThread after notify state: " + (this.receiveMonitorThread == null ? "-" : this.receiveMonitorThread.getState()) + ", sTransferStatus=" + transferStatus);
       }

     Thread sending = this.sendMonitorThread;
     if (sending != null)
       synchronized (sending) {
         log.debug("BusHandler", "stopMonitoringFileTransfer() mMonitorSendingThread state: " + (this.sendMonitorThread == null ? "-" : this.sendMonitorThread.getState()) + ", sTransferStatus=" + transferStatus);
         if (this.sendMonitorThread != null) this.sendMonitorThread.interrupt();

         log.debug("BusHandler", "stopMonitoringFileTransfer() mMonitorSendingThread after notify state: " + (this.sendMonitorThread == null ? "-" : this.sendMonitorThread.getState()) + ", sTransferStatus=" + transferStatus);
       }
   }

   /**
    * Deletes depth first and removes only what is empty. A directory goes when it has no children
    * after its children were processed, and a plain file goes only when its length is 0. Example:
    * a directory holding one empty file and one 10-byte file loses the empty file and keeps itself
    * and the 10-byte file.
    */
   private static void deleteDirectory(File paramFile)
   {
     log.debug("BusHandler", "deleteDirectory: " + paramFile.getAbsolutePath());
     // listFiles is null for a file or an unreadable directory, and both cases take the branch at
     // the end of the method.
     File[] arrayOfFile = paramFile.isDirectory() ? paramFile.listFiles() : null;
     if (arrayOfFile != null) {
       log.debug("BusHandler", "deleteDirectory: there are " + arrayOfFile.length + " nodes");
       if (arrayOfFile.length == 0) {
         boolean bool2 = paramFile.delete();
         log.debug("BusHandler", "deleteDirectory: empty directory " + paramFile.getAbsolutePath() + " deleted? " + bool2);
       } else {
         for (File localFile : arrayOfFile) {
           deleteDirectory(localFile);
         }
         // The directory is listed again after recursing, because children that were kept stop the
         // directory itself from being deleted.
         File[] arrayOfFile2 = paramFile.listFiles();
         if ((arrayOfFile2 != null) && (arrayOfFile2.length == 0)) {
           boolean bool3 = paramFile.delete();
           log.debug("BusHandler", "deleteDirectory: directory " + paramFile.getAbsolutePath() + " deleted? " + bool3);
         } else {
           log.debug("BusHandler", "deleteDirectory: directory " + paramFile.getAbsolutePath() + " was not deleted");
         }
       }
     } else {
       log.info("BusHandler", "deleteDirectory: file " + paramFile.getAbsolutePath() + " remains");
       // Files that have content are left in place, and the recursion ends here for them.
       if ((paramFile.isFile()) && (paramFile.length() == 0L)) {
         boolean bool1 = paramFile.delete();
         log.info("BusHandler", "deleteDirectory: empty file " + paramFile.getAbsolutePath() + " deleted? " + bool1);
       }
     }
   }

   public String getActiveGroupName()
   {
     return this.activeGroupName;
   }

   /**
    * Makes paramString this device's advertised group. If a host id is already known for it, the
    * group is reused and only unlocked. Otherwise the group is created and then unlocked. The ping
    * group list is refreshed at the end in both cases.
    */
   private void createGroup(String paramString)
   {
     log.info("BusHandler", "doCreateGroup(" + paramString + ") DISCOVERY mGroupManager=" + this.groupManager);
     log.info("BusHandler", "doCreateGroup(" + paramString + ") DISCOVERY mActiveGroupName=" + this.activeGroupName);

     if (this.groupManager == null) {
       log.error("BusHandler", "doCreateGroup: DISCOVERY ... NO PeerGroupManager!");
       return;
     }

     String groupHostPeerId = this.groupManager.getGroupHostPeerId(paramString);
     log.info("BusHandler", "doCreateGroup: DISCOVERY groupHostPeerId=" + groupHostPeerId);
     Status status = Status.OK;

     // An existing group becomes the active group before unlocking, whatever the unlock status
     // turns out to be.
     if (groupHostPeerId != null) {
       this.activeGroupName = paramString;
       log.info("BusHandler", "doCreateGroup: DISCOVERY group exists already");


       log.info("BusHandler", "doCreateGroup: DISCOVERY session id " + this.groupManager.getSessionId(paramString));
       log.info("BusHandler", "doCreateGroup: DISCOVERY group participant ids " + getParticipants(paramString));
       log.info("BusHandler", "doCreateGroup: DISCOVERY my peer id " + getPeerId());

       // Both branches unlock the group; the status of that call is the one logged as "advertise
       // group".
       status = this.groupManager.unlockGroup(paramString);
       log.info("BusHandler", "doCreateGroup: DISCOVERY advertise group? " + status);
     }
     else {
       // The status of createGroup is only logged, and unlockGroup runs even if the creation
       // failed.
       status = this.groupManager.createGroup(paramString);
       log.info("BusHandler", "doCreateGroup: DISCOVERY group created? status=" + status + ", id=" + this.groupManager.getSessionId(paramString));


       log.info("BusHandler", "doCreateGroup: DISCOVERY new group participant ids " + getParticipants(paramString));
       log.info("BusHandler", "doCreateGroup: DISCOVERY new my peer id " + getPeerId());

       status = this.groupManager.unlockGroup(paramString);
       log.info("BusHandler", "doCreateGroup: DISCOVERY advertise group? " + status);

       // A new group becomes active only if unlocking returned OK.
       if (status.equals(Status.OK)) {
         this.activeGroupName = paramString;

       }

     }

     log.info("BusHandler", "doCreateGroup: DISCOVERY update the ping group list");

     updatePingGroupList();
   }

   /**
    * Destroys the named group through the manager. activeGroupName is cleared, whichever group was
    * active, and the list is refreshed only when the manager returns OK.
    */
   private void destroyGroup(String paramString)
   {
     log.error("BusHandler", "doDestroyGroup(" + paramString + ")");
     if (this.groupManager == null) {
       log.error("BusHandler", "doDestroyGroup(" + paramString + ") NO PeerGroupManager!");
       return;
     }

     log.info("BusHandler", "doDestroyGroup() About to end group - " + paramString);

     log.info("BusHandler", "doDestroyGroup() group host peer id " + this.groupManager.getGroupHostPeerId(paramString));
     log.info("BusHandler", "doDestroyGroup() my peer id " + this.groupManager.getMyPeerId());
     log.info("BusHandler", "doDestroyGroup() session id " + this.groupManager.getSessionId(paramString));
     log.info("BusHandler", "doDestroyGroup() number of group peers " + this.groupManager.getNumPeers(paramString));

     Status status = this.groupManager.destroyGroup(paramString);
     log.info("BusHandler", "doDestroyGroup() mGroupManager.destroyGroup() " + status);

     if (status.equals(Status.OK)) {
       this.activeGroupName = null;
       updatePingGroupList();

       log.info("BusHandler", "doDestroyGroup() Ended Group: " + paramString);
     }
   }

   /**
    * Joins the named group and handles three outcomes. OK or already joined makes it the active
    * group. Already joined also starts picture matching against the host. Unreachable destroys the
    * group and reports it lost. Every other status is only logged.
    */
   private void joinGroup(String paramString)
   {
     log.info("BusHandler", "doJoinGroup(" + paramString + ")");
     if (this.groupManager == null) {
       log.error("BusHandler", "doJoinGroup: ... NO PeerGroupManager!");
       return;
     }

     Status status = this.groupManager.joinGroup(paramString);
     log.info("BusHandler", "doJoinGroup: status? " + status);
     log.info("BusHandler", "doJoinGroup: sessionId=" + this.groupManager.getSessionId(paramString));

     // ALLJOYN_JOINSESSION_REPLY_ALREADY_JOINED counts as success, so joining the same group twice
     // keeps it active.
     if ((status.equals(Status.OK)) || (status.equals(Status.ALLJOYN_JOINSESSION_REPLY_ALREADY_JOINED)))
     {
       log.info("BusHandler", "doJoinGroup: joined Group: " + paramString);
       this.activeGroupName = paramString;
       updatePingGroupList();

       // Only on an already joined result does this device start picture matching itself, using
       // the host peer id as the other side.
       if (status.equals(Status.ALLJOYN_JOINSESSION_REPLY_ALREADY_JOINED)) {
         String str1 = this.groupManager.getMyPeerId();
         String str2 = this.groupManager.getGroupHostPeerId(paramString);
         log.info("BusHandler", "doJoinGroup: myPeerId=" + str1 + ", peerId=" + str2);

         if (this.peerGroupCallback != null)
           this.peerGroupCallback.startPictureMatchingSelection(paramString, str2);
       }
     }
     else
     {
       if (status.equals(Status.ALLJOYN_JOINSESSION_REPLY_UNREACHABLE))
       {
         log.error("BusHandler", "doJoinGroup: FAILED TO JOIN GROUP - UNREACHABLE - try again after 500mS ?");

         log.debug("BusHandler", "doJoinGroup: active group name=" + this.activeGroupName);
         // destroyGroup runs directly on this thread, so activeGroupName may be cleared before
         // groupLost is reported.
         destroyGroup(paramString);

         if (this.peerGroupCallback != null)
         {
           this.peerGroupCallback.groupLost(paramString);
         }
         return;
       }log.error("BusHandler", "doJoinGroup: Problem joining group " + status);
     }
   }

   /**
    * Leaves the named group, and clears activeGroupName and refreshes the list only on OK; other
    * statuses are ignored silently.
    */
   private void leaveGroup(String paramString)
   {
     if (this.groupManager == null) {
       log.error("BusHandler", "doLeaveGroup(" + paramString + ") NO PeerGroupManager!");
       return;
     }

     Status status = this.groupManager.leaveGroup(paramString);
     if (status.equals(Status.OK))
     {
       this.activeGroupName = null;
       updatePingGroupList();

       log.info("BusHandler", "doLeaveGroup leaving Group: " + paramString);
     }
   }

   /**
    * Sets the session port on the manager and refreshes the group list; with no manager it only
    * logs.
    */
   private void setPort(short paramShort)
   {
     if (this.groupManager == null) {
       log.error("BusHandler", "doSetPort(" + paramShort + ") NO PeerGroupManager!");
       return;
     }
     this.groupManager.setSessionPort(paramShort);
     updatePingGroupList();
   }

   /**
    * Hands the paths to the module's announce. When there is no module, or announceAttempts has
    * reached 3, nothing is announced and transferStatus becomes 4, which stops disconnect from
    * cleaning up.
    */
   void announceFiles(ArrayList<String> files)
   {
	 log.error("BusHandler", "doAnnounce ");
	 if ((this.fileTransferModule != null) && (this.announceAttempts < 3))
     {
       this.announceStartTime = System.currentTimeMillis();

       this.fileTransferModule.announce(files);

       log.error("BusHandler", "doAnnounce done " + (System.currentTimeMillis() - this.announceStartTime) + " mSec");
     } else {
       log.error("BusHandler", "TX FileTransferComponent should not be NULL - there's a connectivity issue!!");
       transferStatus = 4;
     }
   }

   /**
    * The list may be shared with other threads, so its size is read and the list is cleared while
    * locked on the list itself. A null list is not handled.
    */
   private void unannounceFiles(ArrayList<String> UNannounceFiles)
   {
     int i;
     synchronized (UNannounceFiles) {
       i = UNannounceFiles.size();
     }

     log.debug("BusHandler", "doStopAnnounce: unannounce " + i + " files");
     if ((this.fileTransferModule != null) && (i > 0)) {
       ArrayList<String> localArrayList = this.fileTransferModule.stopAnnounce(UNannounceFiles);
       log.debug("BusHandler", "doStopAnnounce: failed to unannounce " + (localArrayList == null ? "-" : Integer.valueOf(localArrayList.size())) + " files out of " + i);

       // The list is cleared after stopAnnounce, so the files are removed whether or not some of
       // them failed to be unannounced; the failures are only counted in the log.
       synchronized (UNannounceFiles) {
    	   UNannounceFiles.clear();
       }
     } else if (i > 0) {
       log.error("BusHandler", "doStopAnnounce: Cannot Stop: FileTransferComponent should not be NULL - there's a connectivity issue!!");

       transferStatus = 4;
     } else {
       log.debug("BusHandler", "doStopAnnounce: there are no files to stop");
     }

     log.error("BusHandler", "there are more stops waiting? " + hasMessages(132));
     // Stop requests still queued are dropped after this one runs, so their lists are not
     // processed by this handler.
     removeMessages(132);
   }

   /**
    * Sets transferStatus to 3 before clearing the module, so a later disconnect keeps the cache
    * and transfer files.
    */
   private void cancelTransfers()
   {
     log.info("BusHandler", "doCancelTransfers");
     transferStatus = 3;

     clearFileTransferModule();
   }

   /**
    * Sends the payload through the cached proxy only; there is no lookup here, so an earlier send
    * must already have set simpleInterface. The result of Ping is ignored, unlike in
    * sendTransferObject.
    */
   public void sendPing(String payload) {
		try {
			log.debug("BusHandler", "doSendPing DISCOVERY  mActiveGroupName="
					+ activeGroupName);

			if (simpleInterface != null) {
				simpleInterface.Ping(payload);
			} else {
				log.error("BusHandler", "doSendPing: mSimpleInterface is NULL!!");
			}
		} catch (UndeclaredThrowableException localException) {
			log.error("BusHandler", "doSendPing() mPeerGroupManagerInterface="
					+ this.peerGroupCallback + ", err:" + (localException == null ? "-" : localException.toString()));

			if ((null != this.peerGroupCallback) && (null != localException)) {
				this.peerGroupCallback.reportBusError(localException.toString());
			}
			return;
		} catch (ErrorReplyBusException localErrorReplyBusException) {
			log.error("BusHandler","doSendPing: ErrorReplyBusException problem with request: "+ (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
			log.error("BusHandler","doSendPing: ErrorReplyBusException problem with request, message: "+ (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

			if ((null != this.peerGroupCallback)
					&& (null != localErrorReplyBusException)) {
				this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());

				log.error("BusHandler","doSendPing: ErrorReplyBusException problem with request, name: "+ localErrorReplyBusException.getErrorName());
				log.error("BusHandler","doSendPing: ErrorReplyBusException problem with request, status: "+ localErrorReplyBusException.getErrorStatus());
			}

			return;
		} catch (BusException localBusException) {
			log.error("BusHandler", "doSendPing: PROBLEM "
					+ (localBusException == null ? "-" : localBusException
							.toString()));
			if ((null != this.peerGroupCallback)
					&& (null != localBusException)) {
				this.peerGroupCallback.reportBusError(localBusException.toString());
			}
		}
	}

   /**
    * Points simpleInterface at the peer named in the bundle inside activeGroupName, and then asks
    * that peer to start picture pairing with the selected picture index. The bundle's group name
    * is sent to the peer, but the lookup uses activeGroupName.
    */
   private void sendPictureMatchingSelection(Message paramMessage)
   {
     if (this.groupManager == null)
     {
       log.error("BusHandler", "doSendPictureMatchingSelection() DISCOVERY NO PeerGroupManager!");
       return;
     }

     log.debug("BusHandler", "doSendPictureMatchingSelection DISCOVERY ");
     try
     {
       // With a null message no lookup happens, and the cached proxy is used; note that the
       // selection is still read from paramMessage afterwards.
       if (paramMessage != null) {
         Bundle localBundle2 = paramMessage.getData();
         String str2 = localBundle2.getString("peer.group.name");
         String targetDeviceId = localBundle2.getString("alljoyn.group.peer.id");

         log.debug("BusHandler", "doSendPictureMatchingSelection DISCOVERY targetDeviceId=" + targetDeviceId + 
           ", myGroupName=" + str2 + ", mActiveGroupName=" + this.activeGroupName);
         this.simpleInterface = this.groupManager.getRemoteObjectInterface(targetDeviceId, this.activeGroupName, "/SimpleService", SimpleInterface.class);
       }

       if (this.simpleInterface != null) {
         Bundle localBundle1 = paramMessage.getData();
         // Bundle.getInt returns 0 when "picture.selected" is missing, so a missing key sends
         // picture 0, not -1. On the receiving side, -1 starts selection and any other value sends
         // a selection.
         int k = localBundle1.getInt("picture.selected");
         String str1 = localBundle1.getString("peer.group.name");
         this.simpleInterface.StartPicturePairing(str1, k);

       }
       else{
         log.error("BusHandler", "doSendPictureMatchingSelection: mSimpleInterface is NULL!! - command will not be executed");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "doSendPictureMatchingSelection() mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));

       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
       return;
     } catch (ErrorReplyBusException localErrorReplyBusException) {
       log.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       log.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
         log.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
         this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
       }
       return;
     } catch (BusException localBusException) {
       // A plain BusException here is only logged; unlike most other sends, it is not passed to
       // the callback.
       log.error("BusHandler", "doSendPictureMatchingSelection: PROBLEM " + (localBusException == null ? "-" : localBusException.toString()));
       return;
     }
   }

   /**
    * Tells a peer that pairing is complete, with the chosen picture index. The index is -1 when no
    * message is given. The proxy is looked up again only when the bundle names a target peer;
    * otherwise the cached one is used.
    */
   private void sendConnectionComplete(Message paramMessage)
   {
     if (this.groupManager == null) {
       log.error("BusHandler", "doSendConnectionComplete: DISCOVERY NO PeerGroupManager!");
       return;
     }

     log.debug("BusHandler", "doSendConnectionComplete:");
     try {
       int index = -1;
       String targetDeviceId = null;
       if (paramMessage != null) {
         Bundle localBundle2 = paramMessage.getData();
         index = localBundle2.getInt("picture.selected");
         targetDeviceId = localBundle2.getString("alljoyn.group.peer.id");
       }

       log.debug("BusHandler", "doSendConnectionComplete: mSimpleInterface is " + (this.simpleInterface == null ? "" : "NOT ") + "NULL");
       // A bundle without "alljoyn.group.peer.id" gives null here, so the cached proxy from an
       // earlier send is kept.
       if (targetDeviceId != null)
       {
         log.debug("BusHandler", "doSendConnectionComplete: targetDeviceId=" + targetDeviceId + ", active group name=" + this.activeGroupName);
         this.simpleInterface = this.groupManager.getRemoteObjectInterface(targetDeviceId, this.activeGroupName, "/SimpleService", SimpleInterface.class);
         log.debug("BusHandler", "doSendConnectionComplete: new mSimpleInterface is " + (this.simpleInterface == null ? "" : "NOT ") + "NULL");
       }

       if (this.simpleInterface != null) {
         this.simpleInterface.CompletePicturePairing(index);

       }
       else{
         log.error("BusHandler", "doSendConnectionComplete: mSimpleInterface is NULL!!");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "doSendConnectionComplete: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));
       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
       return;
     } catch (ErrorReplyBusException localErrorReplyBusException) {
       log.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       log.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
         log.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
         this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
       }
       return;
     } catch (BusException localBusException) {
       log.error("BusHandler", "doSendConnectionComplete: PROBLEM " + (localBusException == null ? "-" : localBusException.toString()));
     }
   }

   /**
    * Swaps class definitions with a peer. The local supported definitions go out as a JSON string,
    * and the peer's SimpleService hands them to its callback and returns its own definitions,
    * which are passed to this device's callback. Without a manager the method does nothing.
    */
   public void sendClassDefinitions(Message paramMessage)
   {
     log.debug("BusHandler", "doSendClassDefinitions: mGroupManager is NULL? " + (this.groupManager == null ? "YES" : "NO"));

     if (this.groupManager != null) {
       // A null JSON object stops the exchange at the check below, and only an error is logged.
       JSONObject localJSONObject2 = JioClassDefinitions.getInstance().supportedLocalDefinitionsToJSONObject();

       log.debug("BusHandler", "doSendClassDefinitions: local definitions " + localJSONObject2);
       try {
         if (paramMessage != null) {
           log.debug("BusHandler", "doSendClassDefinitions: mSimpleInterface is " + (this.simpleInterface == null ? "" : "NOT ") + "NULL");

           Bundle localBundle = paramMessage.getData();
           String peerId = localBundle.getString("alljoyn.group.peer.id");
           log.debug("BusHandler", "doSendClassDefinitions: target device is " + peerId + " in group " + this.activeGroupName);

           // Each call with a message looks up the proxy again for the bundle's peer, replacing
           // the cached one.
           this.simpleInterface = this.groupManager.getRemoteObjectInterface(peerId, this.activeGroupName, "/SimpleService", SimpleInterface.class);
           log.debug("BusHandler", "doSendClassDefinitions: new mSimpleInterface is " + (this.simpleInterface == null ? "" : "NOT ") + "NULL");
         }

         if ((this.simpleInterface != null) && (localJSONObject2 != null)) {
           String str2 = this.simpleInterface.ExchangeClassDefinitions(localJSONObject2.toString());
           log.debug("BusHandler", "doSendClassDefinitions: remote definitions received " + str2);
           // A null reply, which the peer returns when it has no callback, is not passed on.
           if ((this.peerGroupCallback != null) && (str2 != null)) {
             String str1 = this.peerGroupCallback.exchangeClassDefinitions(str2);
             log.debug("BusHandler", "doSendClassDefinitions: DONE? " + (str1 == null ? "NO" : "YES"));
           }
         }
         else{
           log.error("BusHandler", "doSendClassDefinitions: mSimpleInterface " + this.simpleInterface + ", definitions " + localJSONObject2);
         }
       } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
         log.error("BusHandler", "doSendClassDefinitions: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));

         if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
           this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
         }
         return;
       } catch (ErrorReplyBusException localErrorReplyBusException) {
         log.error("BusHandler", "doSendClassDefinitions: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
         log.error("BusHandler", "doSendClassDefinitions: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

         if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
           this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
         }
         log.error("BusHandler", "doSendClassDefinitions: ErrorReplyBusException problem with request, to string: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));

         return;
       } catch (BusException localBusException) {
         log.error("BusHandler", "doSendClassDefinitions: PROBLEM " + (localBusException == null ? "-" : localBusException.toString()));
         return;
       }
     }
   }

   /**
    * Sends a screen id through the cached proxy; the peer passes it to handleTransferState. There
    * is no lookup here, so a null proxy only logs an error.
    */
   private void sendShowScreen(int paramInt)
   {
     log.debug("BusHandler", "doSendShowScreen");
     try {
       log.debug("BusHandler", "doSendShowScreen: mSimpleInterface is " + (this.simpleInterface == null ? "" : "NOT ") + "NULL");
       if (this.simpleInterface != null) {
         this.simpleInterface.ShowScreen(paramInt);

       }
       else{
         log.error("BusHandler", "doSendShowScreen: mSimpleInterface is NULL!!");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "doSendShowScreen: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));
       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
     } catch (ErrorReplyBusException localErrorReplyBusException) {
       log.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       log.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

       if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
         this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
       }
     }
     catch (BusException localBusException)
     {
       log.error("BusHandler", "doSendShowScreen: PROBLEM " + (localBusException == null ? "-" : localBusException.toString()));
       if ((null != this.peerGroupCallback) && (null != localBusException)) {
         this.peerGroupCallback.reportBusError(localBusException.toString());
       }
     }
     log.info("BusHandler", "doSendShowScreen done");
   }

   /**
    * Runs on the looper for messages posted by signalSenderFileReceived. It tells the sender that
    * a file has arrived, with its path and size, and the peer passes these to
    * updateTransferProgress.
    */
   private void sendFileReceived(Message paramMessage)
   {
     log.debug("BusHandler", "doSendFileReceived(" + paramMessage + ") mGroupManager is NULL? " + (this.groupManager == null));

     if (this.groupManager != null) {
       Bundle localBundle = paramMessage.getData();
       String str = localBundle.getString("file.sender");
       String mFilePath = localBundle.getString("file.path");
       long mFilesize = localBundle.getLong("file.size");

       log.debug("BusHandler", "doSendFileReceived() peerId=" + str + " of group " + this.activeGroupName);
       log.debug("BusHandler", "doSendFileReceived() filePath=" + mFilePath + ", fileSize=" + mFilesize);
       try {
         // A lookup happens only when there is no cached proxy, so an existing proxy is used even
         // when "file.sender" names a different peer.
         if (this.simpleInterface == null) {
           this.simpleInterface = this.groupManager.getRemoteObjectInterface(str, this.activeGroupName, "/SimpleService", SimpleInterface.class);
         }

         if (this.simpleInterface != null) {
           this.simpleInterface.FileReceived(mFilePath, mFilesize);

         }
         else{
           log.error("BusHandler", "doSendFileReceived: mSimpleInterface is NULL!!");
         }
       } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
         log.error("BusHandler", "doSendFileReceived: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));
         if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
           this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
         }
         return;
       } catch (ErrorReplyBusException localErrorReplyBusException) {
         log.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
         log.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

         if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
           this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
           log.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
           log.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
         }
       } catch (BusException localBusException) {
         log.error("BusHandler", "doSendFileReceived: PROBLEM [" + mFilePath + "," + mFilesize + "] " + (localBusException == null ? "-" : localBusException.toString()));
         if ((null != this.peerGroupCallback) && (null != localBusException))
           this.peerGroupCallback.reportBusError(localBusException.toString());
       }
     }
   }

   /**
    * Sends the transfer description through the cached proxy, and the peer passes it to
    * prepareToReceive. Errors are reported, and the final log line runs in every case.
    */
   private void sendBeginTransfer(String transferData)
   {
     log.debug("BusHandler", "doSendBeginTransfer");
     try {
       log.debug("BusHandler", "doSendBeginTransfer: mSimpleInterface is " + (this.simpleInterface == null ? "" : "NOT ") + "NULL");
       if (this.simpleInterface != null) {
         this.simpleInterface.BeginTransfer(transferData);

       }
       else{
         log.error("BusHandler", "doSendBeginTransfer: mSimpleInterface is NULL!!");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "doSendBeginTransfer: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));
       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
     } catch (ErrorReplyBusException localErrorReplyBusException) {
       log.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       log.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

       if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
         this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
       }
     } catch (BusException localBusException) {
       log.error("BusHandler", "doSendBeginTransfer: PROBLEM [" + transferData + "] " + (localBusException == null ? "-" : localBusException.toString()));
       if ((null != this.peerGroupCallback) && (null != localBusException))
       {
         this.peerGroupCallback.reportBusError(localBusException.toString()); }
     }
     log.info("BusHandler", "doSendBeginTransfer done");
   }

   /**
    * Marks the local transfer as cancelled (status 3) before anything else, so this happens even
    * when there is no manager and nothing is sent. It then asks the peer to run its
    * onTransferCancel.
    */
   private void sendCancelTransfer()
   {
     log.debug("BusHandler", "doSendCancelTransfer: mSimpleInterface is NULL? " + (this.simpleInterface == null) + ", mGroupManager is NULL? " + (this.groupManager == null));

     transferStatus = 3;
     
     
     if (this.groupManager == null) {
       return;
     }

     try {
       // With no cached proxy, the target is found by getCurrentPeerId, which prefers a
       // participant other than this device and falls back to the group host.
       if (this.simpleInterface == null) {
         String peerId = getCurrentPeerId();
         this.simpleInterface = this.groupManager.getRemoteObjectInterface(peerId, this.activeGroupName, "/SimpleService", SimpleInterface.class);
       }

       if (this.simpleInterface != null) {
         log.info("BusHandler", "doSendCancelTransfer: mSimpleInterface.CancelTransfer");
         this.simpleInterface.CancelTransfer();
       }
       else{
         log.error("BusHandler", "doSendCancelTransfer: mSimpleInterface is NULL!!");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "doSendCancelTransfer: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));

       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
       return;
     } catch (ErrorReplyBusException localErrorReplyBusException) {
       log.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));
       log.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

       // For this send, an error reply is only logged; the callback is not told about it.
       if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
         log.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
       }
     } catch (BusException localBusException) {
       log.error("BusHandler", "doSendCancelTransfer: PROBLEM " + (localBusException == null ? "-" : localBusException.toString()));
       if ((null != this.peerGroupCallback) && (null != localBusException))
         this.peerGroupCallback.reportBusError(localBusException.toString());
     }
   }

   /**
    * Runs on the looper for messages posted by signalSenderAllFilesProcessed, and tells the peer
    * that the transfer has ended so that it calls onTransferComplete.
    */
   private void sendEndOfTransfer(Message paramMessage)
   {
     log.info("BusHandler", "doSendEndOfTransfer(" + paramMessage + ")");
     try
     {
       // A lookup is done only when no proxy is cached and a message exists. The target comes from
       // "file.sender"; currentPeerId is computed only for the log.
       if ((this.simpleInterface == null) && (paramMessage != null)) {
         String currentPeerId = getCurrentPeerId();
         String peerId = getBundleString(paramMessage, "file.sender");

         log.error("BusHandler", "doSendEndOfTransfer peer passed in: " + peerId + ", current peer id: " + currentPeerId);
         if ((peerId != null) && (this.groupManager != null)) {
           this.simpleInterface = this.groupManager.getRemoteObjectInterface(peerId, this.activeGroupName, "/SimpleService", SimpleInterface.class);
         }
         else{
           log.error("BusHandler", "doSendEndOfTransfer: peerId or mGroupManager is NULL");
         }

       }

       if (this.simpleInterface != null) {
         this.simpleInterface.EndTransfer();
         log.error("BusHandler", "doSendEndOfTransfer: sent");
       }
       else{
         log.error("BusHandler", "doSendEndOfTransfer: mSimpleInterface is NULL!!");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "doSendEndOfTransfer mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));

       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
       return;
     } catch (ErrorReplyBusException localErrorReplyBusException) {
       log.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));

       log.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

       if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
         log.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request, name: " + localErrorReplyBusException.getErrorName());
         log.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request, status: " + localErrorReplyBusException.getErrorStatus());
       }
     } catch (BusException localBusException) {
       log.error("BusHandler", "doSendEndOfTransfer: PROBLEM " + (localBusException == null ? "-" : localBusException.toString()));
       if ((null != this.peerGroupCallback) && (null != localBusException))
         this.peerGroupCallback.reportBusError(localBusException.toString());
     }
   }

   /**
    * Sends the object as JSON through Ping, and returns true only when Ping returned a value other
    * than -1. The peer's SimpleService returns 1 when it has a callback and -1 when it has none,
    * so true means the peer handled it. With no proxy, or on any caught exception, i stays -1 and
    * the method returns false.
    */
   public boolean sendTransferObject(JioTransferObject paramTransferObject)
   {
     int i = -1;
     try {
       if (this.simpleInterface != null) {
         String str = paramTransferObject.toJsonString();
         log.debug("BusHandler", "sendTransferObject: size=" + str.length());

         i = this.simpleInterface.Ping(str);

       }
       else{
         log.error("BusHandler", "sendTransferObject: mSimpleInterface is NULL!!");
       }
     } catch (UndeclaredThrowableException localUndeclaredThrowableException) {
       log.error("BusHandler", "sendTransferObject: mPeerGroupManagerInterface=" + this.peerGroupCallback + ", err:" + (localUndeclaredThrowableException == null ? "-" : localUndeclaredThrowableException.toString()));

       if ((null != this.peerGroupCallback) && (null != localUndeclaredThrowableException)) {
         this.peerGroupCallback.reportBusError(localUndeclaredThrowableException.toString());
       }
       // Ping threw before assigning i, so this return is always false.
       return i != -1; } catch (ErrorReplyBusException localErrorReplyBusException) {
         log.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with request: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.toString()));

         log.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with ping, message: " + (localErrorReplyBusException == null ? "-" : localErrorReplyBusException.getErrorMessage()));

         if ((null != this.peerGroupCallback) && (null != localErrorReplyBusException)) {
           this.peerGroupCallback.reportBusError(localErrorReplyBusException.getErrorName());
           log.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with ping, name: " + localErrorReplyBusException.getErrorName());
           log.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with ping, status: " + localErrorReplyBusException.getErrorStatus());
         }
       } catch (BusException localBusException) {
         log.error("BusHandler", "sendTransferObject() PROBLEM with PING (" + paramTransferObject.toJsonString() + "): " + (localBusException == null ? "-" : localBusException.toString()));
         if ((null != this.peerGroupCallback) && (null != localBusException))
           this.peerGroupCallback.reportBusError(localBusException.getMessage()); 
       }
         return i != -1;
   }

   /**
    * Picks the peer to talk to in the active group. Participants other than this device are
    * preferred, and the group host is the fallback. Any exception is logged and the value found so
    * far is returned, which can be null.
    */
   private String getCurrentPeerId()
   {
     String str1 = null;
     log.debug("BusHandler", "getCurrentPeerId() mGroupManager is NULL? " + (this.groupManager == null));

     if (this.groupManager != null) {
       try {
         String peerId = this.groupManager.getGroupHostPeerId(this.activeGroupName);
         String myPeerId = this.groupManager.getMyPeerId();
         List<String> participantPeerIds = this.groupManager.getPeers(this.activeGroupName);

         // the last participant that is not this device wins
         for (String localObject : participantPeerIds) {
           // Example: participants [A, me, B] give A, then keep A for "me", then B, so B is
           // chosen. With only [me], the result stays null and the host id is used.
           if (localObject.equals(myPeerId))
           {
             localObject = str1;
           }
           str1 = localObject;
         }

         if (str1 == null)
           str1 = peerId;
       }
       catch (Exception localException)
       {
         log.error("BusHandler", "getCurrentPeerId: problem " + localException.toString());
       }
     }
     return str1;
   }
   /**
    * Computes the found groups minus the hosted and joined ones and only logs the result. Nothing
    * is stored or sent, and the returned list from listFoundGroups is changed in place.
    */
   private void updatePingGroupList()
   {
     if (this.groupManager == null) {
       log.error("BusHandler", "DISCOVERY updatePingGroupList() NO PeerGroupManager!");
       return;
     }
     List<String> availableGroups =  this.groupManager.listFoundGroups();
     log.debug("BusHandler", "updatePingGroupList: DISCOVERY availableGroups " + availableGroups);

     ArrayList<String> hostedGroups = this.groupManager.listHostedGroups();
     log.debug("BusHandler", "updatePingGroupList: DISCOVERY hostedGroups " + hostedGroups);

     ArrayList<String> joinedGroups = this.groupManager.listJoinedGroups();
     log.debug("BusHandler", "updatePingGroupList: DISCOVERY joinedGroups " + joinedGroups);

     availableGroups.removeAll(hostedGroups);
     availableGroups.removeAll(joinedGroups);
     log.debug("BusHandler", "updatePingGroupList: DISCOVERY availableGroups after cleanup: " + availableGroups);
   }

   /**
    * The four list getters return a new empty list when there is no manager, so callers never get
    * null for that reason.
    */
   public ArrayList<String> listAvailableGroups()
   {
     log.debug("BusHandler", "listAvailableGroups: mGroupManager=" + this.groupManager);
     return this.groupManager == null ? new ArrayList<String>() : this.groupManager.listFoundGroups();
   }

   public ArrayList<String> listHostedGroups()
   {
     log.debug("BusHandler", "listHostedGroups: mGroupManager= " + this.groupManager);
     return this.groupManager == null ? new ArrayList<String>() : this.groupManager.listHostedGroups();
   }

   public ArrayList<String> listJoinedGroups()
   {
     log.debug("BusHandler", "listJoinedGroups: mGroupManager= " + this.groupManager);
     return this.groupManager == null ? new ArrayList<String>() : this.groupManager.listJoinedGroups();
   }

   public ArrayList<String> getParticipants(String groupName)
   {
     log.debug("BusHandler", "getParticipants(" + groupName + ") mGroupManager= " + this.groupManager);
     return this.groupManager == null ? new ArrayList<String>() : this.groupManager.getPeers(groupName);
   }

   /**
    * Unlike the getters around it, this has no null check, so a group manager must exist before it
    * is called.
    */
   public String getPeerId()
   {
     return this.groupManager.getMyPeerId();
   }

   /**
    * Returns the manager's GUID, or "UNKNOWN" before the manager exists or after disconnect.
    */
   public String getLocalPeerName()
   {
     return this.groupManager == null ? "UNKNOWN" : this.groupManager.getGUID();
   }

   /**
    * Returns null when the message, its bundle or the key is missing; a key whose value is not a
    * String also gives null from getString.
    */
   private String getBundleString(Message msg, String name)
   {
     String value = null;
     if (msg != null) {
       Bundle localBundle = msg.getData();
       if ((localBundle != null) && (localBundle.containsKey(name))) {
         value = localBundle.getString(name);
       }
     }
     return value;
   }

   /**
    * Bus object registered at "/SimpleService" in initGroupManager. The bus calls these methods
    * when a peer invokes them; they do not go through handleMessage. Each one forwards to the
    * handler's current callback and returns 1 when it exists and -1 when it does not, so a call
    * made after disconnect returns -1.
    */
   static class SimpleService implements SimpleInterface, BusObject {

   	/**
   	 * Reads the handler's peerGroupCallback and groupManager fields at call time, so it sees
   	 * changes made by disconnect.
   	 */
   	final BusHandler busHandler;

   	public SimpleService(BusHandler busHandler) {
   		this.busHandler = busHandler;
   	}

   	/**
   	 * Counterpart of sendFileReceived: the sender learns that the peer has a file and passes path
   	 * and size to updateTransferProgress.
   	 */
   	@Override
   	@BusMethod
   	public int FileReceived(String filePath, long fileSize) {
   		BusHandler.log.debug(
   				"BusHandler",
   				(new StringBuilder("FileReceived(")).append(filePath).append(
   						",").append(fileSize).append(
   						") mPeerGroupManagerInterface=").append(
   						busHandler.peerGroupCallback).toString());
   		int result = -1;
   		if (busHandler.peerGroupCallback != null) {
   			busHandler.peerGroupCallback.updateTransferProgress(filePath, fileSize);
   			result = 1;
   		}
   		return result;
   	}

   	/**
   	 * Counterpart of sendPing and sendTransferObject. The 1 or -1 returned here becomes the true
   	 * or false result of sendTransferObject on the caller.
   	 */
   	@Override
   	@BusMethod
   	public int Ping(String msgStr) {
   		int result = -1;
   		if (busHandler.peerGroupCallback != null) {
   			busHandler.peerGroupCallback.handlePingMessage(msgStr);
   			result = 1;
   		}
   		return result;
   	}

   	/**
   	 * Counterpart of sendClassDefinitions. The callback consumes the remote definitions and its
   	 * return value goes back to the caller as this device's definitions, or null when there is no
   	 * callback.
   	 */
   	@Override
   	@BusMethod
   	public String ExchangeClassDefinitions(String remoteStr) {
   		String localStr;
   		BusHandler.log
   				.info("BusHandler",
   						(new StringBuilder(
   								"ExchangeClassDefinitions mPeerGroupManagerInterface is null? "))
   								.append(
   										busHandler.peerGroupCallback != null ? "NO"
   												: "YES").toString());
   		localStr = null;
   		if (busHandler.peerGroupCallback != null) {
   			localStr = busHandler.peerGroupCallback.exchangeClassDefinitions(remoteStr);
   			BusHandler.log
   					.info("BusHandler",
   							"ExchangeClassDefinitions got remote, now return local");
   		}
   		return localStr;
   	}

   	/**
   	 * Counterpart of sendShowScreen; the screen id is passed to handleTransferState without any
   	 * check.
   	 */
   	@Override
   	@BusMethod
   	public int ShowScreen(int screenId) {
   		int result = -1;
   		if (busHandler.peerGroupCallback != null) {
   			busHandler.peerGroupCallback.handleTransferState(screenId);
   			result = 1;
   		}

   		return result;
   	}

   	/**
   	 * Counterpart of sendBeginTransfer; the transfer description goes to prepareToReceive.
   	 */
   	@Override
   	@BusMethod
   	public int BeginTransfer(String transferData) {
   		BusHandler.log.error("BusHandler", (new StringBuilder(
   				"BeginTransfer mPeerGroupManagerInterface=")).append(
   				busHandler.peerGroupCallback).toString());
   		int result = -1;
   		if (busHandler.peerGroupCallback != null) {
   			busHandler.peerGroupCallback.prepareToReceive(transferData);
   			result = 1;
   		}
   		return result;
   	}

   	/**
   	 * Counterpart of sendCancelTransfer. Unlike the sending side, this does not change
   	 * transferStatus here.
   	 */
   	@Override
   	@BusMethod
   	public int CancelTransfer() {
   		BusHandler.log.error("BusHandler", (new StringBuilder(
   				"CancelTransfer mPeerGroupManagerInterface=")).append(
   				busHandler.peerGroupCallback).toString());
   		int result = -1;
   		if (busHandler.peerGroupCallback != null) {
   			BusHandler.log.error("BusHandler",
   					"CancelTransfer mPeerGroupManagerInterface.didReceiveTransferCancel");
   			busHandler.peerGroupCallback.onTransferCancel();
   			result = 1;
   		}
   		return result;
   	}

   	/**
   	 * Counterpart of sendEndOfTransfer. After the callback completes the transfer, queued 142
   	 * messages are removed, so this device does not also send EndTransfer for the same transfer.
   	 */
   	@Override
   	@BusMethod
   	public int EndTransfer() {
   		BusHandler.log.error("BusHandler", (new StringBuilder(
   				"EndTransfer() sTransferStatus="))
   				.append(BusHandler.transferStatus).append(
   						", mPeerGroupManagerInterface=").append(
   						busHandler.peerGroupCallback).toString());
   		int result = -1;
   		if (busHandler.peerGroupCallback != null) {
   			busHandler.peerGroupCallback.onTransferComplete();
   			busHandler.removeMessages(142);
   			result = 1;
   		}
   		return result;
   	}

   	/**
   	 * Counterpart of sendPictureMatchingSelection. The caller is found through getSenderPeerId,
   	 * and -1 starts picture selection while any other index forwards the selection. Without a
   	 * manager, or without a callback, it returns -1.
   	 */
   	@Override
   	@BusMethod
   	public int StartPicturePairing(String groupName, int selectedPictureId) {
   		int result = -1;
   		if (busHandler.groupManager == null) {
   			BusHandler.log.error("BusHandler", "StartPicturePairing() NO PeerGroupManager!");
   		} else {
   			String senderPeerId = busHandler.groupManager.getSenderPeerId();
   			BusHandler.log.info("BusHandler", "StartPicturePairing(" + groupName
   					+ ") selectedPictureId=" + selectedPictureId
   					+ ", senderPeerId=" + senderPeerId);

   			if (busHandler.peerGroupCallback != null) {
   				// -1 is the only value that starts selection; a sender that leaves
   				// "picture.selected" out of its bundle sends 0 and so takes the other branch.
   				if (selectedPictureId != -1) {
   					busHandler.peerGroupCallback.sendPictureMatchingSelection(groupName,
   							senderPeerId, selectedPictureId);
   				} else {
   					busHandler.peerGroupCallback.startPictureMatchingSelection(groupName, senderPeerId);
   				}
   				result = 1;
   			}
   		}
   		return result;
   	}

   	/**
   	 * Counterpart of sendConnectionComplete. It logs the manager's group lists, then passes the
   	 * caller's peer id and picture index to onConfirmedConnection. The result is 1 even when that
   	 * call throws, because the exception is caught and printed.
   	 */
   	@Override
   	@BusMethod
   	public int CompletePicturePairing(int selectedPictureId) {
   		BusHandler.log
   				.error("BusHandler", "CompletePicturePairing(" + selectedPictureId
   						+ ") DISCOVERY mPeerGroupManagerInterface="
   						+ busHandler.peerGroupCallback);

   		int result = -1;
   		if (busHandler.peerGroupCallback != null){
   			BusHandler.log.info("BusHandler",
   							"CompletePicturePairing: DISCOVERY mGroupManager="
   									+ busHandler.groupManager);
   			BusHandler.log
   					.info("BusHandler",
   							"CompletePicturePairing: DISCOVERY mGroupManager found groups: "
   									+ busHandler.groupManager.listFoundGroups());
   			BusHandler.log
   					.info("BusHandler",
   							"CompletePicturePairing: DISCOVERY mGroupManager joined groups: "
   									+ busHandler.groupManager.listJoinedGroups());
   			BusHandler.log
   					.info("BusHandler",
   							"CompletePicturePairing: DISCOVERY mGroupManager hosted groups: "
   									+ busHandler.groupManager.listHostedGroups());

   			// getSenderPeerId is read inside the bus method call, so it identifies the peer that
   			// made this call.
   			try {
   				String senderPeerId = busHandler.groupManager
   						.getSenderPeerId();
   				BusHandler.log
   						.info("BusHandler",
   								"CompletePicturePairing: DISCOVERY senderPeerId="
   										+ senderPeerId
   										+ ", selectedPictureId="
   										+ selectedPictureId);
   				busHandler.peerGroupCallback.onConfirmedConnection(senderPeerId,
   						selectedPictureId);
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
   			result = 1;
   		}
   		return result;
   	}

   	/**
   	 * Asks the callback whether the given path and size are ready, and returns false when no
   	 * callback is set.
   	 */
   	@Override
   	@BusMethod
   	public boolean DoesFileExist(String filePath, long fileSize) {
   		return busHandler.peerGroupCallback != null ? busHandler.peerGroupCallback
   				.isTransferReady(filePath, fileSize) : false;
   	}

   	/**
   	 * Returns without doing anything.
   	 */
   	@Override
   	@BusMethod
   	public void WakeUp() {
   	}
   }
}
