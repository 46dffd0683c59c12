/*
 * Handles data type 5 for reminders. When sending, countItems always reports zero items and
 * transferItems sends nothing: it only reports completion with the current transferStatus. When
 * receiving, startTransfer casts each object to JioReminderObject and passes it to storeReminder.
 * It then increments the processed and transferred counters and calls the inherited
 * processReceivedObjects.
 */
package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;
import com.zenlerio.jio.jiocore.objects.JioReminderObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.util.ArrayList;

public class ReminderManager extends DataManager {

	private final static transient Logger log = Logger.getInstance();

	/**
	 * Single-entry chunk index list, kept equal to the value getDataType returns.
	 */
	private static final int[] typeIds = {
		5
	};

	@Override
	public int[] getChunkIndexes() {
		return typeIds;
	}

	@Override
	public int getDataType() {
		return 5;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getName2() {
		return "Reminders";
	}

	@Override
	public String getStatusString() {
		// Two received reminders after countItems give "[Reminders: items processed: 2, items
		// transferred: 2/0]".
		return "[Reminders" +
				": items processed: " + itemsProcessed +
				", items transferred: " + itemsTransferred + "/" + classItemsTotal +
				"]";
	}

	@Override
	public void setAppDescriptions(ArrayList<AppDescription> appDescriptors) {
	}

	@Override
	public ArrayList getAppList() {
		return null;
	}

	@Override
	public boolean isPermissionGranted() {
		return true;
	}


	@Override
	public void countItems(TransferProgressListener trackXferProgObj) {
		try {
			int reminderCount;

			// Fixed at zero, so initItemCount always reports 0 items for type 5.
			reminderCount = 0;

			classItemsTotal = reminderCount;

			trackXferProgObj.initItemCount(5, classItemsTotal, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * No items are read or sent. This only reports completion for type 5, with status 3 if
	 * cancelTransfer2 ran earlier.
	 */
	@Override
	public void transferItems() {

		//send out notification of transfer done
		listener.transferCompleteForDataClass(5, transferStatus);

	}

	@Override
	public void cancelTransfer2() {
		log.info("JioReminderManager", "CANCEL TRANSFER");
		transferStatus = 3;
	}

	@Override
	public void resetTransfer() {
		log.debug("JioReminderManager", "RESET TRANSFER");
		// Only the counters are cleared; transferStatus and classItemsTotal keep their values.
		itemsTransferred = 0;
		itemsProcessed =0;
	}

	/**
	 * Synchronized on this manager, so concurrent receives cannot interleave the counter
	 * increments. The cast throws ClassCastException for any other object type, before any counter
	 * changes.
	 */
	@Override
	public synchronized void startTransfer(JioTransferObject transferObject) {
		if (!isPermissionGranted()) {
			log.warn("JioReminderManager", "Permission is required");
		} else {
			storeReminder((JioReminderObject)transferObject);
			itemsTransferred++;
			itemsProcessed++;
			//number of items to process is set in the count function
			log.debug("JioReminderManager", "handleObjectReceived: mDataManagerInterface="+listener);
			// Runs only after both counters have been incremented for this object.
			processReceivedObjects();
			log.debug("JioReminderManager", "handleObjectReceived: processed "+itemsProcessed +
					", transferred "+itemsTransferred +" of "+classItemsTotal);
		}
	}

	private void storeReminder(JioReminderObject reminderObject) {

	}

}
