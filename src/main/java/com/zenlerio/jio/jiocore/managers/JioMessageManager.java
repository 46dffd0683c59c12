/*
 * Copies SMS rows out of the inbox, sent, draft and outbox content URIs as JSON message objects
 * sent through the replication client, and writes received message objects back into the matching
 * box. On the sending side, countItems sums the rows of the four boxes into classItemsTotal and
 * reports it; transferItems then walks the boxes in that same order, counting successful sends in
 * itemsTransferred and reporting per-row progress and one final status to the listener.
 * cancelTransfer2 sets status 3, which stops the row loops. On the receiving side, startTransfer
 * checks READ_SMS and then either saves each object at once through saveMessage or queues it in
 * receivedObjects when no listener is set yet.
 */
package com.zenlerio.jio.jiocore.managers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioMessageObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class JioMessageManager extends DataManager {
	
	private static final transient Logger logger = Logger.getInstance();
	
	/**
	 * The four boxes that countItems and transferItems visit, always in this order.
	 */
	public static final Uri INBOX_URI=Uri.parse("content://sms/inbox");
	public static final Uri SENT_URI=Uri.parse("content://sms/sent");
	public static final Uri DRAFT_URI=Uri.parse("content://sms/draft");
	public static final Uri OUTBOX_URI=Uri.parse("content://sms/outbox");

	/**
	 * A single chunk index, the same data type 8 that getDataType and the listener calls use.
	 */
	private static final int[] dataTypes = new int[] { 8 };

	@Override
	public int[] getChunkIndexes() {
		return dataTypes;
	}
	@Override
	public int getDataType(){
        return 8;
    }
	
	@Override
	public int getPriority() {
		 return 1;
	}

	@Override
	public boolean isPermissionGranted() {
		// Only READ_SMS is checked, and startTransfer relies on this result before it writes
		// received messages.
		boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, 
				Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
		
		if (!hasPermission) {
			logger.warn("JioMessageManager", "isPermissionGranted: hasPermission to " + Manifest.permission.READ_SMS + " is NOT GRANTED");
		}

		return hasPermission;
	}	
	@Override
	public String getName2(){
		return "Messages";
	}
	@Override
	public void setAppDescriptions(
			ArrayList<JioAppManager.AppDescription> appDescriptions) {

	}
	/**
	 * Messages have no app list; callers get null rather than an empty list.
	 */
	@Override
	public ArrayList getAppList() {
		return null;
	}
	@Override
	public String getStatusString() {
		// Built from the inherited counters, e.g. 20 rows counted and 5 sent gives "items
		// transferred: 5/20".
		return "[Messages: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + classItemsTotal + "]";
	}
	@Override
	public void countItems(TransferProgressListener progressListener){
		try {
			// Reset before summing so that a repeated count does not add onto the last total. If
			// any box throws, counting stops and a count of 0 is reported.
			this.classItemsTotal = 0;
			countMessagesAt(INBOX_URI);
			countMessagesAt(SENT_URI);
			countMessagesAt(DRAFT_URI);
			countMessagesAt(OUTBOX_URI);
			
			progressListener.initItemCount(8, this.classItemsTotal, 0L);
		} catch (final Exception e) {
			logger.warn("JioMessageManager", "problem getting messages count " + e.toString());
			this.classItemsTotal = 0;
			progressListener.initItemCount(8, this.classItemsTotal, 0L);
		}
	}
	/**
	 * Queries every row of one box only to read getCount, and adds the result to classItemsTotal,
	 * so the caller must reset the total first. For example, inbox 120, sent 40, draft 0 and
	 * outbox 0 give a total of 160. A null cursor counts as 0.
	 */
	private void countMessagesAt(Uri uri) {
		final ContentResolver cr = JioSwitchApplication.getAppContext().getContentResolver();
		final Cursor messageCursor = cr.query(uri, null, null, null, "date DESC");
		
		int count = 0;
		if (messageCursor != null) {
			count = messageCursor.getCount();
		}

		this.classItemsTotal += count;

		if (messageCursor != null) {
			messageCursor.close();
		}
	}

	@Override
	public void transferItems() {
		// Reset once for all four boxes, so the progress count keeps rising from one box to the
		// next, and a cancel or failure in one box holds for the boxes after it.
		this.itemsTransferred = 0;
		this.transferStatus = 0;
		this.transferMessages(INBOX_URI);
		this.transferMessages(SENT_URI);
		this.transferMessages(DRAFT_URI);
		this.transferMessages(OUTBOX_URI);
		
		// Reported once after all four boxes.
		listener.transferCompleteForDataClass(8, transferStatus);
	}

	/**
	 * Reads every row of one box, packs its columns into a JSON object and sends it. A failure on
	 * a single row is logged and the row is skipped uncounted. A failure of the query or the loop
	 * sets status 4, and the cursor is closed either way. The counters are not reset here, because
	 * transferItems resets them once for all four boxes.
	 */
	private void transferMessages(Uri uri) {
		logger.warn("JioMessageManager", "start: transfer " + uri);

		long startTime = System.currentTimeMillis();

		final JioReplicationClient replicationClient = JioReplicationClient.getInstance();
		final Context appContext = JioSwitchApplication.getAppContext();

		Cursor messageCursor = null;
		
		try {
			messageCursor = appContext.getContentResolver().query(uri, null, null, null, null);

			// An empty or null cursor skips the loop, so the box adds nothing and the status is
			// left unchanged.
			if (messageCursor != null && messageCursor.getCount() > 0) {
				// status 3 means the transfer was cancelled
				while(messageCursor.moveToNext() && this.transferStatus != 3) {
					// Stays false unless sendObject returns true. Any exception thrown while
					// reading the columns or sending is caught below, so the row is still counted
					// as processed but not as transferred.
					boolean itemTransferred = false;

					try {
						String address = messageCursor.getString(messageCursor.getColumnIndex("address"));
						Long theDate = messageCursor.getLong(messageCursor.getColumnIndex("date"));
						String threadId = messageCursor.getString(messageCursor.getColumnIndex("thread_id"));
						String person =  messageCursor.getString(messageCursor.getColumnIndex("person"));
						String read =  messageCursor.getString(messageCursor.getColumnIndex("read"));
						String status = messageCursor.getString(messageCursor.getColumnIndex("status"));
						String type = messageCursor.getString(messageCursor.getColumnIndex("type"));//1=inbox;2=sent
						String subject = messageCursor.getString(messageCursor.getColumnIndex("subject"));
						String bodyText = messageCursor.getString(messageCursor.getColumnIndex("body"));
						String seen = messageCursor.getString(messageCursor.getColumnIndex("seen"));
						String protocol = messageCursor.getString(messageCursor.getColumnIndex("protocol"));
						
						JSONObject msgJson = new JSONObject();
						msgJson.put("date", theDate);
						msgJson.put("thread_id",threadId);
						msgJson.put("receipient",address);
						msgJson.put("person",person);
						msgJson.put("read",read);
						msgJson.put("status",status);
						msgJson.put("type",type);
						msgJson.put("subject",subject);
						msgJson.put("bodyText",bodyText);
						msgJson.put("seen", seen);
						msgJson.put("protocol",protocol);
						
						JioMessageObject photoObject = new JioMessageObject(msgJson);
						// The send result alone decides whether this row adds to itemsTransferred.
						itemTransferred = replicationClient.sendObject(photoObject);
					} catch (Exception e) {
						logger.warn("JioMessageManager", "transfer: problem transferring message: " + e.toString());
					}

					if (itemTransferred) {
						itemsTransferred++;
					}

					// Progress is reported after every row, failed ones included, and carries the
					// running total across boxes. For example, 30 sent from the inbox followed by
					// 2 from sent reports 32.
					listener.transferClassItemProgress(8, itemsTransferred);
				} // end while
			} // end if
		} catch (Exception e) {
			logger.warn("JioMessageManager", "transfer: problem replicating messages: " + e.toString());
			// Status 4 does not stop the later boxes, since their loops test only for 3. It is
			// kept until transferItems reports it.
			this.transferStatus = 4;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}

		long elapsedTime = System.currentTimeMillis() - startTime;

		// classItemsTotal is the count for all four boxes, not just this one.
		logger.warn("JioMessageManager", "start: DONE mTransferStatus=" + this.transferStatus + " for "
				+ this.classItemsTotal + " items after " + elapsedTime + "mSeconds");
	}
	
	
	@Override
	public void cancelTransfer2() {
		logger.debug("JioMessageManager", "CANCEL TRANSFER");
		// The running loop stops before its next row. The loops of any later boxes end at once,
		// because only transferItems sets the status back to 0.
		this.transferStatus = 3;
	}
	@Override
	public void resetTransfer() {
		logger.debug("JioMessageManager", "RESET TRANSFER");
		// transferStatus and classItemsTotal are left as they are.
		this.itemsTransferred = 0;
		this.itemsProcessed = 0;
	}
	@Override
	public synchronized void startTransfer(
			JioTransferObject transferObject) {
		// Receiving path, synchronized so that the counters and the queue change for one object at
		// a time. Without READ_SMS the object is dropped and no counter moves. The cast assumes a
		// JioMessageObject; any other type throws ClassCastException.
		logger.info("JioMessageManager", "handleObjectReceived(" + transferObject +") transferObject.dataType()="+transferObject.getDataType());
		if( !isPermissionGranted() ) {
			logger.warn("JioMessageManager", "Permission is required");
			return;
		}
		
		if( listener!=null ) {
			
			JioMessageObject msgObj = (JioMessageObject)transferObject;
			logger.debug("JioMessageManager", "handleObjectReceived: "+msgObj.toJsonString());
			boolean saved = saveMessage(msgObj);
			logger.debug("JioMessageManager", "handleObjectReceived: saved? "+msgObj.toJsonString());
			if( saved ) {
				itemsTransferred++;
			}
			// itemsProcessed counts every attempt, and itemsTransferred counts only the saves that
			// succeeded.
			itemsProcessed++;
			logger.debug("JioMessageManager", "handleObjectReceived: processed "+itemsProcessed+
				", transferred "+itemsTransferred+
				" of "+ classItemsTotal+
				" updateUI");
	
			processReceivedObjects();
		} else {
			// The queue is created on first use. Objects queued here are not counted until they
			// are processed.
			if( receivedObjects == null ) {
				receivedObjects = new ArrayList<JioTransferObject>();
			}
			receivedObjects.add(transferObject);

			logger.debug("JioMessageManager", "handleObjectReceived: "+
				"there are now "+receivedObjects.size() + " objects waiting to be processed later");
		}	
		logger.debug("JioMessageManager", "handleObjectReceived: "+
			"processed "+itemsProcessed+
			", transferred "+itemsTransferred+
			" of "+ classItemsTotal+
			", mDataManagerInterface="+listener);
	}
	/**
	 * Stores body, address, date, read, type and seen in the box chosen by the numeric type. If a
	 * row with the same address and date already exists it is updated; otherwise a new row is
	 * inserted. Returns true when the update touches at least one row or the insert yields a
	 * numeric row id. For example, type "2" with no match inserts into the sent box.
	 */
	private boolean saveMessage(JioMessageObject msgObj) {
		boolean saved = false;

		logger.debug("JioMessageManager", "saveMessage: save ..." + msgObj);
		
		ContentResolver cr = null;
		msgObj.getThreadId();
		final String reciepient = msgObj.getRecipient();
		msgObj.getPerson();
		final String read = msgObj.getRead();
		msgObj.getStatus();
		final String sentType = msgObj.getType();
		msgObj.getSubject();
		final String bodyText = msgObj.getBody();
		final String seen = msgObj.getSeen();
		msgObj.getProtocol();
		
		final Long date = msgObj.getDate();
		msgObj.getDateSent();
		ContentValues values = new ContentValues();
		values.put("body", bodyText);
		values.put("address", reciepient);
		values.put("date", date);
		values.put("read", read);
		values.put("type", sentType);
		values.put("seen", seen);

		String addressUriStr = null;
		
		// A null or non-numeric type makes parseInt throw here, outside the try below, so the
		// exception leaves saveMessage and startTransfer.
		switch(Integer.parseInt(sentType)) {
		case 1: //Inbox
			addressUriStr = "content://sms/inbox";
			break;
		case 2: //sent
			addressUriStr = "content://sms/sent";
			break;
		case 3: //Draft
			addressUriStr = "content://sms/draft";
			break;			
		case 4: //Outbox
			addressUriStr = "content://sms/outbox";
			break;
		// With no URI chosen, nothing is queried or written and false is returned.
		default:
			logger.warn("JioMessageManager", "saveMessage: unrecognised sms box type "+sentType);
			break;
		}
		cr = JioSwitchApplication.getAppContext().getContentResolver();
		// look for an existing copy of the message
		if( cr != null && addressUriStr != null) {

			Cursor cursor = null;
			try {
				// A null recipient is matched as "", so such messages only match rows whose stored
				// address equals that argument.
				String addressStr = reciepient != null ? reciepient : "";
				// Address and date together identify a duplicate. Receiving the same message
				// twice, e.g. address "+100" and date 5000, updates the first copy instead of
				// adding a second.
				String whereClause = "address=? AND date=?";
				String[] whereArgs = new String[] { addressStr, String.valueOf(date)};
	
				cursor = cr.query(Uri.parse(addressUriStr),
						new String[]{"address"
						,"date"}, // projection
						whereClause,
						whereArgs,
						null);
				int addessUriResult = -1;

				if (cursor != null &&  cursor.getCount() > 0) {
					// Every matching row is overwritten with all six values.
					addessUriResult = cr.update(Uri.parse(addressUriStr), values, whereClause, whereArgs);
					saved = addessUriResult > 0 ? true : false;
				} else {
					Uri addressUri = cr.insert(Uri.parse(addressUriStr), values);
					// The new row id is the last path segment of the returned URI, e.g.
					// ".../sms/57" gives 57. A non-numeric segment throws, is caught below, and
					// leaves saved false.
					addessUriResult = addressUri == null ? -1 : Integer.parseInt(addressUri.getLastPathSegment());

					saved = addessUriResult != -1 ? true : false;
				}
			} catch( Exception e) {
				// The exception is printed but not rethrown, so the caller sees only the saved
				// flag.
				e.printStackTrace();
			} finally {
				if( cursor != null) {
					cursor.close();
				}
			}
		}
		logger.debug("JioMessageManager", "saveMessage: saved? " + saved);
		return saved;
	}
}
