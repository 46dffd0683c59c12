/*
 * Sends the remaining data classes to a peer device by running a chain of transfer managers on a
 * background HandlerThread. onCreate reads the totals and skip flag, builds the list of
 * unprocessed data classes and adds the transfer fragment once. On its first pass, onResume
 * registers the listeners and starts the thread; on later passes it finishes, shows a break, skips
 * or applies completion. Each start message carries currentDataClassIndex.
 * transferCompleteForDataClass advances that index and then starts the next manager, completes the
 * transfer or stops it, while the per-file callbacks keep the counters and post UI work to
 * mainHandler.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferListener;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.OnButtonPressedListener;

import java.util.ArrayList;

public class SenderTransferHeavyClassesActivity extends BasePeerTransferActivity implements ExitDialogListener, HotspotFailureListener, CancelTransferListener, OnButtonPressedListener
{
    
    static final Logger LOGGER = Logger.getInstance();
	private String peerName;
	private HandlerThread handlerThread;
	/**
	 * Data class whose counts are held in currentDataClassFiles and currentDataClassBytes;
	 * transferCompleteForFile resets both counts whenever a file from a different class arrives.
	 */
	private int currentDataClass;
	private int currentDataClassFiles;
	private long currentDataClassBytes;
	private SenderHeavyHandler sendingHandler;
	/**
	 * Set by updateUiForTransferComplete; once true, onPause stops saving transfer state, onError
	 * stops refreshing the layout and onResume does not apply completion again.
	 */
	private boolean transferComplete;
	/**
	 * Taken from the saved state or the intent extras; when true, onResume finalises the log and
	 * shows the skipped UI instead of sending anything.
	 */
	private boolean skipTransferHeavyClasses;
	/**
	 * Set by stopTransfers and by a stopped data class, so a later onResume does not mistake the
	 * idle thread for a finished transfer.
	 */
	private boolean transferStopped;
	/**
	 * Parcelled into the fragment arguments, so it must be filled before getCurrentFragment runs;
	 * onCreate assigns it first.
	 */
	private ArrayList<DataClassInfo> transferringDataClassArrayList;
	/**
	 * Position in transferManagers of the manager being sent; it goes out as Message.what and is
	 * compared with the list size to detect the last class.
	 */
	private int currentDataClassIndex = 0;
	/**
	 * Running totals over all classes, shown against totalItemsToTransfer and
	 * totalBytesToTransfer; they are not written to the bundle, so a recreated activity starts
	 * again from zero.
	 */
	int totalItemsTransferred = 0;
	long totalBytesTransferred = 0;
	
	public SenderTransferHeavyClassesActivity() {
		super(SenderTransferHeavyClassesActivity.class.getSimpleName());
	}
	
	@Override
	protected Fragment getCurrentFragment()
	{
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "createFragment: transferringDataClassArrayList=" + transferringDataClassArrayList);
		
		// Builds the fragment arguments from this activity's state: the peer label, the data class
		// list, and logging turned on unless peerType is 1.
		Bundle args = new Bundle();
				
		args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
		args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
		args.putString("com.zenlerio.jio.jioswitch.target_group_name", peerName);		
		args.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", peerType != 1);
		args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", transferringDataClassArrayList);
		
		return DataClassTransferFragment.newInstance(args);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate");
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: mRemoteDevice:" + remoteDevice);
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: sDataClasses:" + dataClasses);
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: sTransferManagers:" + transferManagers);
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: sSelectedManagers:" + selectedManagers);
 
    	setContentView(R.layout.activity_fragment);
    	// The Wi-Fi lock is taken only when this device is not the hotspot host, but onDestroy
    	// releases it unconditionally.
    	if(!isHotspotEnabled())
    	{
    	    JioSwitchApplication.acquireWifiLock();
    	}
 
		// The saved state is read before the extras, so when both are present the intent extras
		// overwrite the restored totals and skip flag.
		if (savedInstanceState != null) {
			totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
			totalBytesToTransfer = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
			skipTransferHeavyClasses = savedInstanceState.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: from savedInstanceState mTotalItemsToTransfer=" + totalItemsToTransfer + ", mTotalBytesToTransfer=" + totalBytesToTransfer + ", mSkipTransferHeavyClasses? " + skipTransferHeavyClasses);
		}
		
		Bundle extras = getIntentExtras();
		if(extras != null)
		{
			peerDevice = extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: from extras mAllJoynPeerDevice=" + peerDevice);
			peerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: from extras mPeerName=" + peerName);
			totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
			totalBytesToTransfer = extras.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
			skipTransferHeavyClasses = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onCreate: from extras mTotalItemsToTransfer=" + totalItemsToTransfer + ", mTotalBytesToTransfer=" + totalBytesToTransfer + ", mSkipTransferHeavyClasses? " + skipTransferHeavyClasses);
		}
		
		showTransferNotification(getClass());
		// Must run before getCurrentFragment below, which puts this list into the fragment
		// arguments.
		transferringDataClassArrayList = getDataClassesUnprocessed(true, false);
		// After recreation the fragment manager has already restored the fragment into the
		// container, so adding another one here would stack a duplicate.
		if(getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
		{
			Fragment frag = getCurrentFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, frag).addToBackStack(null).commit();
		}
    }

    @Override
	protected void onResume() {
    	super.onResume();

    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume() transferred so far: " + totalItemsTransferred + "/" + totalItemsToTransfer);
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume() transfer so far " + totalBytesTransferred + "/" + totalBytesToTransfer);
    	// Removes the progress notification that onPause posts while the screen is hidden.
    	cancelTransferNotification();

    	// The checks run in a fixed priority: a cancel finishes the flow, then a transfer break,
    	// then a hotspot loss, then the skip flag, and only then does normal sending start or
    	// complete.
    	if (isTransferCancelled()) {
    		LOGGER.warn(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume: transfer was cancelled");
    		finishTransferFlow();
    	} else if (isTransferInterrupted()) {
    		LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume: transfer was interrupted");
    		// The break dialog will drive the next step, so the transfer is marked as no longer
    		// running.
    		isTransferring = false;
    		updateUiForTransferBreak();
        } else if (isHotspotInterrupted()) {
        	LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume: hotspot was lost");
        	updateUiForHotspotBreak();
    	} else if(skipTransferHeavyClasses) {
    		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume: mSkipTransferHeavyClasses: " + skipTransferHeavyClasses);
    		isTransferring = false;
    		// Skipping still closes the transfer log before the skipped screen is shown.
    		finaliseTransferLog();
    		updateUiForTransferSkipped();
    	} else {
    		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume: transferring? " + isTransferring + ", mHandlerThread: " + handlerThread);
    		// A null handlerThread means this instance has not started sending, so the transfer
    		// begins from the first manager. The thread is not saved in the bundle, so a recreated
    		// activity always lands here. A non-null thread that is no longer transferring means
    		// the last class finished while paused, so completion is applied now unless it was
    		// already applied or the transfer was stopped.
    		if (handlerThread == null) {
    			setupViews();
    			startTransfers();
    		} else {
    			// The last class can finish while the activity is paused. In that case the log is
    			// finalised and the receiver is signalled here rather than in
    			// transferCompleteForDataClass.
    			if(!isTransferring && !transferComplete && !transferStopped) {
    				LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onResume() mTransferComplete");
    				finaliseTransferLog();
    				updateUiForTransferComplete();
    				signalReceiverToComplete();
    			}
    		}
    	}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onPause: isFinishing? " + this.isFinishing() + ", mIsTransferring? " + isTransferring);
    	LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onPause: mTransferComplete? " + transferComplete + ", mSkipTransferHeavyClasses? " + skipTransferHeavyClasses);
    	
    	// State is saved only while there is still something to resume: not after completion and
    	// not when heavy classes are skipped.
    	if(!transferComplete && !skipTransferHeavyClasses)
    	{
    	    saveTransferState();
    	}
    	
    	if(!this.isFinishing())
    	{
        	// Progress is a whole percentage of bytes. For example, 250 of 1000 bytes gives 25. A
        	// zero total leaves it at 0 instead of dividing by zero, and multiplying by 100.0
        	// keeps the product in double.
        	int progress = 0;
        	if(totalBytesToTransfer != 0)
        	    progress = (int) (totalBytesTransferred * 100.0 / totalBytesToTransfer);
        	notificationBuilder.setProgress(100, progress, false);
      	    // Reusing id 3 replaces the earlier progress notification instead of adding a new one.
      	    // It is posted only during a transfer, so a cleared notification does not come back.
      	    if (isTransferring) {
      	        notificationManager.notify(3, notificationBuilder.build());
      	    }
    	}
    	else
    	{
   	        // When finishing, loadData unregisters the replication client and connection listeners
   	        // that setupViews registered.
   	        loadData();
    	}
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onSaveInstanceState: mIsTransferring? " + isTransferring);
    	// Only the totals and the skip flag survive recreation. The index, counters and thread are
    	// rebuilt, so sending restarts from the first manager.
    	outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
    	outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
    	outState.putBoolean("com.zenlerio.jio.jioswitch.transfer_skip", skipTransferHeavyClasses);
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();

    	LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onDestroy: mIsTransferring? " + (isTransferring ? "YES" : "NO"));

    	// Quitting the looper and clearing the handler queue stops any queued start or stop
    	// messages from reaching managers after the activity is gone.
    	if (handlerThread != null) {
    		LOGGER.warn(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onDestroy: interrupt mHandlerThread");
    		handlerThread.quit();
    		handlerThread = null;
    	}
    	if (sendingHandler != null) {
    		LOGGER.warn(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onDestroy: set mSendingHandler to null");
    		sendingHandler.removeCallbacksAndMessages(null);
    		sendingHandler = null;
    	}

    	// The preference and the Wi-Fi lock are cleared on every destroy, whether or not a
    	// transfer ran.
    	JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_sent");
    	JioSwitchApplication.releaseWifiLock();
	}
	
    @Override
    public void transferInfo(int dataClass, String status)
	{
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "transferClassStatus(" + dataClass + "," + status + ")");
    	// The status is handed to mainHandler so the fragment is updated from the main thread.
    	mainHandler.post(new SenderTransferHeavyProgressRunnable(this, dataClass, status));
	}

    /**
     * item progress for a data class
     */
	@Override
	public void transferClassItemProgress(int dataClass, int itemID) {
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "transferClassItemProgress(" + dataClass + "," + itemID + ") mCurrentDataClass=" + currentDataClass);
		// Unlike the other progress callbacks, this one updates counts directly on the calling
		// thread instead of posting to mainHandler.
		updateItemCount(dataClass, itemID);
		addCounts(dataClass, itemID);
	}

    /**
     * number of bytes transferred for a data class
     */
    @Override
    public void transferClassByteProgress(int dataClass, long byteCount)
    {
    	// Only the byte count is forwarded; the data class argument is not used.
    	mainHandler.post(new SenderTransferHeavyByteProgressRunnable(this, byteCount));
    }
    
	/**
	 * Per-class and total counters grow by one file and its size. Example: class 5 sends 100 and
	 * then 200 bytes, giving 2 files and 300 bytes; a 50-byte file of class 6 then resets the
	 * class counts to 1 and 50, while the totals become 3 and 350.
	 */
	@Override
	public void transferCompleteForFile(int dataClass, long fileSize)
	{
	    if(dataClass != currentDataClass)
	    {
	        currentDataClass = dataClass;
	        currentDataClassFiles = 0;
	        currentDataClassBytes = 0;
	    }
	    currentDataClassFiles++;
	    totalItemsTransferred++;
	    currentDataClassBytes += fileSize;
	    totalBytesTransferred += fileSize;
	    // The updated per-class counts are applied before the refresh is posted, so the fragment
	    // redraws with the new numbers.
	    updateDataClass(dataClass, currentDataClassFiles, currentDataClassBytes);
	    LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "transferCompleteForFile(" + dataClass + "," + fileSize + ") mCurrentDataClassFilesSent=" + currentDataClassFiles + ", mTotalItemsTransferred=" + totalItemsTransferred);
	    LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "transferCompleteForFile(" + dataClass + "," + fileSize + ") mCurrentDataClassBytesSent=" + currentDataClassBytes + ", mTotalBytesTransferred=" + totalBytesTransferred);
	    
	    mainHandler.post(new SenderHeavyFragmentRefresh(this));
	}		

	@Override
	public void transferCompleteForDataClass(int dataClass, int transferStatus)
	{
	    LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "SENDING transferCompleteForDataClass(" + dataClass + "," + transferStatus + ")");
	    // The index is advanced before any check. With 3 managers, the first two completions send
	    // start messages for indexes 1 and 2, and the third makes the index equal to the size,
	    // which completes the transfer.
	    currentDataClassIndex++;
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "SENDING transferCompleteForDataClass: mCurrentDataClassIndex is " + currentDataClassIndex + " of " + (transferManagers == null ? "null" : transferManagers.size()) + " transfer managers");
		
		// status 3 means the transfer was stopped
		if(    (transferStatus == 3) 
			|| (transferManagers == null) )
		{
		    // A null manager list is treated like a stop, which also keeps size() below from being
		    // called on null.
		    isTransferring = false;
		    transferStopped = true;
			showExitConfirmDialog();
			// The receiver is told to cancel, which blocks this thread for about one second inside
			// signalReceiverToCancel.
			signalReceiverToCancel();
		}    		
		else
		{
			if(currentDataClassIndex == transferManagers.size())
			{
			    // Completion order: the log is closed and the notification removed, the UI is
			    // marked complete, the receiver is signalled, and only then is replication
			    // stopped.
			    isTransferring = false;
			    finaliseTransferLog();
			    cancelTransferNotification();
			    updateUiForTransferComplete();
    			signalReceiverToComplete();
				LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "transferCompleteForDataClass ... stopReplication .. should wait for confirmation from receiver?");
				stopReplication();
			}
			else
			{
				startNextTransfer();
		      }
		}
	}
	
	@Override
	public void onButtonClicked(Button button)
	{
	    // Buttons are identified by their tag, which holds a string resource id; tags not handled
	    // here fall through to the base class.
	    switch(getButtonTag(button))
		{
		case R.string.button_cancel:
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: button_cancel");
			showTransferCancelDialog();
		    break;
		case R.string.button_continue:
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: button_continue");
		    finishTransferFlow();
		    break;
		case R.string.button_exit:
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed:button_exit");
			showExitConfirmDialog();
		    break;
		case R.string.dialog_broken_transfer_ok_button: 
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: dialog_broken_transfer_ok_button");
			// A successful reconnect leaves the transfer as it is; only a failed one tears the
			// transfer down and goes to the restart screen.
			if(!tryReconnect())
			{
				stopTransfers();
				addComment("Break during media transfer.");
				finaliseTransferLog();
				cancelTransferNotification();
				stopReplication();
				gotoActivityRestart();
			}
			break;
		// Choosing to continue in the cancel dialog, or to stay in the exit dialog, only dismisses
		// the dialog.
		case R.string.dialog_cancel_transfer_continue_button: 
			break;
		// Local sending is stopped before the receiver is told, and replication is stopped last,
		// after the flow is finished.
		case R.string.dialog_cancel_transfer_cancel_button: 
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: dialog_cancel_transfer_cancel_button");
		    addComment("Cancelled during media transfer.");
		    isTransferring = false;
			stopTransfers();
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: transfers stopped");
			signalReceiverToCancel();
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: received signalled");
			finaliseTransferLog();
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: transfer log finalised");
			cancelTransferNotification();
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: transfer notification cancelled");
			finishTransferFlow();
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: dialog_cancel_transfer_cancel_button ... stopReplication .. should wait for confirmation from receiver?");
			stopReplication();
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: dialog_cancel_transfer_cancel_button ... replication stopped");
			break;		
		// A lost connection finalises the log first, then stops sending, signals the receiver and
		// routes to connection control.
		case R.string.dialog_connection_loss_ok_button: 
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: dialog_connection_loss_ok_button");
		    addComment("Connection lost during data transfer.");
			finaliseTransferLog();
			cancelTransferNotification();
		    stopTransfers();
			signalReceiverToCancel();
			stopReplication();
			gotoConnectionControl();
			break;
		case R.string.dialog_hotspot_failure_button: 
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: dialog_hotspot_failure_button");
			stopTransfers();
			addComment("HotSpot failed.");
			finaliseTransferLog();
			cancelTransferNotification();
			stopReplication();
			gotoActivityRestart();
		    break;
		// Exiting stops local sending but, unlike a cancel, sends no cancel message to the
		// receiver.
		case R.string.exit_confirm_yes: 
		    LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "onButtonPressed: exit_confirm_yes");
			addComment("User exit during data transfer");
			finaliseTransferLog();
			cancelTransferNotification();
		    stopTransfers();
			exitApp();
		    break;
		case R.string.exit_confirm_no:
			break;
		default:
		    super.onButtonClicked(button);
		}
	}
	
	/**
	 * Called only from onResume when no thread exists. It creates a fresh looper thread, so the
	 * manager work driven by SenderHeavyHandler runs off the main thread.
	 */
	private void startTransfers()
	{
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "startTransfers() sTransferManagers:" + transferManagers);
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "startTransfers() sSelectedManagers:" + selectedManagers);
		handlerThread = new HandlerThread(SenderTransferHeavyClassesActivity.class.getSimpleName());
		handlerThread.start();
		
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "startTransfers() signal transfer start mSendingHandler=" + sendingHandler);
     	sendingHandler = new SenderHeavyHandler(this, handlerThread.getLooper(), this);  
     	
   	 	// The index is reset and isTransferring is set before the first start message, which
   	 	// carries index 0.
   	 	currentDataClassIndex = 0;
   	 	isTransferring = true;
	    startNextTransfer();
	 }

	@Override
	 protected void stopTransfers() {
	    LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "CANCEL stopTransfers() mHandlerThread: " + handlerThread
				+ " state:" + (handlerThread == null ? "-" : handlerThread.getState().name()) 
				+ ", mSendingHandler: " + sendingHandler);
	    // Set first, so that even with no handler, onResume will not treat the stop as completion.
	    transferStopped = true;
	    // The stop message carries the current index as what, with arg1 3 and arg2 2. It is queued
	    // behind whatever the handler thread is doing, so the active manager is also cancelled
	    // directly.
	    if(sendingHandler != null)
	    {
			// arg1 3 is the stop command
			Message stopMessage = sendingHandler.obtainMessage(currentDataClassIndex, 3, 2);
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "CANCEL stopTransfers() stopMessage=" + stopMessage);
			boolean sent = sendingHandler.sendMessage(stopMessage);
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "CANCEL stopTransfers() stopMessage sent? " + sent);
	    	if(sendingHandler.currentManager != null)
	    	{
	    		sendingHandler.currentManager.cancelTransfer2();
	    	}   
	    	JioSwitchApplication.setAppIdle();
	    }
		if(handlerThread != null)
		{
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "CANCEL stopTransfers() mHandlerThread is alive? " + handlerThread.isAlive());
			// On API 18 and later quitSafely still delivers messages that are already due,
			// including the stop message; plain quit on older versions drops pending messages. The
			// references stay set until onDestroy clears them.
			boolean quit = Build.VERSION.SDK_INT < 18 ? handlerThread.quit() : handlerThread.quitSafely();
			LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "CANCEL stopTransfers() quit mHandlerThread? " + quit);
		}
	 }
		
	@Override
	public void onError(int errCode)
	{
		LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "Transfer Error #" + errCode+ ", mIsTransferring? " + isTransferring + ", mTransferComplete? " + transferComplete);
		// Only positive error codes refresh the layout, and only while the transfer is not yet
		// complete.
		if (errCode > 0)
		{
			if (!transferComplete)
			{
				mainHandler.post(new SenderHeavyLayoutRefresh(this));
			}
		}
	}

	@Override
	public void onTransferCancelled()
	{
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "didReceiveTransferCancel: mIsTransferring=" + isTransferring);
		// The comment is added only while sending is under way, so a cancel that arrives after
		// completion is not logged as a mid-transfer cancel.
		if(isTransferring)
		{
			addComment("Cancelled during media transfer.");
		}
		
		isTransferring = false;
		// Local sending stops before the log is finalised and replication is stopped.
		stopTransfers();
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "didReceiveTransferCancel: transfer status = " + sendingHandler.getTransferStatus());
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "didReceiveTransferCancel: handlerThread state = " + handlerThread.getState());
		finaliseTransferLog();
		cancelTransferNotification();
		stopReplication();
		
		// When the UI cannot be changed now, the cancel is only flagged in cancelPending instead
		// of finishing the activity.
		if(isUiValid())
		{
			finishTransferFlow();
		}
		else
		{
			cancelPending = true;
		}
	}
	
	private void updateUiForTransferSkipped()
	{
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "updateUIForTransferSkipped() skip the heavy classes");
		// The skipped screen is posted to mainHandler rather than applied directly.
		mainHandler.post(new SenderHeavyTransferSkipped(this));
	}
	
	private void updateUiForTransferComplete()
	{
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "updateUIForTransferComplete()");
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "updateUIForTransferComplete: files transferred " + totalItemsTransferred + "/" + totalItemsToTransfer);
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "updateUIForTransferComplete: bytes transferred " + totalBytesTransferred + "/" + totalBytesToTransfer);
		
		// Set before posting so that onPause no longer pauses the transfer and onError no
		// longer refreshes the layout.
		transferComplete = true;
		mainHandler.post(new SenderHeavyTransferComplete(this));
	}
	
	/**
	 * Sends the cancel, then blocks the calling thread for one second so the message can get
	 * through before anything else runs. An interrupt only prints the stack trace, and the app is
	 * marked idle in either case.
	 */
	private void signalReceiverToCancel()
	{
		JioReplicationClient.getInstance().sendTransferCancel();
		try
		{
			LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "signalReceiverToCancel HACK wait 1sec to see that message gets through - would be better to have acknowledgement");
        	Thread.sleep(1000L);
        } catch(InterruptedException e)
        {
        	e.printStackTrace();
        }
		LOGGER.info(SenderTransferHeavyClassesActivity.class.getSimpleName(), "signalReceiverToCancel HACK finished waiting");
		
		JioSwitchApplication.setAppIdle();
	}
	
	/**
	 * Unlike the cancel path, this sends the completion message and marks the app idle without
	 * waiting.
	 */
	private void signalReceiverToComplete()
	{
		LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "signalReceiverToComplete()");
		JioReplicationClient.getInstance().sendTransferComplete();

		JioSwitchApplication.setAppIdle();
	}
	
	private void startNextTransfer()
	{
	    // The start message carries the index as what, with arg1 4 and arg2 1. It needs
	    // sendingHandler, which only startTransfers creates, so this must not run before it.
	    LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "SENDING startNextTransfer: mCurrentDataClassIndex=" + currentDataClassIndex + ", mSendingHandler=" + sendingHandler);
	    // arg1 4 is the start command
	    Message nextItemMessage = sendingHandler.obtainMessage(currentDataClassIndex, 4, 1);
	    boolean sent = sendingHandler.sendMessage(nextItemMessage);
	    LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "SENDING startNextTransfer: message sent? " + sent);
	}
	
	/**
	 * Makes this activity the replication client and discovery listener, then watches the hotspot
	 * when it is supported and the connection otherwise; loadData undoes all of this.
	 */
	@Override
	protected void setupViews()
	{
    	LOGGER.debug(SenderTransferHeavyClassesActivity.class.getSimpleName(), "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
		JioReplicationClient replicationClient = JioReplicationClient.getInstance();
		replicationClient.setClientListener(this);
  	    replicationClient.setDeviceDiscoveryListener(this);
  	    if(hotspotSupported)
      	{
  	    	registerWifiApReceiver();
      	}
      	else
      	{
      		registerConnectionListener(true);
      	}
	}
	
	/**
	 * Unregisters both the connection listener and the Wi-Fi AP receiver, whichever of the two
	 * setupViews registered.
	 */
	@Override
	protected void loadData() {
	    JioReplicationClient replicationClient = JioReplicationClient.getInstance();
	    replicationClient.unsetDeviceDiscoveryListener(this);
  	    replicationClient.unsetClientListener(this);
  	    
  	    unregisterConnectionListener();
  	  unregisterWifiApReceiver();

	}
}
