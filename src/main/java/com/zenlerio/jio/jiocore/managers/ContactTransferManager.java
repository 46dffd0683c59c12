/*
 * Moves contacts and contact groups between devices, in both directions. To send, transferItems
 * sends each group that has members as its own JSON object, then reads every contact with all its
 * data rows and queues packets of up to ten contacts for a worker thread, joining it before
 * reporting completion. To receive, startTransfer writes each contact of a packet to its own file
 * in a fresh folder and appends groups to a JSON file. Later, saveGroup2 records old-to-new group
 * ids and saveContact2 turns contacts into provider operations committed in batches. Groups must
 * be saved first, and setExpectedContactCount must be called before a folder's contacts are saved.
 */
package com.zenlerio.jio.jiocore.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;

import com.zenlerio.jio.jiocore.ContactConstants;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioContactGroupObject;
import com.zenlerio.jio.jiocore.objects.JioContactObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.ContactJsonBuilder;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactTransferManager extends DataManager
{

	static final transient Logger logger4 = Logger.getInstance();
	/**
	 * Chunk indexes returned by getChunkIndexes: 3 is the data type startTransfer handles as
	 * contact packets and 2 the type it handles as contact groups.
	 */
	private final static int[]				supportedDataTypes	= new int[] { 3, 2 };
	/**
	 * Worker created for each transferContacts run by startTransferThread; transferContacts
	 * interrupts it after each queued packet and joins it before reporting the data class
	 * complete.
	 */
	private transient Thread			transferThread;
	/**
	 * Maps a group id from the sending device to the id of the matching or newly inserted group on
	 * this device; filled by saveGroup2 and read by getGroupMembershipValues, so it only holds
	 * groups saved through this manager instance.
	 */
	private HashMap<String, String>		groupIdMap			= new HashMap<String, String>();
	/**
	 * Folder for received contact files; set by createTempFolder and used as the prefix of every
	 * path saveTransferredContactToFile writes.
	 */
	private String						tempFolder			= "";
	/**
	 * Set to true by cancelTransfer2 together with transferStatus; the loops in this class test
	 * transferStatus, not this flag.
	 */
	boolean								cancelRequested		= false;
	/**
	 * Number of contacts whose operations sit in pendingOperations but are not yet committed; 0
	 * tells saveContact2 to start a fresh operation list.
	 */
	private int							pendingContactCount	= 0;
	/**
	 * Contacts passed to saveContact2 since the last setExpectedContactCount call, counted before
	 * their operations are built.
	 */
	private int							savedContactCount	= 0;
	/**
	 * Contact count at which saveContact2 commits whatever is queued, whatever the batch size; the
	 * final partial batch is applied only when the number of saveContact2 calls reaches exactly
	 * this value.
	 */
	private int							expectedContactCount = 0;
	/**
	 * Size of pendingOperations just before the current contact's raw contact operation was added;
	 * it is that operation's index for back-references and also the batch-size test in
	 * saveContact2.
	 */
	private int							batchOperationCount	= 0;
	/**
	 * Operations for the contacts counted in pendingContactCount, applied together in one
	 * applyBatch call.
	 */
	private ArrayList<android.content.ContentProviderOperation> pendingOperations = null;
	/**
	 * Outgoing packets built by transferContacts; package-visible, and each new packet added here
	 * is followed by an interrupt of transferThread.
	 */
	ArrayList<JioTransferObject>		transferQueue		= new ArrayList<JioTransferObject>();


	
	public ContactTransferManager()
	{
		// Reads the default account name and type from preferences, or finds and stores them, when
		// the manager is created; see setDefaultAccount.
		setDefaultAccount();
	}

	@Override
	public void countItems(TransferProgressListener listener)
	{
		String[] projection = new String[]
		{ Contacts._ID };
		logger4.debug("JioContactManager", "initItemCountAsync(" + listener + ")");
		// Counts contacts by passing one query of contact ids to readItems; the five arrays are
		// parallel with one entry per query, and null means no selection, arguments or sort order
		// for that query.
		readItems(3,
				new Uri[]
				{ Contacts.CONTENT_URI }, new String[][]
				{ projection }, new String[]
				{ null }, new String[][]
				{ null }, listener);
	}

	@Override

	public void setAppDescriptions(ArrayList<JioAppManager.AppDescription> appDescriptionList) {
	}

	

	@Override

	public ArrayList getAppList() {
		// Contacts have no app list, so callers receive null.
		return null;
	}

	@Override
	public int[] getChunkIndexes() {
		// Returns the shared static array itself, so a caller that writes into it changes what
		// every later call returns.
		return supportedDataTypes;
	}

	@Override
	public int getDataType()
	{
		// Matches the data type startTransfer accepts for contact packets and the class id
		// transferContacts passes to transferCompleteForDataClass.
		return 3;
	}

	@Override
	public int getPriority()
	{
		return 1;
	}

	@Override
	public String getName2()
	{
		return "Contacts";
	}

	@Override
	public String getStatusString()
	{
		// itemsTransferred counts contacts whose files were written, while itemsProcessed also
		// counts contacts from packets whose write failed.
		return "[Contacts: items processed: " + itemsProcessed + ", items transferred: "
				+ itemsTransferred + "/" + classItemsTotal + "]";
	}

	@Override

	public void transferItems()
	{
		// Groups are sent before contacts; on the saving side getGroupMembershipValues can only
		// map a membership whose group saveGroup2 has already recorded.
		transferContactGroups();
		transferContacts();
	}

	private void transferContactGroups()
	{
		logger4.info("JioContactManager", "startContactGroupsTransfer()");
		// Reads the summary URI because it exposes SUMMARY_COUNT, the number of contacts in each
		// group, which the selection below uses to skip empty groups.
		String[] projection = new String[]
		{ Groups._ID, Groups.TITLE,
				Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
				Groups.SOURCE_ID, Groups.GROUP_VISIBLE,
				Groups.NOTES, Groups.SYSTEM_ID,
				Groups.SUMMARY_COUNT };
		// Reset so a cancel from an earlier run does not stop this one; a cancelTransfer2 call
		// during the loop sets it to 3 and ends the loop before the next group.
		transferStatus = 0;
		Cursor groupCursor = null;
		int countRead = 0;
		int countTransferred = 0;
		try
		{
			groupCursor = context.getContentResolver().query(
					Groups.CONTENT_SUMMARY_URI, projection, Groups.SUMMARY_COUNT + " > 0", null,
					null);
			if (groupCursor != null)
			{
				countRead = groupCursor.getCount();
				if (countRead > 0)
				{
					while (groupCursor.moveToNext() && transferStatus != 3)
					{
						boolean groupTransferred = false;
						try
						{
							String groupId = groupCursor.getString(groupCursor.getColumnIndex(Groups._ID));
							String title = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
							String accountName = groupCursor.getString(groupCursor.getColumnIndex(Groups.ACCOUNT_NAME));
							String accountType = groupCursor.getString(groupCursor.getColumnIndex(Groups.ACCOUNT_TYPE));
							String sourceId = groupCursor.getString(groupCursor.getColumnIndex(Groups.SOURCE_ID));
							String groupVisible = groupCursor.getString(groupCursor.getColumnIndex(Groups.GROUP_VISIBLE));
							String notes = groupCursor.getString(groupCursor.getColumnIndex(Groups.NOTES));
							String systemId = groupCursor.getString(groupCursor.getColumnIndex(Groups.SYSTEM_ID));
							// A null column, such as a group with no notes, leaves its key out,
							// because JSONObject.put with a null value removes the key.
							JSONObject groupObject = new JSONObject();
							groupObject.put("group.id", groupId);
							groupObject.put("group.title", title);
							groupObject.put("group.account.name", accountName);
							groupObject.put("group.account.type", accountType);
							groupObject.put("group.sourceid", sourceId);
							groupObject.put("group.visible", groupVisible);
							groupObject.put("group.notes", notes);
							groupObject.put("group.systemid", systemId);
							JioContactGroupObject grObj = new JioContactGroupObject(groupObject);
							// Sent synchronously, one object per group; a false result or an
							// exception only keeps this group out of countTransferred, and the
							// loop moves on to the next group.
							groupTransferred = JioReplicationClient.getInstance().sendObject(grObj);
							logger4.info("JioContactManager", "startContactGroupsTransfer() done? " + groupTransferred);
						}
						catch (Exception e)
						{
							logger4.error("JioContactManager", "problem transferring contact group: " + e.toString());
						}
						if (groupTransferred)
						{
							countTransferred++;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger4.error("JioContactManager", "problem replicating contact groups: " + e.toString());
			e.printStackTrace();
			// A failed query or cursor error marks the run with status 4, the same error value
			// transferContacts uses; failures of single groups above leave the status unchanged.
			transferStatus = 4;
		}
		finally
		{
			if (groupCursor != null)
			{
				groupCursor.close();
			}
		}
		logger4.info("JioContactManager", "manager: startContactGroupsTransfer() " + countTransferred
				+ " contact groups transferred out of " + countRead + ", transfer status: "
				+ transferStatus);
	}

	@SuppressLint("InlinedApi")
	private void transferContacts()
	{
		logger4.info("JioContactManager", "manager: startContactsTransfer()");
		long startTme = System.currentTimeMillis();
		
		// The projection is built as a list because IS_USER_PROFILE exists only on API 14 and
		// later.
		ArrayList<String> colsList = new ArrayList<String>(15);
		colsList.add(Contacts._ID);
		colsList.add(Contacts.STARRED);
		colsList.add(Contacts.CUSTOM_RINGTONE);
		colsList.add(Contacts.TIMES_CONTACTED);
		colsList.add(Contacts.LAST_TIME_CONTACTED);
		colsList.add(Contacts.SEND_TO_VOICEMAIL);
		colsList.add(Contacts.DISPLAY_NAME);
		if (supportsUserProfile())
		{
			colsList.add(Contacts.IS_USER_PROFILE);
		}
		String[] projection = colsList.toArray(new String[colsList.size()]);
		// Reset at the start of each run; status 3 from cancelTransfer2 during the loop stops it,
		// and 4 marks an error.
		transferStatus = 0;
		Cursor contactCursor = null;
		try
		{
			// Number of contacts in the open packet; 0 means the next contact starts a new
			// dataArray.
			int numberOfContactsInCurrentPacket = 0;
			JSONArray dataArray = null;
			JioContactObject transferObj = null;
			contactCursor = context.getContentResolver().query(
					Contacts.CONTENT_URI, projection, null, null, null);
			if (contactCursor != null)
			{
				// The total drives shouldSendBatch and is handed to the transfer thread when it is
				// created.
				int totalTransferContacts = contactCursor.getCount();
				int numberOfContactsSent = 0;
				if (totalTransferContacts > 0)
				{
					// The worker starts before the first packet exists; with no contacts no thread
					// is created and the join below is never reached.
					startTransferThread(totalTransferContacts);
					String deviceUid = JioSwitchApplication.getDeviceUid();
					itemsTransferred = 0;
					while (contactCursor.moveToNext())
					{
						if (transferStatus == 3)
						{
							logger4.debug("JioContactManager", "CANCELLED");
							break;
						}
						if (numberOfContactsInCurrentPacket == 0) {
							// start new packet
							dataArray = new JSONArray();
						}
						try
						{
							// The contact id is used both in sync3 and to load all of the
							// contact's data rows.
							String id = getStringValue(contactCursor, Contacts._ID);
							String isUserProfile = null;
							if (supportsUserProfile())
							{
								isUserProfile = getStringValue(contactCursor, Contacts.IS_USER_PROFILE);
							}
							// sync3 is a fixed prefix, the device uid and the contact id joined
							// with dots and lowercased with Locale.US, so the key does not change
							// with the device locale; for uid AB12 and id 57 it ends in ab12.57.
							// getRawContactValues stores an object's sync3 in RawContacts.SYNC3
							// and getExistingRawContactId looks it up there, so a saved contact
							// with a known sync3 is updated rather than inserted again.
							String sync3 = "com.yomagic.switchnwalk".concat(".").concat(deviceUid)
									.concat(".").concat(id).toLowerCase(Locale.US);
							String starred = getStringValue(contactCursor, Contacts.STARRED);
							String customRingtone = getStringValue(contactCursor,
									Contacts.CUSTOM_RINGTONE);
							String timesContacted = getStringValue(contactCursor,
									Contacts.TIMES_CONTACTED);
							String lastTimeContacted = getStringValue(contactCursor,
									Contacts.LAST_TIME_CONTACTED);
							String sendToVoiceMail = getStringValue(contactCursor,
									Contacts.SEND_TO_VOICEMAIL);
							// One map from mime type to the data rows of every raw contact under
							// this contact; a mime type the contact lacks gives null to the
							// matching builder call below.
							Map<String, List<ContentValues>> contactDataByMimeType = getContactDataByMimeType(id);
							JSONObject contactObject = new JSONObject();
							// JSONObject.put removes a key whose value is null, so a device below
							// API 14, where isUserProfile stays null, sends no profile key.
							contactObject.put("rawaccount.profile",
									isUserProfile);
							contactObject.put("rawaccount.version", "1");
							contactObject.put("rawaccount.sync3", sync3);
							contactObject.put("favourite", starred);
							contactObject.put("ringtone.uri",
									customRingtone);
							contactObject.put("timescontacted",
									timesContacted);
							contactObject.put("lasttimecontacted",
									lastTimeContacted);
							contactObject.put("sendtovoicemail",
									sendToVoiceMail);
							// contactObject is handed to the builder and then added to dataArray,
							// so whatever the builder adds to it travels in the packet.
							ContactJsonBuilder builder = new ContactJsonBuilder(
									contactObject, context);
							builder.putName(contactDataByMimeType
									.get(StructuredName.CONTENT_ITEM_TYPE))
									.putNicknames(contactDataByMimeType
											.get(Nickname.CONTENT_ITEM_TYPE))
									.putPhones(contactDataByMimeType
											.get(Phone.CONTENT_ITEM_TYPE))
									.putEmails(contactDataByMimeType
											.get(Email.CONTENT_ITEM_TYPE))
									.putAddresses(contactDataByMimeType
											.get(StructuredPostal.CONTENT_ITEM_TYPE))
									.putGroups(contactDataByMimeType
											.get(GroupMembership.CONTENT_ITEM_TYPE))
									.putEvents(contactDataByMimeType
											.get(Event.CONTENT_ITEM_TYPE))
									.putCompany(contactDataByMimeType
											.get(Organization.CONTENT_ITEM_TYPE))
									.putRelations(contactDataByMimeType
											.get(Relation.CONTENT_ITEM_TYPE))
									.putWebsites(contactDataByMimeType
											.get(Website.CONTENT_ITEM_TYPE))
									.putNotes(contactDataByMimeType
											.get(Note.CONTENT_ITEM_TYPE))
									.putIms(contactDataByMimeType
											.get(Im.CONTENT_ITEM_TYPE))
									.putSips(contactDataByMimeType
											.get(SipAddress.CONTENT_ITEM_TYPE))
									.putPhoto(contactDataByMimeType
											.get(Photo.CONTENT_ITEM_TYPE));
							dataArray.put(contactObject);
							
							numberOfContactsInCurrentPacket += 1;
							
							Log.d("JioContactManager", "numberOfContactsInCurrentPacket : " + numberOfContactsInCurrentPacket 
									+ ", numberOfContactsSent so far: " + numberOfContactsSent + ", totalTransferContacts : " + totalTransferContacts);
							// Example with 25 contacts: packets go out after contacts 10 and 20;
							// then 25 - 20 = 5 is under 10, so contacts 21 to 25 each go out in a
							// packet of one. With fewer than 10 contacts in total, every contact
							// is sent alone.
							if (shouldSendBatch(numberOfContactsInCurrentPacket, numberOfContactsSent, totalTransferContacts)) {
								numberOfContactsSent += numberOfContactsInCurrentPacket;
								numberOfContactsInCurrentPacket = 0;

								// Each packet is wrapped under the key data.array, the key
								// countContacts and saveTransferredContactToFile read when the
								// packet is received.
								JSONObject object = new JSONObject();
								object.put("data.array", dataArray);
								transferObj = new JioContactObject(object);

								// hand the packet over to the transfer thread
								transferQueue.add(transferObj);
								// The interrupt is the only signal given to transferThread that
								// transferQueue has grown; this manager does not send packets
								// itself.
								transferThread.interrupt();

							}

						}
						catch (Exception e4)
						{
							// A contact that throws before it is added to dataArray is left out
							// and not counted in numberOfContactsInCurrentPacket, and the loop
							// goes on with the next contact.
							logger4.error("JioContactManager",
									"problem transferring contact : " + e4.toString());
						}

					}
					// hand over a last partial packet that the batch condition did not send
					if (numberOfContactsInCurrentPacket > 0 && transferStatus != 3) {
						JSONObject object = new JSONObject();
						object.put("data.array", dataArray);
						transferObj = new JioContactObject(object);
						transferQueue.add(transferObj);
						transferThread.interrupt();
					}
					// Waits for the worker to end before the finally block reports the data class
					// complete; an exception thrown above skips the join.
					transferThread.join();
					logger4.info("JioContactManager",
							" Total Transfer time= " + (System.currentTimeMillis() - startTme));
				}
			}
		}
		catch (Exception e)
		{
			logger4.error("JioContactManager", "problem replicating contacts: " + e.toString());
			// Any exception outside the per-contact try, including an interrupt while joining,
			// ends the run with status 4.
			transferStatus = 4;
		}
		finally
		{
			logger4.debug("JioContactManager", "signal end of data class - move to next");
			// Reported in finally, so success, cancel (3), error (4) and a run with no contacts
			// all reach the listener with the final status.
			listener.transferCompleteForDataClass(3, transferStatus);
			if (contactCursor != null)
			{
				contactCursor.close();
			}
		}
		logger4
				.info("JioContactManager", "manager: startContactsTransfer() " + itemsTransferred
						+ " contacts transferred out of " + classItemsTotal + " in "
						+ (System.currentTimeMillis() - startTme) + "mS, transfer status: "
						+ transferStatus);
	}

	protected boolean supportsUserProfile()
	{
		// IS_USER_PROFILE was added in API 14, the threshold checked here.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	private boolean shouldSendBatch(int numberOfContactsInCurrentPacket, int numberOfContactsSent, int totalTransferContact) {
		// True once the packet holds 10 contacts, or once fewer than 10 contacts are left unsent,
		// counting those in the open packet.
		return numberOfContactsInCurrentPacket >= 10 || (totalTransferContact - numberOfContactsSent < 10);
	}

	private void startTransferThread(int contactCount)
	{
		// A new thread for each run; the old transferThread reference is replaced, not stopped.
		transferThread = new Thread(new ContactTransferThread(this, contactCount));
		transferThread.start();
	}

	@Override
	public void cancelTransfer2()
	{
		// Only flags the cancel: the loops in transferContactGroups and transferContacts see
		// status 3 at their next check, and packets already queued stay in transferQueue.
		transferStatus = 3;
		logger4.info("JioContactManager", "CANCEL TRANSFER " + transferStatus);
		cancelRequested = true;
	}

	@Override

	public void resetTransfer()
	{
		logger4.info("JioContactManager", "RESET TRANSFER was itemsTransferred="
				+ itemsTransferred + ", bytesTransferred=" + bytesTransferred);
		// Clearing itemsProcessed also makes the next received contact object create a new
		// temp folder.
		itemsTransferred = 0;
		bytesTransferred = 0;
		itemsProcessed = 0;
	}

	@Override

	public void startTransfer(JioTransferObject transferObject)
	{
		logger4.debug("JioContactManager", "handleObjectReceived" + "(" + transferObject
				+ ") transferObject.dataType()=" + transferObject.getDataType());
		// The receiving path also needs READ_CONTACTS; without it the object is dropped after
		// logging and no counter changes.
		if(!isPermissionGranted()){
			logger4.error("JioContactManager", "Permission is required");
		}
		else if (transferObject.getDataType() == 3)
		{
			// itemsProcessed is 0 only for the first object after resetTransfer, so each
			// received data class gets its own folder.
			if(itemsProcessed == 0){
				createTempFolder();
			}
			// The file write and the counter updates run under this manager's monitor, so
			// concurrent calls update itemsTransferred and itemsProcessed one at a time;
			// createTempFolder above runs outside it.
			synchronized(this){
				logger4.info("JioContactManager", "handleObjectReceived");
				boolean success = saveTransferredContactToFile(transferObject.toJsonString());
				// Example: a packet of 10 contacts whose files all write adds 10 to both counters;
				// if any write fails, itemsProcessed still gains 10 but itemsTransferred gains
				// nothing, even if earlier files of the packet were written.
				int countItems = countContacts(transferObject.toJsonString());
				// if contact is successfully saved, then only increment itemsTransferred
				if(success){
					itemsTransferred+=countItems;
				}
				itemsProcessed+=countItems;
			}
			logger4.info("JioContactManager", "handleObjectReceived"+": processed " + itemsProcessed + ", transferred " + itemsTransferred + " of " + classItemsTotal);
			processReceivedObjects();
		}
		else if (transferObject.getDataType() == 2)
		{
			// Groups are not saved to the provider here; each is appended as one JSON line to
			// contact_group.json.
			saveContactGroupToFile(transferObject.toJsonString());
			logger4.debug("JioContactManager", "ContactGroup Transferred " + transferObject.toJsonString());
		}
		else
		{
			logger4.error("JioContactManager", "handleObjectReceived" + "() unsupported transfer object "
					+ transferObject);
		}
	}

	int countContacts(String jsonString) {
		// Returns the number of contacts in a received object: the length of data.array for a
		// packet, 1 for an object without that key, and 0 for an empty string or invalid JSON; a
		// packet with three entries gives 3.
		int count = 0;
		try {
			if(!TextUtils.isEmpty(jsonString)){
				JSONObject obj = new JSONObject(jsonString);
				if(obj.has("data.array")){
					JSONArray array = obj.getJSONArray("data.array");
					count = array.length();
				}else{
					count = 1;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	private void setDefaultAccount()
	{
		logger4.info("JioContactManager", "setDefaultAccount()");
		// Both preferences are only read here; when both are already stored, the contacts provider
		// is not queried.
		String accountName = JioSwitchApplication.getStringPreference(
				"com.yomagic.switchnwalk.default_account_name", null);
		String accountType = JioSwitchApplication.getStringPreference(
				"com.yomagic.switchnwalk.default_account_type", null);
		logger4.info("JioContactManager", "setDefaultAccount() from preferences: mAccountName="
				+ accountName + ", mAccountType=" + accountType);
		// A missing name or type triggers a lookup, and both values then come from the same group
		// row, so the stored pair always belongs to one account.
		if (accountName == null || accountType == null)
		{
			Cursor groupCur = null;
			String[] projection = new String[]
			{ Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
					Groups.SYSTEM_ID };
			try
			{
				groupCur = context.getContentResolver().query(
						Groups.CONTENT_URI,
						projection,
						Groups.ACCOUNT_NAME + " IS NOT NULL AND "
								+ Groups.ACCOUNT_TYPE + " IS NOT NULL", null,
						null);
				if (groupCur != null)
				{
					// Only the first row is used, so provider order decides which account becomes
					// the default; with no such group nothing is stored.
					if (groupCur.moveToNext())
					{
						try
						{
							String systemId = groupCur.getString(groupCur.getColumnIndex(Groups.SYSTEM_ID));
							String defaultAccountName = groupCur.getString(groupCur.getColumnIndex(Groups.ACCOUNT_NAME));
							String defaultAccountType = groupCur.getString(groupCur.getColumnIndex(Groups.ACCOUNT_TYPE));
							logger4.debug("JioContactManager", "setDefaultAccount() systemId: "
									+ systemId + ", accountName: " + defaultAccountName
									+ ", accountType: " + defaultAccountType);
							JioSwitchApplication.setStringPreference(
									"com.yomagic.switchnwalk.default_account_name", defaultAccountName);
							JioSwitchApplication.setStringPreference(
									"com.yomagic.switchnwalk.default_account_type", defaultAccountType);

						}
						catch (Exception e)
						{
							logger4.error("JioContactManager", "setDefaultAccount()"
									+ " problem getting default group name/type: "
									+ e.toString());
						}
					}
				}
			}
			catch (SecurityException f)
			{
				// A missing contacts permission is only logged and leaves the status alone, while
				// any other failure below sets it to 4.
				logger4.error("JioContactManager", "setDefaultAccount()"
						+ " no permission to get default group name/type: " + f.toString());
			}
			catch (Exception e)
			{
				logger4.error("JioContactManager", "setDefaultAccount()"
						+ " problem getting default group name/type: " + e.toString());
				e.printStackTrace();
				transferStatus = 4;
			}
			finally
			{
				if (groupCur != null)
				{
					groupCur.close();
				}
			}
		}
	}
	
	/**
	 * This must be set before saving starts, because saveContact2 commits the final partial batch
	 * only when savedContactCount reaches exactly this value. Each call starts the count again, so
	 * each folder of contacts is committed.
	 */
	public void setExpectedContactCount(int contactCount) {
		expectedContactCount = contactCount;
		savedContactCount = 0;

	}

	public int saveContact2(JioContactObject contactObject) {
		int result = -1;
		
		// Without permission nothing is queued, and the current savedContactCount is returned in
		// place of a status code.
		if(!isPermissionGranted()){
			logger4.error("JioContactManager", "Permission is required");
			return savedContactCount;
		}
		else {
			
		// Counted first, so the equality test below includes this contact; with an expected count
		// of 3, the third call commits.
		savedContactCount++;
		// A non-null id means a raw contact with the same sync3 exists; every add method below
		// then deletes that contact's old rows of its kind before inserting new ones.
		String rawContactId = getExistingRawContactId(contactObject);
		
		logger4.info("JioContactManager", "saveContact(" + contactObject.getDisplayName() + ") existing rawContactId=" + rawContactId);

		if (pendingContactCount == 0) {
			// only need to save this reference at the start
			pendingOperations = new ArrayList<android.content.ContentProviderOperation>();
		}
		
		// Must run before any data operation for this contact: it sets batchOperationCount to the
		// raw contact operation's index, which buildDataInsertOp uses as the back-reference for a
		// new contact.
		pendingOperations = addRawContactOps(pendingOperations, rawContactId, contactObject);


		Uri dataUri = Data.CONTENT_URI;
		logger4.debug("JioContactManager", "saveContact() dataUri="	+ dataUri);
		// Filled in before addNameOps so the name row carries a display name even when the sender
		// supplied none.
		setDisplayName(contactObject);
		logger4.info("JioContactManager", "saveContact() display name="
				+ contactObject.getDisplayName());
		logger4.info("JioContactManager", "saveContact() group memberships="
				+ contactObject.getGroups());
		pendingOperations = addNameOps(pendingOperations, dataUri,
				rawContactId, contactObject);
		pendingOperations = addPostalAddressOps(pendingOperations, dataUri,
				rawContactId, contactObject.getAddresses());
		pendingOperations = addGroupMembershipOps(pendingOperations, dataUri,
				rawContactId, contactObject.getGroups());
		pendingOperations = addOrganizationOps(pendingOperations, dataUri,
				rawContactId, contactObject.getCompanies());
		pendingOperations = addImAddressOps(pendingOperations, dataUri,
				rawContactId, contactObject.getImsAndProfiles());
		pendingOperations = addPhotoOps(pendingOperations, dataUri,
				rawContactId, contactObject.getAvatar());
		logger4.info("JioContactManager", "saveContact() now to try TLVs");
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Nickname.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getNicknames());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Phone.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getPhones());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Email.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getEmails());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Relation.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getRelations());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Website.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getWebs());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				SipAddress.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getSipAddresses());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Note.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getNotes());
		pendingOperations = addTlvOps(pendingOperations, dataUri,
				Event.CONTENT_ITEM_TYPE, rawContactId,
				contactObject.getEvents());
		logger4.info("JioContactManager", "saveContact() TLVs done");
		pendingContactCount++;
		
		// batchOperationCount is the list size before this contact's raw contact operation, so a
		// commit happens once more than 450 operations came before it, or on the expected last
		// contact. Return codes: 2 when applyBatch yields results, 1 while operations stay queued,
		// and -1 when a commit returned no results or threw.
		if (batchOperationCount > 450 || (savedContactCount == expectedContactCount)) {
			try {
				// now commit changes to the database in batches
				ContentProviderResult[] result2 = context
						.getContentResolver().applyBatch(
								ContactsContract.AUTHORITY,
								pendingOperations);
				if(result2 != null && result2.length > 0){
					logger4
							.error("JioContactManager", "Contact added / updated");
					result = 2;
				}else{
					logger4
							.error("JioContactManager", "Contact not added / updated");
				}
				
				// Resetting the count makes the next call start a new list, so committed
				// operations are not applied twice; the same reset after a failure drops that
				// batch's operations.
				pendingContactCount = 0;
			} catch (RemoteException e) {
				logger4.error("JioContactManager",
						"Error (1) adding contact: " + e.toString());
				pendingContactCount = 0;
				
			} catch (OperationApplicationException e) {
				logger4.error("JioContactManager",
						"Error (2) adding contact: " + e.toString());
				e.printStackTrace();
				pendingContactCount = 0;
				
			}
		}
		else {
			// operations stay queued until the batch is committed
			result = 1;
		}
	
		return result;
		}
	}

	private void setDisplayName(JioContactObject contactObject)
	{
		logger4.debug("JioContactManager", "setDisplayName()");
		String displayName = contactObject.getDisplayName();
		logger4.debug("JioContactManager", "setDisplayName()" + " displayName=" + displayName);
		// A null or empty display name is replaced with one built from the names, then the emails,
		// then the phones.
		if (displayName == null || displayName.length() <= 0)
		{
			displayName = buildDisplayName(contactObject.getFirstName(),
					contactObject.getLastName(), contactObject.getEmails(),
					contactObject.getPhones());
			contactObject.setDisplayName(displayName);
		}
	}

	private String buildDisplayName(String firstName2, String lastName2,
			JSONArray emailArray, JSONArray phoneArray)
	{
		// Example: first Ann and last Lee give "Ann Lee"; a null first name with last Lee gives "
		// Lee", trimmed to "Lee"; both null falls through to the emails.
		String result = "";
		result += (firstName2 == null ? "" : firstName2);
		result += (lastName2 == null ? "" : " " + lastName2);
		result = result.trim();
		if (result.length() == 0)
		{
			// build name from emails
			for (int i = 0; emailArray != null && i < emailArray.length(); i++)
			{
				try
				{
					JSONObject emailObject = emailArray.getJSONObject(i);
					// Only an entry with at least two keys is used, and its value string becomes
					// the name; an entry that throws is skipped.
					if (emailObject.length() >= 2)
					{
						result = emailObject.getString("value");
						break;
					}
				}
				catch (JSONException jex)
				{
				}
			}
			if (result.length() == 0)
			{
				// build name from phones
				for (int i = 0; phoneArray != null && i < phoneArray.length(); i++)
				{
					try
					{
						JSONObject phoneObject = phoneArray.getJSONObject(i);
						if (phoneObject.length() >= 2)
						{
							result = phoneObject.getString("value");
							break;
						}
					}
					catch (JSONException jex)
					{
					}
				}
				if (result.length() == 0)
				{
					// final resort - use placeholder
					result = "unknown";
				}
			}
		}
		return result;
	}

	@SuppressLint("InlinedApi")
	private String getExistingRawContactId(JioContactObject contact)
	{
		String[] projection = new String[]
		{ RawContacts._ID, RawContacts.CONTACT_ID };
		// Matches on RawContacts.SYNC3, so a contact saved earlier with the same sync3 value is
		// found and updated.
		String selection = "";
		String[] selectionArgs = new String[]
		{};
		String sync3 = contact.getSync3();
		if (sync3 != null)
		{
			selection = RawContacts.SYNC3;
			selection = selection.concat("=?");
			selectionArgs = new String[]
			{ sync3 };
		}
		logger4.debug("JioContactManager", "getExistingRawContactId: contact name:"
				+ contact.getDisplayName() + ", selection: " + selection + ", selectionArgs="
				+ Arrays.toString(selectionArgs));
		Cursor rawContactCur = null;
		try
		{
			rawContactCur = context.getContentResolver().query(
					RawContacts.CONTENT_URI, projection, selection, selectionArgs,
					null);
		}
		catch (Exception e)
		{
			logger4.error("JioContactManager", "getExistingRawContactId"
					+ ": problem checking for raw contact id: " + e.toString());
		}
		// When several raw contacts share the sync3 value, the first row returned is used; a
		// failed query leaves the cursor null and the contact is treated as new.
		String result = null;
		if (rawContactCur != null)
		{
			int rawContactCount = rawContactCur.getCount();
			logger4.debug("JioContactManager", "getExistingRawContactId"
					+ ": raw contact exists already " + rawContactCount + " times");
			if (rawContactCur.moveToNext())
			{
				result = getStringValue(rawContactCur, RawContacts._ID);
			}
			rawContactCur.close();
		}
		else
		{
			logger4.debug("JioContactManager", "getExistingRawContactId"
					+ ": raw contact does not exist");
		}
		return result;
	}

	private ArrayList<ContentProviderOperation> addRawContactOps(
			ArrayList<ContentProviderOperation> rawContactOps, String rawContactId,
			JioContactObject contactObject)
	{
		Uri rawContactUri = RawContacts.CONTENT_URI;
		ContentValues rawValues = getRawContactValues(contactObject);
		logger4.info("JioContactManager", "addRawContactOps(" + contactObject.getDisplayName() + ")" + " values="
				+ rawValues);
		ContentProviderOperation rawContactOp;
		if (rawContactId != null)
		{
			// raw contact exists already - do an update on it
			rawContactOp = buildUpdateOp(rawContactUri, rawContactId, rawValues);
			logger4.debug("JioContactManager", "addRawContactOps()" + " UPDATING raw contact");
		}
		else
		{
			rawContactOp = buildInsertOp(rawContactUri, rawValues);
			logger4.debug("JioContactManager", "addRawContactOps()" + " INSERTING raw contact" + " op:"
					+ rawContactOp);
		}
		// reference current count of items in the list - this is needed when
		// inserting detail records with a back-reference to the raw contact
		batchOperationCount = rawContactOps.size();
		rawContactOps.add(rawContactOp);
		return rawContactOps;
	}

	private ContentProviderOperation buildUpdateOp(Uri rawContactUri, String rawContactId,
			ContentValues rawValues2)
	{
		// Updates the raw contact by its _id with the same values an insert would use.
		return ContentProviderOperation.newUpdate(rawContactUri)
				.withSelection("_id=?", new String[]
				{ rawContactId }).withValues(rawValues2).build();
	}

	private ContentProviderOperation buildInsertOp(Uri rawContactUri, ContentValues rawValues)
	{
		return ContentProviderOperation.newInsert(rawContactUri).withValues(rawValues).build();
	}

	private ArrayList<ContentProviderOperation> addNameOps(
			ArrayList<ContentProviderOperation> nameOps, Uri dataUri, String rawContactId,
			JioContactObject contactObject)
	{
		// Each add method follows one pattern: for an existing raw contact, delete all its rows of
		// that mime type, then insert the new ones; a new contact only gets inserts. An update
		// therefore replaces each data kind rather than merging into it.
		if (rawContactId != null)
		{
			// existing contact - need to delete the old name record
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri, StructuredName.CONTENT_ITEM_TYPE,
					rawContactId);
			if (deleteOp != null)
			{
				nameOps.add(deleteOp);
			}
		}
		// The name row is always inserted, even when every name field is null.
		ContentProviderOperation insertOp = buildDataInsertOp(dataUri, StructuredName.CONTENT_ITEM_TYPE,
				rawContactId, getNameValues(contactObject));
		if (insertOp != null)
		{
			nameOps.add(insertOp);
		}
		return nameOps;
	}

	private ArrayList<ContentProviderOperation> addPostalAddressOps(
			ArrayList<ContentProviderOperation> postalOps, Uri dataUri, String rawContactId,
			JSONArray addressArray)
	{
		if (rawContactId != null)
		{
			// existing contact - need to delete the old postal address records
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri,
					StructuredPostal.CONTENT_ITEM_TYPE, rawContactId);
			if (deleteOp != null)
			{
				postalOps.add(deleteOp);
			}
		}
		if (addressArray == null || addressArray.length() == 0)
		{
			// contact has no postal addresses - nothing to do
		}
		else
		{
			for (int i = 0; i < addressArray.length(); i++)
			{
				JSONObject addressObj = null;
				try
				{
					addressObj = addressArray.getJSONObject(i);
					ContentProviderOperation insertOp = buildDataInsertOp(dataUri,
							StructuredPostal.CONTENT_ITEM_TYPE, rawContactId,
							getPostalAddressValues(addressObj));
					if (insertOp != null)
					{
						postalOps.add(insertOp);
					}
				}
				catch (JSONException jsex)
				{
					logger4.error("JioContactManager", "problem reading postal address " + addressObj + ": "
							+ jsex.toString());
					jsex.printStackTrace();
				}
			}
		}
		return postalOps;
	}

	private ArrayList<ContentProviderOperation> addGroupMembershipOps(
			ArrayList<ContentProviderOperation> groupMembershipOps, Uri dataUri,
			String rawContactId, JSONArray groupArray)
	{
		if (rawContactId != null)
		{
			// existing contact - need to delete the old group membership records
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri, GroupMembership.CONTENT_ITEM_TYPE,
					rawContactId);
			if (deleteOp != null)
			{
				logger4.info("JioContactManager", "addGroupMembershipOps() adding delete op: " + deleteOp);
				groupMembershipOps.add(deleteOp);
			}
		}
		if (groupArray == null || groupArray.length() == 0)
		{
			// contact has no group memberships - nothing to do
		}
		else
		{
			logger4.info("JioContactManager", "addGroupMembershipOps: contact has " + groupArray.length()
					+ " group memberships");
			for (int i = 0; i < groupArray.length(); i++)
			{
				JSONObject groupObj = null;
				try
				{
					groupObj = groupArray.getJSONObject(i);
					ContentValues membershipValues = getGroupMembershipValues(groupObj);
					logger4.info("JioContactManager", "addGroupMembershipOps: values: " + membershipValues);
					// membership values are empty if the group has no mapping on this device
					if (membershipValues != null && membershipValues.size() > 0)
					{
						ContentProviderOperation insertOp = buildDataInsertOp(dataUri,
								GroupMembership.CONTENT_ITEM_TYPE, rawContactId,
								membershipValues);
						logger4.info("JioContactManager", "addGroupMembershipOps: insertOp: " + insertOp);
						if (insertOp != null)
						{
							groupMembershipOps.add(insertOp);
						}
					}
				}
				catch (JSONException jsex)
				{
					logger4.error("JioContactManager", "addGroupMembershipOps: problem parsing group membership "
							+ groupObj + ": " + jsex.getLocalizedMessage());
				}
			}
		}
		return groupMembershipOps;
	}

	private ArrayList<ContentProviderOperation> addOrganizationOps(
			ArrayList<ContentProviderOperation> organizationOps, Uri dataUri, String rawContactId,
			JSONArray orgArray)
	{
		if (rawContactId != null)
		{
			// existing contact - need to delete the old organization records
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri, Organization.CONTENT_ITEM_TYPE,
					rawContactId);
			if (deleteOp != null)
			{
				organizationOps.add(deleteOp);
			}
		}
		if (orgArray == null || orgArray.length() == 0)
		{
			// contact has no organizations - nothing to do
		}
		else
		{
			for (int i = 0; i < orgArray.length(); i++)
			{
				JSONObject orgObj = null;
				try
				{
					orgObj = orgArray.getJSONObject(i);
					ContentProviderOperation insertOp = buildDataInsertOp(dataUri,
							Organization.CONTENT_ITEM_TYPE, rawContactId,
							getOrganizationValues(orgObj));
					if (insertOp != null)
					{
						organizationOps.add(insertOp);
					}
				}
				catch (JSONException jsex)
				{
					logger4.error("JioContactManager", "problem parsing organization " + orgObj + ": "
							+ jsex.toString());
				}
			}
		}
		return organizationOps;
	}

	private ArrayList<ContentProviderOperation> addImAddressOps(
			ArrayList<ContentProviderOperation> imAddressOps, Uri dataUri, String rawContactId,
			JSONArray imArray)
	{
		if (rawContactId != null)
		{
			// existing contact - need to delete the old IM address records
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri, Im.CONTENT_ITEM_TYPE,
					rawContactId);
			if (deleteOp != null)
			{
				imAddressOps.add(deleteOp);
			}
		}
		if (imArray == null || imArray.length() == 0)
		{
			// contact has no IM addresses - nothing to do
		}
		else
		{
			for (int i = 0; i < imArray.length(); i++)
			{
				JSONObject imObj = null;
				try
				{
					imObj = imArray.getJSONObject(i);
					ContentProviderOperation insertOp = buildDataInsertOp(dataUri,
							Im.CONTENT_ITEM_TYPE, rawContactId, getImValues(imObj));
					if (insertOp != null)
					{
						imAddressOps.add(insertOp);
					}
					logger4.debug("JioContactManager", "addIMAddressOps done?");
				}
				catch (JSONException jsex)
				{
					logger4.error("JioContactManager", "problem parsing IM address " + imObj + ": "
							+ jsex.toString());
				}
			}
		}
		return imAddressOps;
	}

	private ArrayList<ContentProviderOperation> addPhotoOps(
			ArrayList<ContentProviderOperation> photoOps, Uri dataUri, String rawContactId,
			Bitmap bitmap)
	{
		if (rawContactId != null)
		{
			// existing contact - need to delete the old photo record
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri, Photo.CONTENT_ITEM_TYPE,
					rawContactId);
			if (deleteOp != null)
			{
				photoOps.add(deleteOp);
			}
		}
		if (bitmap != null)
		{
			try
			{
				ByteArrayOutputStream avatarOutputStream = new ByteArrayOutputStream();
				// Avatars are re-encoded as JPEG at quality 85 and stored in DATA15, the photo
				// blob column; if compress returns false no photo row is added, though an existing
				// contact's old photo is still deleted.
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, avatarOutputStream))
				{
					ContentValues avatarValues = new ContentValues(
							1);
					avatarValues.put(
							Data.DATA15,
							avatarOutputStream.toByteArray());
					ContentProviderOperation insertOp = buildDataInsertOp(dataUri,
							Photo.CONTENT_ITEM_TYPE, rawContactId, avatarValues);
					if (insertOp != null)
					{
						photoOps.add(insertOp);
					}
				}
			}
			catch (Exception daex)
			{
				logger4.error("JioContactManager", "problem parsing avatar: " + daex.toString());
			}
		}
		return photoOps;
	}

	private ArrayList<ContentProviderOperation> addTlvOps(
			ArrayList<ContentProviderOperation> tlvOps, Uri dataUri, String mimeType,
			String rawContactId, JSONArray tlvArray)
	{
		// Shared by the eight data kinds saveContact2 passes in; the mime type decides both which
		// old rows are deleted and the mimetype of each inserted row.
		if (rawContactId != null)
		{
			// existing contact - need to delete the old records of this mime type
			ContentProviderOperation deleteOp = buildDataDeleteOp(dataUri, mimeType, rawContactId);
			if (deleteOp != null)
			{
				tlvOps.add(deleteOp);
			}
		}
		if (tlvArray == null || tlvArray.length() == 0)
		{
			// contact has no type/label/value entries of this kind - nothing to do
		}
		else
		{
			for (int i = 0; i < tlvArray.length(); i++)
			{
				try
				{
					JSONObject tlvObj = tlvArray.getJSONObject(i);
					ContentValues values = getTlvValues(tlvObj);
					ContentProviderOperation insertOp = buildDataInsertOp(dataUri, mimeType,
							rawContactId, values);
					if (insertOp != null)
					{
						tlvOps.add(insertOp);
					}
				}
				catch (JSONException jsex)
				{
					logger4.error("JioContactManager", "problem reading tlvArray" + jsex.toString());
					jsex.printStackTrace();
				}
			}
		}
		return tlvOps;
	}

	private ContentValues getRawContactValues(JioContactObject contactObject)
	{
		String sourceId = contactObject.getSourceId();
		String sync1 = contactObject.getSync1();
		String sync2 = contactObject.getSync2();
		String sync3 = contactObject.getSync3();
		String sync4 = contactObject.getSync4();
		String ringtoneUri = contactObject.getRingtoneUri();
		String lastTimeContacted = contactObject.getLastTimeContacted();
		int favourite = contactObject.getFavourite();
		int timesContacted = contactObject.getTimesContacted();
		int sendToVoicemail = contactObject.getSendToVoicemail();
		ContentValues values = new ContentValues(
				10);
		// Source and sync columns are set only when present, so an update keeps the stored values
		// for missing ones; starred, times contacted, last time contacted and send-to-voicemail
		// are always written.
		if (sourceId != null)
		{
			values.put(RawContacts.SOURCE_ID, sourceId);
		}
		if (sync1 != null)
		{
			values.put(RawContacts.SYNC1, sync1);
		}
		if (sync2 != null)
		{
			values.put(RawContacts.SYNC2, sync2);
		}
		if (sync3 != null)
		{
			values.put(RawContacts.SYNC3, sync3);
		}
		if (sync4 != null)
		{
			values.put(RawContacts.SYNC4, sync4);
		}
		logger4.info("JioContactManager", "getRawContactValues(" + contactObject.getDisplayName() + ") sync3:"
				+ sync3);
		values.put(RawContacts.STARRED, favourite);
		// The ringtone is only logged; no ringtone column is written.
		if (ringtoneUri != null)
		{
			logger4.debug("JioContactManager", "getRawContactValues(" + contactObject.getDisplayName()
					+ ") custom ringtone: " + ringtoneUri);
		}
		values.put(RawContacts.TIMES_CONTACTED, timesContacted);
		values.put(RawContacts.LAST_TIME_CONTACTED, lastTimeContacted);
		values.put(RawContacts.SEND_TO_VOICEMAIL, sendToVoicemail);
		return values;
	}

	private ContentValues getNameValues(JioContactObject contactObject)
	{
		String displayName = contactObject.getDisplayName();
		String firstName = contactObject.getFirstName();
		String lastName = contactObject.getLastName();
		String middleName = contactObject.getMiddleName();
		String phoneticFirstName = contactObject.getPhoneticFirstName();
		String phoneticLastName = contactObject.getPhoneticLastName();
		String phoneticMiddleName = contactObject.getPhoneticMiddleName();
		String prefix = contactObject.getPrefix();
		String suffix = contactObject.getSuffix();
		ContentValues contentValues = new ContentValues(9);
		// Null fields are stored as nulls; addNameOps has already queued a delete of the old name
		// row, so no earlier value survives.
		contentValues.put(StructuredName.DISPLAY_NAME, displayName);
		contentValues.put(StructuredName.GIVEN_NAME, firstName);
		contentValues.put(StructuredName.FAMILY_NAME, lastName);
		contentValues.put(StructuredName.MIDDLE_NAME, middleName);
		contentValues.put(StructuredName.PHONETIC_GIVEN_NAME, phoneticFirstName);
		contentValues.put(StructuredName.PHONETIC_FAMILY_NAME, phoneticLastName);
		contentValues.put(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
		contentValues.put(StructuredName.PREFIX, prefix);
		contentValues.put(StructuredName.SUFFIX, suffix);
		return contentValues;
	}

	private ContentValues getPostalAddressValues(JSONObject addressObj) throws JSONException
	{
		ContentValues result = new ContentValues(10);
		if (addressObj.has("type"))
		{
			String addressType = addressObj.getString("type");
			// type.not.supplied maps to type 0, the custom type in ContactsContract; any other
			// type string is stored as sent.
			if (addressType.equals("type.not.supplied"))
			{
				addressType = String.valueOf(0);
			}
			result.put(StructuredPostal.TYPE, addressType);
		}
		if (addressObj.has("label"))
		{
			result.put(StructuredPostal.LABEL,
					addressObj.getString("label"));
		}
		if (addressObj.has("value"))
		{
			// The address parts come from a nested value object, and each part is copied only when
			// its key is present.
			JSONObject addressValueObj = addressObj.getJSONObject("value");
			if (addressValueObj.has("address"))
			{
				result.put(StructuredPostal.FORMATTED_ADDRESS,
						addressValueObj.getString("address"));
			}
			if (addressValueObj.has("pobox"))
			{
				result.put(StructuredPostal.POBOX,
						addressValueObj.getString("pobox"));
			}
			if (addressValueObj.has("street"))
			{
				result.put(StructuredPostal.STREET,
						addressValueObj.getString("street"));
			}
			if (addressValueObj.has("neighbourhood"))
			{
				result.put(StructuredPostal.NEIGHBORHOOD,
						addressValueObj.getString("neighbourhood"));
			}
			if (addressValueObj.has("city"))
			{
				result.put(StructuredPostal.CITY,
						addressValueObj.getString("city"));
			}
			if (addressValueObj.has("region"))
			{
				result.put(StructuredPostal.REGION,
						addressValueObj.getString("region"));
			}
			if (addressValueObj.has("postcode"))
			{
				result.put(StructuredPostal.POSTCODE,
						addressValueObj.getString("postcode"));
			}
			if (addressValueObj.has("country"))
			{
				result.put(StructuredPostal.COUNTRY,
						addressValueObj.getString("country"));
			}
		}
		return result;
	}

	private ContentValues getGroupMembershipValues(JSONObject groupObj)
	{
		logger4.debug("JioContactManager", "getGroupMembershipValues(" + groupObj + ")");
		ContentValues groupValues = new ContentValues(1);
		JioContactGroupObject oldGroupObject = new JioContactGroupObject(groupObj);
		// groupIdMap is filled only by saveGroup2. A membership whose old id has no entry yields
		// empty values, and addGroupMembershipOps skips it.
		String newGroupId = groupIdMap.get(oldGroupObject.getId());
		logger4.debug("JioContactManager", "old group id: " + oldGroupObject.getId() + ", new group id: "
				+ newGroupId);
		if (newGroupId != null)
		{
			groupValues.put(GroupMembership.GROUP_ROW_ID, newGroupId);
		}
		logger4.debug("JioContactManager", "getGroupMembershipValues()" + " values=" + groupValues);
		return groupValues;
	}

	private ContentValues getOrganizationValues(JSONObject orgObj) throws JSONException
	{
		ContentValues result = new ContentValues(9);
		if (orgObj.has("type"))
		{
			String orgType = orgObj.getString("type");
			if (orgType.equals("type.not.supplied"))
			{
				orgType = String.valueOf(0);
			}
			result.put(Organization.TYPE, orgType);
		}
		if (orgObj.has("label"))
		{
			String orgLabel = orgObj.getString("label");
			result.put(Organization.LABEL, orgLabel);
		}
		if (orgObj.has("value"))
		{
			JSONObject orgNameObj = orgObj.getJSONObject("value");
			if (orgNameObj.has("organisation.company"))
			{
				result.put(Organization.COMPANY,
						orgNameObj.getString("organisation.company"));
			}
			if (orgNameObj.has("organisation.title"))
			{
				result.put(Organization.TITLE, orgNameObj.getString("organisation.title"));
			}
			if (orgNameObj.has("organisation.department"))
			{
				result.put(Organization.DEPARTMENT,
						orgNameObj.getString("organisation.department"));
			}
			if (orgNameObj.has("organisation.jobdescription"))
			{
				result.put(Organization.JOB_DESCRIPTION,
						orgNameObj.getString("organisation.jobdescription"));
			}
			if (orgNameObj.has("organisation.symbol"))
			{
				result.put(Organization.SYMBOL,
						orgNameObj.getString("organisation.symbol"));
			}
			if (orgNameObj.has("organisation.phoneticname"))
			{
				result.put(Organization.PHONETIC_NAME,
						orgNameObj.getString("organisation.phoneticname"));
			}
			if (orgNameObj.has("organisation.officelocation"))
			{
				result.put(Organization.OFFICE_LOCATION,
						orgNameObj.getString("organisation.officelocation"));
			}
		}
		return result;
	}

	private ContentValues getImValues(JSONObject imObj) throws JSONException
	{
		// Starts true and turns false only when a service.type other than type.not.supplied is
		// given; it decides whether service.label is turned into a protocol number.
		boolean protocolNotSupplied = true;
		ContentValues result = new ContentValues(5);
		if (imObj.has("type"))
		{
			String imType = imObj.getString("type");
			if (imType.equals("type.not.supplied"))
			{
				imType = String.valueOf(0);
			}
			result.put(Im.TYPE, imType);
		}
		if (imObj.has("label"))
		{
			result.put(Im.LABEL, imObj.getString("label"));
		}
		if (imObj.has("value"))
		{
			JSONObject serviceDetails = imObj.getJSONObject("value");
			logger4.debug("JioContactManager", "serviceDetails: " + serviceDetails);
			if (serviceDetails.has("service.type"))
			{
				String imProtocolType = serviceDetails.getString("service.type");
				if (imProtocolType.equals("type.not.supplied"))
				{
					// type.not.supplied maps to protocol -1, the custom protocol in
					// ContactsContract.
					imProtocolType = String.valueOf(-1);
				}
				else
				{
					protocolNotSupplied = false;
				}
				result.put(Im.PROTOCOL, imProtocolType);
			}
			if (serviceDetails.has("url"))
			{
				// The url entry is removed from the incoming JSON object and never stored.
				serviceDetails.remove("url");
			}
			if (serviceDetails.has("service.label"))
			{
				String imProtocolLabel = serviceDetails.getString("service.label");
				if (protocolNotSupplied)
				{
					// deal with cases where the protocol has been left blank but one has been specified with a label
					int protocolType = ContactConstants.indexOfImLabel(imProtocolLabel);
					logger4.debug("JioContactManager", "protocol not supplied: " + imProtocolLabel
							+ " is type " + protocolType);
					// data5 is the column behind Im.PROTOCOL, so this replaces any protocol set
					// above with the number looked up from the label; the label itself is still
					// stored as CUSTOM_PROTOCOL below.
					result.remove("data5");
					result.put("data5", String.valueOf(protocolType));
				}
				result.put(Im.CUSTOM_PROTOCOL, imProtocolLabel);
			}
			if (serviceDetails.has("username"))
			{
				String imUsername = serviceDetails.getString("username");
				result.put(Im.DATA, imUsername);
			}
		}
		logger4.debug("JioContactManager", "content values " + result);
		return result;
	}

	private ContentValues getTlvValues(JSONObject tlvObj)
	{
		ContentValues result = new ContentValues();
		try
		{
			if (tlvObj.has("type"))
			{
				String addressType = tlvObj.getString("type");
				if (addressType.equals("type.not.supplied"))
				{
					addressType = String.valueOf(0);
				}
				// StructuredPostal.TYPE, LABEL and FORMATTED_ADDRESS name the generic data2, data3
				// and data1 columns, which the kinds passed through addTlvOps use for their type,
				// label and main value, so one mapping serves all of them.
				result.put(StructuredPostal.TYPE, addressType);
			}
			if (tlvObj.has("label"))
			{
				result.put(StructuredPostal.LABEL, tlvObj.getString("label"));
			}
			if (tlvObj.has("value"))
			{
				result.put(StructuredPostal.FORMATTED_ADDRESS, tlvObj.getString("value"));
			}
		}
		catch (JSONException jsex)
		{
			// A malformed entry keeps the fields read before the error, so a partial row can still
			// be inserted.
			logger4.error("JioContactManager", "problem parsing TLV object: " + jsex.toString());
		}
		return result;
	}

	private ContentProviderOperation buildDataInsertOp(Uri dataUri, String mimeType,
			String rawContactId, ContentValues values)
	{
		ContentProviderOperation insertOp = null;
		ContentProviderOperation.Builder insertBuilder = android.content.ContentProviderOperation.newInsert(dataUri);
		// A null id means the raw contact is inserted in this same batch, so its id is only known
		// once applyBatch runs. The back-reference index is only valid if addRawContactOps has
		// run for this contact before any of its data operations are built.
		if (rawContactId == null)
		{
			// back-reference to the raw contact we are about to insert
			insertBuilder = insertBuilder.withValueBackReference("raw_contact_id",
					batchOperationCount);
		}
		else
		{
			// update the data records for the existing raw contact
			insertBuilder = insertBuilder.withValue("raw_contact_id", rawContactId);
		}
		insertOp = insertBuilder.withValue(Data.MIMETYPE, mimeType)
				.withValues(values).build();
		return insertOp;
	}

	private ContentProviderOperation buildDataDeleteOp(Uri dataUri, String mimeType,
			String rawContactId)
	{
		ContentProviderOperation deleteOp = null;
		// Selects every row of one mime type for the raw contact, so all entries of that kind are
		// removed.
		deleteOp = android.content.ContentProviderOperation.newDelete(dataUri)
				.withSelection("raw_contact_id=? AND mimetype=?", new String[]
				{ rawContactId, mimeType }).build();
		return deleteOp;
	}

	

	public void saveGroup2(JioContactGroupObject contactGroupObject)
	{
		if(!isPermissionGranted()){
			logger4.error("JioContactManager", "Permission is required");
		}
		else {

		logger4.debug("JioContactManager", "saveGroup()" + " original details:"
				+ contactGroupObject.toJsonString());
		Uri groupUri = Groups.CONTENT_URI;
		String oldGroupId = contactGroupObject.getId();
		String title = contactGroupObject.getTitle();
		String notes = contactGroupObject.getNotes();
		String accountName = contactGroupObject.getAccountName();
		String accountType = contactGroupObject.getAccountType();
		String groupVisible = contactGroupObject.getVisible();
		String sourceId = contactGroupObject.getSourceId();
		String[] projection = new String[]
		{ Groups._ID, Groups.TITLE };
		String selection = "";
		// Room for at most three arguments: the title, plus account name and type, which are
		// matched only when the group has a sourceId; the array is cut to argsCount below so
		// unused slots are not passed. Example: a title with a sourceId and account name but no
		// type gives two conditions and two arguments.
		String[] selectionArgs = new String[3];
		int argsCount = 0;
		if (title != null)
		{
			selection = Groups.TITLE + "=?";
			selectionArgs[argsCount++] = title;
		}
		if (sourceId != null)
		{
			if (accountName != null)
			{
				selection = selection + (argsCount == 0 ? "" : " AND ") + Groups.ACCOUNT_NAME
						+ "=?";
				selectionArgs[argsCount++] = accountName;
			}
			if (accountType != null)
			{
				selection = selection + (argsCount == 0 ? "" : " AND ") + Groups.ACCOUNT_TYPE
						+ "=?";
				selectionArgs[argsCount++] = accountType;
			}
		}
		selectionArgs = Arrays.copyOfRange(selectionArgs, 0, argsCount);
		logger4.debug("JioContactManager", "saveGroup()" + " selection=" + selection + ", selectionArgs="
				+ Arrays.deepToString(selectionArgs));
		Cursor groupCur = null;
		try
		{
			groupCur = context.getContentResolver().query(Groups.CONTENT_URI,
					projection, selection, selectionArgs, null);
		}
		catch (Exception e)
		{
			logger4.error("JioContactManager", "saveGroup()" + " problem saving group: " + e.toString());
			e.printStackTrace();
		}
		logger4.debug("JioContactManager", "saveGroup()" + " groupCur=" + groupCur);
		String groupId = null;
		// No match or a failed query leads to an insert; account columns are written only when
		// there is a sourceId, mirroring the lookup above.
		if (groupCur == null || groupCur.getCount() == 0)
		{
			logger4.debug("JioContactManager", "saveGroup()" + " we can insert a new group");
			ContentValues values = new ContentValues();
			values.put(Groups.TITLE, title);
			if (sourceId != null)
			{
				values.put(Groups.ACCOUNT_NAME, accountName);
				values.put(Groups.ACCOUNT_TYPE, accountType);
				values.put(Groups.SOURCE_ID, sourceId);
			}
			values.put(Groups.GROUP_VISIBLE, groupVisible);
			values.put(Groups.NOTES, notes);
			Uri result = context.getContentResolver().insert(groupUri, values);
			logger4.debug("JioContactManager", "saveGroup()" + " group added? uri=" + result);
			if (result != null)
			{
				// The new group's row id is the last path segment of the returned URI.
				groupId = result.getLastPathSegment();
				logger4.debug("JioContactManager", "saveGroup()" + " group added" + ", oldGroupId="
						+ oldGroupId + ", newGroupId=" + groupId);
			}
		}
		else
		{ // cursor count > 0
			if (groupCur.moveToFirst())
			{
				groupId = groupCur.getString(groupCur.getColumnIndex(Groups._ID));
				logger4.debug("JioContactManager", "saveGroup()" + " group exists already, oldGroupId="
						+ oldGroupId + ", newGroupId=" + groupId);
			}
		}
		// Only groups that end up with an id on this device are mapped; after a failed insert the
		// old id stays unmapped, and addGroupMembershipOps drops memberships in that group.
		if (groupId != null)
		{
			groupIdMap.put(oldGroupId, groupId);
		}
		if (groupCur != null)
		{
			groupCur.close();
		}
	}
	}

	public void saveContactGroupToFile(String jsonString)
	{
		FileOutputStream fOutputStream = null;
		FileWriter outputWriter = null;
		BufferedWriter bufferedWriter = null;
		try
		{
			// MODE_APPEND keeps groups from earlier calls, so the private file holds one JSON
			// object per line; it is never cleared here.
			fOutputStream = JioSwitchApplication.getAppContext().openFileOutput(
					"contact_group.json", Context.MODE_APPEND);
			outputWriter = createFileWriter(fOutputStream);
			bufferedWriter = new BufferedWriter(outputWriter);
			if (!TextUtils.isEmpty(jsonString))
			{
				bufferedWriter.write(jsonString);
				bufferedWriter.newLine();
			}
			// The finally block closes the buffered writer, the FileWriter and the stream,
			// ignoring each one's close error.
			bufferedWriter.flush();
		}
		catch (IOException e)
		{
			logger4.error("JioContactManager", "saveTransferredContactGroupToFile() problem writing received contactsgroup to file: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException ioex)
				{
				}
			}
			if (outputWriter != null)
			{
				try
				{
					outputWriter.close();
				}
				catch (IOException ioex)
				{
				}
			}
			if (fOutputStream != null)
			{
				try
				{
					fOutputStream.close();
				}
				catch (IOException ioex)
				{
				}
			}
		}
		logger4.debug("JioContactManager", "saveTransferredContactGroupToFile() DONE");
	}

	protected FileWriter createFileWriter(FileOutputStream fOutputStream)
	{
		FileWriter outputWriter = null;
		try
		{
			// Wraps the descriptor of the already opened stream, so writes go to that file;
			// returns null if the descriptor cannot be read.
			outputWriter = new FileWriter(fOutputStream.getFD());
		}
		catch (IOException iex)
		{
		}
		return outputWriter;
	}

	private void createTempFolder()
	{
		// A nanoTime suffix gives each received data class its own contacts_<n> folder under the
		// contacts path; mkdirs also creates missing parent folders.
		String path = JioSwitchApplication.getContactsFilePath()
				+ String.format("/contacts_%d", System.nanoTime());
		logger4.info("JioContactManager", "Temp folder: " + path);
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdirs();
		}
		this.tempFolder = path;
	}
	
	private boolean saveTransferredContactToFile(String contactObjStr)
	{
		logger4.info("JioContactManager", "saveTransferredContactToFile: contactObjStr=" + contactObjStr);
		BufferedWriter bufferedWriter = null;
		try
		{
			JSONObject joContact = new JSONObject(contactObjStr);
			
			if(joContact.has("data.array")){
				JSONArray array = joContact.getJSONArray("data.array");
				for (int i = 0; i < array.length(); i++)
				{
					JioContactObject jioObj = new JioContactObject((JSONObject) array.get(i));
					// Each contact goes into its own C_<nanoTime>.contact file holding one JSON
					// object; the previous writer is closed before the next one opens, and the
					// finally block closes the last.
					String filePath = tempFolder+String.format("/C_%d.contact", System.nanoTime());
					if (bufferedWriter != null)
					{
						bufferedWriter.close();
					}
					bufferedWriter = new BufferedWriter(new FileWriter(new File(filePath)));
					bufferedWriter.write(jioObj.toJsonString());
					bufferedWriter.flush();
					
				}
			}else{
				// An object without data.array is treated as a single contact and written exactly
				// as received.
				String filePath = tempFolder+String.format("/C_%d.contact", System.nanoTime());
				bufferedWriter = new BufferedWriter(new FileWriter(new File(filePath)));
				bufferedWriter.write(contactObjStr);
				bufferedWriter.flush();
				
			}
		 // True only when every file was written; an I/O or JSON error returns false even if
		 // earlier files of the packet exist.
		 return true;
		}
		catch (IOException | JSONException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException ioex)
				{
				}
			}
		}
		return false;
	}
	
	   private Map<String, List<ContentValues>> getContactDataByMimeType(String contactId)
	    {
	        Map<String, List<ContentValues>> result = new HashMap<String, List<ContentValues>>();
	        
	        EntityIterator entityIterator = null;
	        try
	        {
	            // Queries RawContactsEntity by contact id, which returns one row per data item
	            // joined with its raw contact, so every raw contact of a merged contact
	            // contributes its rows.
	            String selection = RawContacts.CONTACT_ID + "=?";
	            String[] selectionArgs = new String[] {contactId};
	            Cursor unchanged = context.getContentResolver().query(RawContactsEntity.CONTENT_URI,
	                    null, selection, selectionArgs, null);
	            // The iterator groups rows into one Entity per raw contact; closing it in finally
	            // also closes the cursor.
	            entityIterator = RawContacts.newEntityIterator(unchanged);
	            if (entityIterator != null)
	            {
	                while (entityIterator.hasNext())
	                {
	                    Entity entity = entityIterator.next();
	                    for (NamedContentValues namedContentValues : entity.getSubValues())
	                    {
	                        ContentValues contentValues = toContentValues(namedContentValues);
	                        // Rows without a mime type are skipped; the rest are grouped by type,
	                        // keeping the order the rows arrived in.
	                        String mimeType = contentValues.getAsString(Data.MIMETYPE);
	                        if (mimeType != null)
	                        {
	                            List<ContentValues> contentValuesList = result.get(mimeType);
	                            if (contentValuesList == null)
	                            {
	                                contentValuesList = new ArrayList<ContentValues>();
	                                result.put(mimeType, contentValuesList);
	                            }
	                            contentValuesList.add(contentValues);
	                        }
	                    }
	                }
	            }
	        }
	        finally
	        {
	            if (entityIterator != null)
	            {
	                entityIterator.close();
	            }
	        }
	        return result;
	    }
	   
	    protected ContentValues toContentValues(NamedContentValues namedContentValues)
	    {
	        // Returns the row's own ContentValues object, not a copy.
	        return namedContentValues.values;
	    }
	    
	    @Override
	    public boolean isPermissionGranted(){
	    	boolean hasPermission=false;
	    	// Checks READ_CONTACTS only, and saveContact2 and saveGroup2 rely on this same check
	    	// before they write.
	    	if (android.support.v4.content.ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
	    		hasPermission = true;
			} else {
	    		logger4.error("JioContactManager","isPermissionGranted: hasPermission to android.permission.READ_CONTACTS is NOT GRANTED");
	    	}

	    	return hasPermission;

	    }
}
