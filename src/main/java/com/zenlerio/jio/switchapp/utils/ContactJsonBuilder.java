/*
 * Turns Android contact data rows, given per data kind as lists of ContentValues, into keys of one
 * shared JSONObject supplied at construction. Each put method reads the columns of its kind,
 * resolves a type and a label, wraps every kept row as an object (mostly type, label and value),
 * and writes one array under a fixed key. Each returns the builder so calls can be chained. Name
 * and photo differ: the name comes from a single row picked by choosePrimary and hasAnyData and is
 * written as flat keys, and the photo is a single Base64 string. Errors are printed and swallowed,
 * so a failed step leaves its key unwritten and the chain goes on.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.ContentValues;
import android.content.Context;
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
import android.text.TextUtils;
import android.util.Base64;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.ContactConstants;
import com.zenlerio.jio.jiocore.utils.JsonFieldReader;

public class ContactJsonBuilder {
    /**
     * Object passed in by the caller and mutated in place by every put method; nothing is copied,
     * so all writes show through the caller's own reference.
     */
    private JSONObject json = null;
    /**
     * Used only for its Resources, which the getTypeLabel and getProtocolLabel calls need to
     * produce localized labels.
     */
    private Context context = null;

    public ContactJsonBuilder(JSONObject json, Context context) {
        this.json = json;
        this.context = context;
    }

    /**
     * Writes the nine name parts as flat top-level keys, not as an array, and writes nothing for a
     * null or empty list. JSONObject.put removes a key when given null, so any part the chosen row
     * lacks is absent; a row holding only a given name yields only the firstname key.
     */
    public ContactJsonBuilder putName(List<ContentValues> namesList) {
        if (namesList != null && namesList.size() > 0) {
            // choosePrimary never returns null; with no usable row it gives an empty
            // ContentValues, which writes no keys.
            ContentValues cv = choosePrimary(namesList);
            if (cv != null) {
                String middleName = cv.getAsString(StructuredName.MIDDLE_NAME);
                String lastName = cv.getAsString(StructuredName.FAMILY_NAME);
                String firstName = cv.getAsString(StructuredName.GIVEN_NAME);
                String phoneticMiddleName = cv.getAsString(StructuredName.PHONETIC_MIDDLE_NAME);
                String displayName = cv.getAsString(StructuredName.DISPLAY_NAME);
                String phoneticFirstName = cv.getAsString(StructuredName.PHONETIC_GIVEN_NAME);
                String prefix = cv.getAsString(StructuredName.PREFIX);
                String suffix = cv.getAsString(StructuredName.SUFFIX);
                String phoneticLastName = cv.getAsString(StructuredName.PHONETIC_FAMILY_NAME);
                try {
                    json.put("displayname", displayName);
                    json.put("firstname", firstName);
                    json.put("lastname", lastName);
                    json.put("middlename", middleName);
                    json.put("phonetic.firstname", phoneticFirstName);
                    json.put("phonetic.lastname", phoneticLastName);
                    json.put("phonetic.middlename", phoneticMiddleName);
                    json.put("prefix", prefix);
                    json.put("suffix", suffix);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    /**
     * Keeps only rows with a non-empty name, then applies the label table rule. The nickname key
     * is written even when no row survives, as an empty array.
     */
    public ContactJsonBuilder putNicknames(List<ContentValues> contentValues) {
        try {
            JSONArray nicknameArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        String value = cv.getAsString(Nickname.NAME);
                        if (!TextUtils.isEmpty(value)) {
                            Integer val = cv.getAsInteger(Nickname.TYPE);
                            // Nickname.TYPE_DEFAULT is 1, so a row with no type takes the table
                            // label at index 1 when the table reaches that far.
                            int type = val != null ? val : Nickname.TYPE_DEFAULT;
                            String label = cv.getAsString(Nickname.LABEL);
                            // Types from 1 to the last table index take the fixed table label. Type 0
                            // (custom) and other values keep the row's own label.
                            if (type >= 1 && type < ContactConstants.nameLabels.length) {
                                label = ContactConstants.nameLabels[type];
                            }
                            JSONObject obj = new JSONObject();
                            obj.put("type", type);
                            obj.put("label", label);
                            obj.put("value", value);
                            nicknameArray.put(obj);
                        }
                    }
                }
            }
            // Written once after the loop, so an exception from any row skips the whole nickname
            // key.
            json.put("nickname", nicknameArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * A missing type becomes Phone.TYPE_OTHER. Phone.getTypeLabel turns the type into the
     * platform's localized label and keeps the row's own label only for the custom type when that
     * label is non-empty.
     */
    public ContactJsonBuilder putPhones(List<ContentValues> contentValues) {
        try {
            JSONArray phoneArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv == null) {
                        continue;
                    }

                    String phone = cv.getAsString(Phone.NUMBER);
                    // normalizeString's result is both the filter and the stored value: only a
                    // non-null result keeps the row.
                    phone = JsonFieldReader.normalizeString(phone);
                    if (phone == null) {
                        continue;
                    }
                    String label = cv.getAsString(Phone.LABEL);
                    Integer type = cv.getAsInteger(Phone.TYPE);
                    type = type != null ? type : Phone.TYPE_OTHER;
                    // Unlike nicknames and events, phone labels come from platform resources
                    // rather than a ContactConstants table, so they follow the device language.
                    label = (String) Phone.getTypeLabel(context.getResources(), type, label);

                    JSONObject phoneObj = new JSONObject();
                    phoneObj.put("type", type);
                    phoneObj.put("label", label);
                    phoneObj.put("value", phone);
                    phoneArray.put(phoneObj);
                }
            }
            // Written even for a null or empty list, as an empty array.
            json.put("phone", phoneArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Addresses are trimmed first, so a whitespace-only address drops the row; for example "  "
     * trims to "" and is skipped. The stored value is the trimmed text.
     */
    public ContactJsonBuilder putEmails(List<ContentValues> contentValues) {
        try {
            JSONArray emailArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        String email = cv.getAsString(Email.DATA);
                        if (email != null) {
                            email = email.trim();
                        }
                        if (!TextUtils.isEmpty(email)) {
                            Integer val = cv.getAsInteger(Email.TYPE);
                            int type = val != null ? val : Email.TYPE_OTHER;
                            String label = cv.getAsString(Email.LABEL);
                            label = (String) Email.getTypeLabel(context.getResources(), type, label);
                            JSONObject emailObj = new JSONObject();
                            emailObj.put("type", type);
                            emailObj.put("label", label);
                            emailObj.put("value", email);
                            emailArray.put(emailObj);
                        }
                    }
                }
            }
            json.put("email", emailArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Every non-null row is kept, even one with all parts empty, since there is no content check.
     * A missing type defaults to TYPE_HOME. The value is a nested object of eight postal parts,
     * and JSONObject.put leaves out any part that is null.
     */
    public ContactJsonBuilder putAddresses(List<ContentValues> contentValues) {
        try {
            JSONArray addressArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        String street = cv.getAsString(StructuredPostal.STREET);
                        String city = cv.getAsString(StructuredPostal.CITY);
                        String postcode = cv.getAsString(StructuredPostal.POSTCODE);
                        String pobox = cv.getAsString(StructuredPostal.POBOX);
                        String neighbourhood = cv.getAsString(StructuredPostal.NEIGHBORHOOD);
                        String region = cv.getAsString(StructuredPostal.REGION);
                        String country = cv.getAsString(StructuredPostal.COUNTRY);
                        String address = cv.getAsString(StructuredPostal.FORMATTED_ADDRESS);
                        Integer val = cv.getAsInteger(StructuredPostal.TYPE);
                        int type = val != null ? val : StructuredPostal.TYPE_HOME;
                        String label = cv.getAsString(StructuredPostal.LABEL);
                        label = (String) StructuredPostal.getTypeLabel(context.getResources(), type, label);

                        JSONObject addressObj = new JSONObject();
                        addressObj.put("type", type);
                        addressObj.put("label", label);
                        JSONObject addressSub = new JSONObject();
                        addressSub.put("street", street);
                        addressSub.put("city", city);
                        addressSub.put("postcode", postcode);
                        addressSub.put("pobox", pobox);
                        addressSub.put("neighbourhood", neighbourhood);
                        addressSub.put("region", region);
                        addressSub.put("country", country);
                        // Holds the formatted single-string form alongside the separate parts.
                        addressSub.put("address", address);
                        addressObj.put("value", addressSub);
                        addressArray.put(addressObj);
                    }
                }
            }
            json.put("address", addressArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each entry carries only the group row id and the source id, both as strings, with no type or
     * label. Rows are not filtered.
     */
    public ContactJsonBuilder putGroups(List<ContentValues> contentValues) {
        try {
            JSONArray groupsArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        String id = cv.getAsString(GroupMembership.GROUP_ROW_ID);
                        // Read by raw column name rather than a GroupMembership constant, so it is
                        // set only when the row holds a value under exactly this key; otherwise
                        // the entry has no group.sourceid.
                        String sourceId = cv.getAsString("group_sourceid");
                        JSONObject object = new JSONObject();
                        object.put("group.id", id);
                        object.put("group.sourceid", sourceId);
                        groupsArray.put(object);
                    }
                }
            }
            json.put("group", groupsArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * No row is skipped, even one with no start date, and a missing type becomes Event.TYPE_OTHER.
     * The value is the START_DATE text as stored, with no parsing.
     */
    public ContactJsonBuilder putEvents(List<ContentValues> contentValues) {
        try {
            JSONArray eventArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        Integer val = cv.getAsInteger(Event.TYPE);
                        int type = val != null ? val : Event.TYPE_OTHER;
                        String label = cv.getAsString(Event.LABEL);
                        // Same table rule as nicknames: types from 1 to the last table index use the
                        // fixed label, others keep the stored one.
                        if (type >= 1 && type < ContactConstants.eventLabels.length) {
                            label = ContactConstants.eventLabels[type];
                        }
                        String date = cv.getAsString(Event.START_DATE);

                        JSONObject object = new JSONObject();
                        object.put("type", type);
                        object.put("label", label);
                        object.put("value", date);

                        eventArray.put(object);
                    }
                }
            }
            json.put("event", eventArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each entry holds only a value object of seven organisation fields. Rows are not filtered, so
     * a row with no company data still adds an entry, which is {"value":{}} when every field is
     * null.
     */
    public ContactJsonBuilder putCompany(List<ContentValues> contentValues) {
        try {
            JSONArray array = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        Integer val = cv.getAsInteger(Organization.TYPE);
                        int type = val != null ? val : Organization.TYPE_OTHER;
                        String label = cv.getAsString(Organization.LABEL);
                        label = (String) Organization.getTypeLabel(context.getResources(), type, label);

                        JSONObject company = new JSONObject();
                        JSONObject objSub = new JSONObject();
                        String comapny_name = cv.getAsString(Organization.COMPANY);
                        String title = cv.getAsString(Organization.TITLE);
                        String department = cv.getAsString(Organization.DEPARTMENT);
                        String jobDescription = cv.getAsString(Organization.JOB_DESCRIPTION);
                        String symbol = cv.getAsString(Organization.SYMBOL);
                        String phonetic_name = cv.getAsString(Organization.PHONETIC_NAME);
                        String officeLocation = cv.getAsString(Organization.OFFICE_LOCATION);
                        objSub.put("organisation.company", comapny_name);
                        objSub.put("organisation.title", title);
                        objSub.put("organisation.department", department);
                        objSub.put("organisation.jobdescription", jobDescription);
                        objSub.put("organisation.symbol", symbol);
                        objSub.put("organisation.phoneticname", phonetic_name);
                        objSub.put("organisation.officelocation", officeLocation);
                        company.put("value", objSub);
                        array.put(company);
                    }
                }
            }
            json.put("company", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Rows with an empty name are dropped. A missing type defaults to Relation.TYPE_CUSTOM, which
     * is 0, so it falls outside the table range and keeps the row's own label, possibly none.
     */
    public ContactJsonBuilder putRelations(List<ContentValues> contentValues) {
        try {
            JSONArray relationArray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        String value = cv.getAsString(Relation.NAME);
                        if (!TextUtils.isEmpty(value)) {
                            Integer val = cv.getAsInteger(Relation.TYPE);
                            int type = val != null ? val : Relation.TYPE_CUSTOM;
                            String label = cv.getAsString(Relation.LABEL);
                            if (type >= 1 && type < ContactConstants.relationLabels.length) {
                                label = ContactConstants.relationLabels[type];
                            }

                            JSONObject object = new JSONObject();
                            object.put("type", type);
                            object.put("label", label);
                            object.put("value", value);
                            relationArray.put(object);
                        }
                    }
                }
            }
            json.put("relation", relationArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Same shape and label table rule as events, under the key web. URLs are not checked, so a row
     * without one still adds an entry with no value key.
     */
    public ContactJsonBuilder putWebsites(List<ContentValues> contentValues) {
        try {
            JSONArray websitearray = new JSONArray();
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        Integer val = cv.getAsInteger(Website.TYPE);
                        int type = val != null ? val : Website.TYPE_OTHER;
                        String label = cv.getAsString(Website.LABEL);
                        if (type >= 1 && type < ContactConstants.websiteLabels.length) {
                            label = ContactConstants.websiteLabels[type];
                        }
                        String value = cv.getAsString(Website.URL);

                        JSONObject crazyName = new JSONObject();
                        crazyName.put("type", type);
                        crazyName.put("label", label);
                        crazyName.put("value", value);

                        websitearray.put(crazyName);
                    }
                }
            }
            json.put("web", websitearray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each non-null row adds an object with the note as its value; a row with a null note adds an
     * empty object, since put drops null values.
     */
    public ContactJsonBuilder putNotes(List<ContentValues> contentValues) {
        JSONArray array = new JSONArray();
        try {
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        String note = cv.getAsString(Note.NOTE);
                        JSONObject crazyName = new JSONObject();
                        crazyName.put("value", note);
                        array.put(crazyName);
                    }
                }
            }
            json.put("note", array);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;

    }

    /**
     * A row needs both a protocol and a non-empty trimmed username. Each entry has two labels: the
     * account type label at top level and, inside value, the service label, for which
     * getProtocolLabel uses the custom protocol text when the protocol is custom.
     */
    public ContactJsonBuilder putIms(List<ContentValues> contentValues) {
        JSONArray array = new JSONArray();

        try {
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv == null) {
                        continue;
                    }

                    Integer protocol = cv.getAsInteger(Im.PROTOCOL);
                    // A row without a protocol is skipped before the username is read.
                    if (protocol == null) {
                        continue;
                    }
                    String customProtocol = cv.getAsString(Im.CUSTOM_PROTOCOL);
                    String label = (String) Im.getProtocolLabel(context.getResources(), protocol, customProtocol);

                    String username = cv.getAsString(Im.DATA);
                    if (username != null) {
                        username = username.trim();
                    }

                    if (!TextUtils.isEmpty(username)) {
                        // data2
                        Integer val = cv.getAsInteger(Im.TYPE);
                        int type = val != null ? val : Im.TYPE_OTHER;
                        String label1 = cv.getAsString(Im.LABEL);
                        label1 = (String) Im.getTypeLabel(context.getResources(), type, label1);

                        JSONObject obj = new JSONObject();
                        obj.put("type", type);
                        obj.put("label", label1);

                        JSONObject value = new JSONObject();
                        // service.type holds the raw protocol number and service.label its text.
                        value.put("service.type", protocol);
                        value.put("service.label", label);
                        value.put("username", username);
                        obj.put("value", value);
                        array.put(obj);
                    }
                }
            }
            json.put("im", array);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Keeps rows with a non-empty SIP address, stored untrimmed as value, with a localized type
     * label that defaults to SipAddress.TYPE_OTHER.
     */
    public ContactJsonBuilder putSips(List<ContentValues> contentValues) {
        JSONArray array = new JSONArray();

        try {
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv == null) {
                        continue;
                    }

                    String username = cv.getAsString(SipAddress.SIP_ADDRESS);
                    if (!TextUtils.isEmpty(username)) {
                        // data2
                        Integer val = cv.getAsInteger(SipAddress.TYPE);
                        int type = val != null ? val : SipAddress.TYPE_OTHER;
                        String label = cv.getAsString(SipAddress.LABEL);
                        label = (String) SipAddress.getTypeLabel(context.getResources(), type, label);

                        JSONObject obj = new JSONObject();
                        obj.put("type", type);
                        obj.put("label", label);
                        obj.put("value", username);

                        array.put(obj);
                    }
                }
            }
            json.put("sip", array);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Scans every row and keeps the last non-null PHOTO blob, so with two photo rows the second
     * wins. With no photo at all, photo stays null and put removes icon.avatar instead of writing
     * it.
     */
    public ContactJsonBuilder putPhoto(List<ContentValues> contentValues) {
        String photo = null;
        try {
            if (contentValues != null && contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    if (cv != null) {
                        byte[] arr = cv.getAsByteArray(Photo.PHOTO);
                        if (arr != null) {
                            // NO_WRAP, so the string has no line breaks.
                            photo = new String(Base64.encode(arr, Base64.NO_WRAP));
                        }
                    }
                }
            }
            json.put("icon.avatar", photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    // Picks the super-primary row, else a primary row with data, else the first row with data, else an empty row
    private ContentValues choosePrimary(List<ContentValues> allCvs) {
        // Best result so far: a primary row that has name data. Once it is set, later rows are
        // checked only for super-primary.
        ContentValues cvReturn = null;

        // First non-primary row with name data, used only when no primary row qualifies.
        ContentValues cvSecondChoice = null;

        for (ContentValues cv : allCvs) {
            if (cv == null) {
                continue;
            }

            // A super-primary row wins at once, even if all its name fields are empty.
            Integer val = cv.getAsInteger(StructuredName.IS_SUPER_PRIMARY);
            if ((val != null) && (val > 0)) {
                return cv;
            }
            if (cvReturn == null) {
                val = cv.getAsInteger(StructuredName.IS_PRIMARY);
                if ((val != null) && (val > 0)) {
                    // A primary row without data is neither picked nor kept as second choice,
                    // because the else branch covers only non-primary rows.
                    if (hasAnyData(cv)) {
                        cvReturn = cv;
                    }
                }
                else if (cvSecondChoice == null) {
                    if (hasAnyData(cv)) {
                        cvSecondChoice = cv;
                    }
                }
            }
        }
        // Worked case: rows A (not primary, given name set), B (primary, empty) and C (primary,
        // display name set) give C. Without C, A is returned, and with no row holding data the
        // result is an empty ContentValues.
        if (cvReturn == null) {
            if (cvSecondChoice == null) {
                // An empty row rather than null, so putName needs no null check and writes no
                // keys.
                cvReturn = new ContentValues();
            } else {
                cvReturn = cvSecondChoice;
            }
        }
        return cvReturn;
    }

    /**
     * True when at least one of the nine name columns that putName writes is non-null and
     * non-empty; whitespace counts as data, since nothing is trimmed.
     */
    private boolean hasAnyData(ContentValues cv) {

        String middleName = cv.getAsString(StructuredName.MIDDLE_NAME);
        String lastName = cv.getAsString(StructuredName.FAMILY_NAME);
        String firstName = cv.getAsString(StructuredName.GIVEN_NAME);
        String phoneticLastName = cv.getAsString(StructuredName.PHONETIC_FAMILY_NAME);
        String phoneticMiddleName = cv.getAsString(StructuredName.PHONETIC_MIDDLE_NAME);
        String displayName = cv.getAsString(StructuredName.DISPLAY_NAME);
        String phoneticFirstName = cv.getAsString(StructuredName.PHONETIC_GIVEN_NAME);
        String prefix = cv.getAsString(StructuredName.PREFIX);
        String suffix = cv.getAsString(StructuredName.SUFFIX);

        return (
                !(TextUtils.isEmpty(lastName)) ||
                        !(TextUtils.isEmpty(middleName)) ||
                        !(TextUtils.isEmpty(firstName)) ||
                        !(TextUtils.isEmpty(prefix)) ||
                        !(TextUtils.isEmpty(suffix)) ||
                        !(TextUtils.isEmpty(phoneticLastName)) ||
                        !(TextUtils.isEmpty(phoneticMiddleName)) ||
                        !(TextUtils.isEmpty(phoneticFirstName)) ||
                        !(TextUtils.isEmpty(displayName))
        );
    }

}
