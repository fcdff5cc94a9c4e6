/*
 * Stores one JSON document from a sync download as a row in a SQLite table named after its content
 * class, creating the table and any missing columns as it goes. Each top-level key is either a
 * fixed metadata field (id, revision, timestamps, owner, coordinates, links, attachments, access
 * lists) or a JSON object describing a typed attribute. Each attribute is converted to text
 * according to its extended type, recorded in attribute_metadata, and added both to an INSERT
 * column/value list and to an UPDATE SET list. After the loop, links go to the link table and the
 * row is inserted or updated. Attachment descriptors are then queued on AttachmentService and its
 * periodic worker is rescheduled.
 */
package com.valvotec.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.main.AttachmentService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOrModifyRecordFromJSON {
    Context context;
    IDDLDbAdapter dbAdapter;
    private ApplicationUtil appUtil;
    private CommonData commonData;
    /**
     * Zone used to turn the UTC created and modified stamps into local wall-clock text. It is
     * fixed when the object is built, so a later ZoneID change only affects new instances.
     */
    private DateTimeZone dateTimeZone;
    private Logger logger;
    /**
     * Formats record coordinates with exactly six decimals and no forced leading zero, so 45.5
     * becomes "45.500000", -122.25 becomes "-122.250000", and 0.5 becomes ".500000".
     */
    DecimalFormat df = new DecimalFormat("###.000000");

    /**
     * Opens the shared database adapter and resolves the user's ZoneID setting into a Joda zone.
     * DateTimeZone.forID throws on an unknown ID, so a bad setting makes construction fail.
     */
    public CreateOrModifyRecordFromJSON(Context context) {
        this.context = context;
        dbAdapter = IDDLDbAdapter.getInstance(context);
        appUtil = new ApplicationUtil(context);
        commonData = new CommonData(context);

        String getZoneID = appUtil.getSetting(context, "ZoneID", "America/Los_Angeles");
        // Settings may hold zone names with spaces; for example "America/New York" becomes
        // "America/New_York" before the lookup.
        getZoneID = getZoneID.replace(" ", "_");
        String ID = appUtil.getTimeZoneId(getZoneID);

        dateTimeZone = DateTimeZone.forID(ID);

        logger = LoggerFactory.getLogger("BB_LOGS");
    }

    /**
     * Used only to stamp the current time when a record lacks created or modified. No zone is set
     * on it, so it prints in the JVM default zone despite the literal Z.
     */
    private SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US);
    /**
     * Parses and prints in UTC. Printing a millisecond value already shifted to local time
     * therefore yields local wall-clock digits followed by a literal Z.
     */
    private DateTimeFormatter dateF = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(DateTimeZone.forID("UTC"));

    /**
     * Synchronized, so calls on one instance run one at a time and the shared formatters are not
     * used concurrently. A recordType of "new" inserts; any other value updates by uuid. All
     * exceptions are caught and printed, so callers get no failure signal, and any rows already
     * deleted or columns already added stay changed.
     */
    public synchronized void createOrModifyRecord(JsonObject record, String sdTableName, String recordType, String currentLongitude,
                                                  String currentLatitude, String source, boolean recordExisted) {
        try {
            // Re-parses each attribute's stored text into an object, because the loop first
            // flattens every entry to a string.
            JsonParser parser = new JsonParser();
            String locationName = "";
            String valueList = "";
            String columnList = "";
            String rev = "", source1 = "";
            String modified = "", created = "";
            String owner = "";
            String latitude = "", longitude = "";
            String contentClass = "";
            String links = "";
            boolean deleted = false;
            String attachments = "";
            String attributeName = "",
                    type = "",
                    extendedType = "",
                    uuid = "",
                    fieldValue = "";
            String mwEditAccess = "";
            String mwViewAccess = "";
            String updateOps = "";
            int position = -1;

            // The uuid is read before the loop so that stale attribute_metadata rows can be
            // deleted under it. The table name falls back to contentClass only when the caller
            // passed an empty name.
            if (record != null) {
                if (record.has("_id")) {
                    uuid = escapeText(record.get("_id").getAsString());
                }
                if ((sdTableName.equals("")) && record.has("contentClass")) {
                    sdTableName = record.get("contentClass").getAsString();
                }
            }

            // Table names use underscores, so a content class "Fuel Purchase" maps to table
            // Fuel_Purchase.
            sdTableName = sdTableName.replaceAll(" ", "_");

            // Vehicle records that fail the validity check are dropped before any table is
            // touched.
            if (sdTableName.equals("Vehicle") && !appUtil.isValidJsonData(record)) {
                logger.info("     Corrupt vehicle record found [Data Download] " + uuid );
                return;
            }

            // Clears this record's attribute metadata and the table's non-default field rows so
            // the loop can rebuild them. This runs before the existence check below, so it also
            // happens when the record is then skipped.
            try {
                commonData.deleteTable("attribute_metadata", "WHERE uuid = '" + uuid + "'");
                String sqlUpdate = "Delete from DefaultFields where Activities='" + escapeText(sdTableName) + "' AND IsDefault=0";
                dbAdapter.execSQL(sqlUpdate);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                if (!appUtil.checkTableExists(sdTableName)) {
                    // Only fixed columns are created here; each attribute column is added later by
                    // ALTER TABLE when it is first seen.
                    String createActivity = "CREATE TABLE " + quoteName(sdTableName) + " ("
                            + "uuid TEXT PRIMARY KEY NOT NULL,"
                            + " rev TEXT,"
                            + " created TEXT NOT NULL,"
                            + " modified TEXT NOT NULL,"
                            + " deleted INTEGER NOT NULL DEFAULT 0,"
                            + " owner TEXT NOT NULL,"
                            + " source TEXT NOT NULL,"
                            + " latitude NUMERIC NOT NULL DEFAULT 0,"
                            + " longitude NUMERIC NOT NULL DEFAULT 0,"
                            + " locationName TEXT,"
                            + " links TEXT,"
                            + " attachments TEXT,"
                            + " MWViewAccess TEXT,"
                            + " MWEditAccess TEXT,"
                            + " synced Text)";

                    dbAdapter.execSQL(createActivity);
                } else {
                    // With recordExisted set, a uuid already present in the table means the record
                    // is left as it is.
                    if (recordExisted && checkIfRecordExist(uuid, sdTableName)) {
                        return;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Gson keeps insertion order, so entries are visited in document order, and count and
            // the coordinate variables follow that order.
            Set<Map.Entry<String, JsonElement>> entries = record.entrySet();
            int count = 0;

            for (Map.Entry<String, JsonElement> entry : entries) {
                String temp = "";
                String key = entry.getKey();
                JsonElement obj = entry.getValue();
                String value = "";

                // Objects and arrays become their JSON text, primitives become their string form,
                // and JSON null becomes an empty string.
                if (!obj.isJsonNull()) {
                    if (obj.isJsonObject() && !obj.isJsonNull()) {
                        value = obj.toString();
                    } else if(obj.isJsonArray()){
                        value = obj.toString();
                    }else{
                        value = obj.getAsString();
                    }
                }

                // Doubling happens before any parsing. Values taken from attribute objects later
                // therefore already carry the doubled quotes needed inside SQL literals; for
                // example it's becomes it''s.
                value = value.replaceAll("'", "''");

                // These keys fill fixed columns and skip attribute handling. Every other key falls
                // through and is treated as an attribute descriptor.
                switch (key) {
                    case "locationName":
                        locationName = value;
                        continue;
                    case "modified":
                        modified = value;
                        continue;
                    case "_rev":
                        rev = value;
                        continue;
                    case "source":
                        source1 = value;
                        continue;
                    case "_id":
                        uuid = value;
                        continue;
                    case "created":
                        created = value;
                        continue;
                    case "owner":
                        owner = value;
                        continue;
                    case "longitude":
                        longitude = value;
                        continue;
                    case "latitude":
                        latitude = value;
                        continue;
                    case "contentClass":
                        contentClass = value;
                        continue;
                    case "_attachments":
                        attachments = value;
                        continue;
                    case "links":
                        links = value;
                        continue;
                    case "MWEditAccess":
                        mwEditAccess = value;
                        continue;
                    case "MWViewAccess":
                        mwViewAccess = value;
                        continue;
                    case "deleted":
                        // Reads the boolean from the raw element rather than the quote-escaped
                        // string.
                        deleted = entry.getValue().getAsBoolean();
                        continue;
                }

                // One-based count of attribute entries, used as the default position.
                count++;
                // A non-metadata value that is not a JSON object throws here. The outer catch then
                // abandons the rest of the record, so no row is written.
                JsonObject typeObj = parser.parse(value).getAsJsonObject();

                if (typeObj.has("attributeName")) {
                    attributeName = typeObj.get("attributeName").getAsString();
                }
                if (typeObj.has("type")) {
                    type = typeObj.get("type").getAsString();
                }
                if (typeObj.has("extendedTypeName")) {
                    extendedType = typeObj.get("extendedTypeName").getAsString();
                }
                // The value is read the same way as top-level entries. A missing or null value
                // leaves temp empty.
                boolean hasValue = typeObj.has("value");
                if (hasValue) {
                    JsonElement element = typeObj.get("value");
                    if (!element.isJsonNull()) {
                        if (element.isJsonObject() && !element.isJsonNull()) {
                            temp = element.toString();
                        } else if(element.isJsonArray()){
                            temp = element.toString();
                        }else{
                            temp = element.getAsString();
                        }
                    }
                }

                if (attributeName == null || attributeName.equals("")) {
                    continue;
                }

                attributeName = attributeName.replace(" ", "_");

                // Renames incoming attribute names to the column names these two tables use.
                if (sdTableName.equals("Expense") && extendedType.equals("Boolean")
                        && attributeName.equals("Taxes_Paid?")) {
                    attributeName = "Tax_Paid";
                }

                if (sdTableName.equals("IFTA")) {
                    if (attributeName.equals("Equipment"))
                        attributeName = "Equipment_Number";
                }

                // Each name gets a leading comma so the list can be appended directly after the
                // fixed INSERT columns, for example ", 'Odometer' , 'Fuel' ".
                columnList = columnList + ", '" + attributeName + "' ";

                String val = "";

                // This is a substring test on the whole descriptor text. Spaces in the value
                // become underscores here and are turned back into spaces when the SQL is built.
                if (typeObj.toString().contains("value")) {
                    val = temp.replace(" ", "_");
                }

                String removable = "";
                String isSticky = "";
                String isDefault = "";

                // Looks up this field's flags in DefaultFields. When no row is available, the
                // field is treated as removable, not sticky and not default.
                Cursor c = dbAdapter.rawQuery("SELECT extendedtype, Removable, IsDefault, "
                        + "isSticky FROM DefaultFields WHERE Activities ='" + escapeText(sdTableName) + "'"
                        + " AND name = '" + attributeName.replace(" ", "_") + "'", null);
                if (c.isFirst()) {
                    // Date and time values skip the underscore substitution, so their text is
                    // stored unchanged.
                    if (extendedType.equals("Date and time")
                            && typeObj.toString().contains("value")) {
                        val = temp;
                    }
                    removable = c.getString(c.getColumnIndex("Removable"));
                    isSticky = c.getString(c.getColumnIndex("isSticky"));
                    isDefault = c.getString(c.getColumnIndex("IsDefault"));
                } else {
                    if (extendedType.equals("Date and time")) {
                        val = temp;
                    }
                    removable = "1";
                    isSticky = "0";
                    isDefault = "0";
                }
                c.close();

                System.out.println(" AttributeName = " + attributeName);

                // Driver-information attributes also update app settings. An empty Time_Zone
                // stores the device's default zone ID as ZoneID, and Default_Ruleset is passed on
                // to appUtil.
                if (sdTableName.equals("IDDLDriverInformation")) {
                    if (attributeName.equals("Time_Zone")) {
                        if (temp.equals("")) {
                            appUtil.setSetting(context, "ZoneID", DateTimeZone.getDefault().getID());
                        } else {
                            appUtil.setSetting(context, "ZoneID", temp);
                        }
                    } else if (attributeName.equals("Default_Ruleset")) {
                        appUtil.setDefaultRuleset(temp);
                    }
                }

                // A missing position becomes -1, which is replaced by count further down.
                position = typeObj.has("position") ? typeObj.get("position").getAsInt() : -1;
                // Restores an encoded hash sign, so "Unit_%23" becomes "Unit_#".
                attributeName = attributeName.replace(" ", "_").replace("%23", "#");
                type = type.replace(" ", "_");
                extendedType = extendedType.replace(" ", "_");

                // fieldValue falls back to the raw value when a Boolean value is not recognised
                if (extendedType.equals("Location")) {
                    // Builds [lat, long, "name", currentLongitude, currentLatitude], with the
                    // record's coordinates at six decimals. For example latitude 45.5, longitude
                    // -122.25 and val Depot give [45.500000,-122.250000, "Depot", ...]. The
                    // coordinates come only from keys visited before this entry, and a value
                    // already containing "[" is kept as it is.
                    if (val != null && !val.contains("[")) {
                        if (!latitude.equals("") && latitude != null) {
                            fieldValue = "[" + df.format(Double.parseDouble(latitude)) + ","
                                    + df.format(Double.parseDouble(longitude)) + ", " +
                                    "\"" + val + "\", " + currentLongitude + ", "
                                    + currentLatitude + "]";
                        } else {
                            fieldValue = "[0.0,0.0, " +
                                    "\"" + val + "\", " + 0.0 + ", "
                                    + 0.0 + "]";
                        }
                    } else {
                        fieldValue = val;
                    }
                } else if (extendedType.equals("Boolean")) {
                    // Normalises Yes/No and 1/0 to the digits "1" and "0".
                    if (val.equals("No") || val.equals("0")) {
                        fieldValue = "0";
                    } else if (val.equals("Yes") || val.equals("1")) {
                        fieldValue = "1";
                    } else {
                        fieldValue = val;
                    }
                } else if (extendedType.equals("Weight")) {
                    String[] arr = val.split(" ");
                    if (arr.length > 1) {
                        fieldValue = "[\"" + arr[arr.length - 1] + "\"," + arr[0] + "]";
                    } else {
                        fieldValue = val;
                    }
                } else if (extendedType.equals("Money")) {
                    String[] arr = val.split(" ");
                    if (arr.length > 1) {
                        fieldValue = "[\"" + arr[arr.length - 1] + "\"," + arr[0] + "]";
                    } else {
                        fieldValue = val;
                    }
                } else if (extendedType.equals("Distance")) {
                    String[] arr = val.split(" ");
                    if (arr.length > 1) {
                        fieldValue = "[\"" + arr[arr.length - 1] + "\"," + arr[0] + "]";
                    } else {
                        fieldValue = val;
                    }
                } else if (extendedType.equals("Quantity")) {
                    String[] arr = val.split(" ");
                    if (arr.length > 1) {
                        fieldValue = "[\"" + arr[arr.length - 1] + "\"," + arr[0] + "]";
                    } else {
                        fieldValue = val;
                    }
                } else {
                    fieldValue = val;
                }

                // Time zone columns hold the ID returned by getTimeZoneId for the underscored
                // name, which matches how the constructor resolves ZoneID.
                if (attributeName.equals("Time_Zone")) {
                    val = val.replace(" ", "_");
                    fieldValue = appUtil.getTimeZoneId(val);
                }

                // valueList and updateOps grow in the same order as columnList, which keeps INSERT
                // columns and values aligned. Update values get underscores turned back into
                // spaces here; the insert list gets the same change as a whole when the INSERT is
                // built.
                if (fieldValue != null) {
                    valueList = valueList + ", '" + fieldValue + "' ";
                    updateOps = updateOps + ", " + quoteName(attributeName) + "='" + fieldValue.replace("_", " ") + "' ";
                } else {
                    valueList = valueList + ", '" + fieldValue + "' ";
                    updateOps = updateOps + ", " + quoteName(attributeName) + "='" + fieldValue + "' ";
                }


                // Only fields flagged removable are written back to DefaultFields.
                try {
                    if (removable.equals("1")) {
                        if (isDefault.equals("1")) {
                            String sqlUpdate = "Update DefaultFields set isSticky=" + isSticky
                                    + " where Activities='" + escapeText(sdTableName) + "' AND name='"
                                    + attributeName + "'";
                            dbAdapter.execSQL(sqlUpdate);
                        } else if (isSticky.equals("1")) {
                            String sqlUpdate = "INSERT INTO DefaultFields (Activities, name, type,"
                                    + " extendedtype, val, Removable, IsDefault, isSticky) VALUES"
                                    + "('" + escapeText(sdTableName) + "','" + attributeName + "','" + type
                                    + "','" + extendedType.replace("_", " ") + "'"
                                    + ",'',1,0,1)";
                            dbAdapter.execSQL(sqlUpdate);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Example: the third attribute entry with no position is stored at position 3.
                if (position == -1) {
                    position = count;
                }

                try {
                    // One metadata row is written per attribute. The extended type is stored with
                    // spaces, so "Date_and_time" is written as "Date and time".
                    String selectQuery = "INSERT INTO attribute_metadata(uuid, attributeName, position, type, extendedType) VALUES('" + uuid + "','" + attributeName + "', '" + position + "', '" + type + "', '" + extendedType.replace("_", " ") + "')";
                    dbAdapter.execSQL(selectQuery);

                    try {
                        // Probes whether the column exists. Any failure is taken to mean it does
                        // not, and it is added as Text. This must run before the final INSERT or
                        // UPDATE, which names the column.
                        String query = "SELECT [" + attributeName + "] FROM " + quoteName(sdTableName);
                        dbAdapter.rawQuery(query, null).close();
                    } catch (Exception e) {
                        System.out.println("===================================");
                        e.printStackTrace();
                        System.out.println("===================================");
                        String addColumnQuery = "ALTER TABLE " + quoteName(sdTableName) + " ADD COLUMN " + quoteName(attributeName) + " Text";
                        dbAdapter.execSQL(addColumnQuery);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // records without a content class are not stored
            if (contentClass == null || contentClass.equals(""))
                return;

            // Each stamp is parsed as UTC, shifted by the user's zone and printed back with the
            // UTC formatter. With a zone eight hours behind UTC, 10:00 is stored as 02:00 with a
            // trailing Z. A parse failure stops the conversion, so later stamps in this block keep
            // their raw text.
            String dateTimeNow;
            try {
                DateTime currentDateTime = new DateTime(DateTimeZone.forID("GMT"));
                if (created.equals("")) {
                    dateTimeNow = dateFormatGmt.format(new java.util.Date());
                    created = dateTimeNow;
                } else {
                    DateTime dateTime = dateF.parseDateTime(created);
                    long instant1 = dateTimeZone.convertUTCToLocal(dateTime.getMillis());
                    created = dateF.print(instant1);
                }
                if (!modified.equals("")) {
                    DateTime dateTime = dateF.parseDateTime(modified);
                    long instant1 = dateTimeZone.convertUTCToLocal(dateTime.getMillis());
                    modified = dateF.print(instant1);
                } else {
                    dateTimeNow = dateFormatGmt.format(new java.util.Date());
                    modified = dateTimeNow;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Missing coordinates fall back to the last values saved in settings.
            if (longitude.equals("")) {
                longitude = appUtil.getSetting(context, "Longitude", "");
            }
            if (latitude.equals("")) {
                latitude = appUtil.getSetting(context, "Latitude", "");
            }

            // Each link key, with its digits removed, names the related table; for example
            // "Vehicle2" gives Vehicle. Activity records store the linked id first and their own
            // uuid second, while all other tables store their own uuid first. Entries with a blank
            // value or a blank uuid are skipped.
            if (!links.equals("")) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(links);
                    Iterator<String> jsonIterator = jsonObject.keys();
                    while (jsonIterator.hasNext()) {
                        String key = jsonIterator.next();
                        String relatedTable = key.replaceAll("[0-9]", "");
                        String value = jsonObject.getString(key);
                        if (value != null) {
                            try {
                                if (!value.trim().equals("") && uuid != null) {
                                    if (!uuid.trim().equals("")) {
                                        if (sdTableName.equals("Activity")) {

                                            dbAdapter.execSQL("INSERT OR REPLACE INTO link "
                                                    + "VALUES('" + value.trim() + "', '"
                                                    + uuid + "', '" + relatedTable.trim() + "')");
                                        } else {
                                            dbAdapter.execSQL("INSERT OR REPLACE INTO link "
                                                    + "VALUES('" + uuid + "', '"
                                                    + value.trim() + "', '"
                                                    + relatedTable.trim() + "')");
                                        }
                                    }
                                }
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // New rows are marked synced='1', followed by the attribute columns gathered in
                // the loop. Underscores in the whole value list are turned back into spaces.
                if (recordType.equals("new")) {
                    String q = "INSERT INTO " + quoteName(sdTableName) + " ('uuid', 'rev', 'created',"
                            + " 'modified', 'owner', 'source', 'latitude', 'longitude',"
                            + " 'locationName', 'synced', 'attachments', 'links', 'deleted',"
                            + " MWEditAccess, MWViewAccess " + columnList + ") VALUES ('" + uuid
                            + "','" + rev + "','" + created + "','" + modified + "', '" + owner
                            + "','" + source1 + "', '" + latitude + "', '" + longitude + "', '"
                            + locationName + "', '" + "1" + "', '" + attachments + "','"
                            + links + "'," + (deleted ? 1 : 0) + ",'" + mwEditAccess + "'," +
                            "'" + mwViewAccess + "'" + valueList.replace("_", " ") + ")";
                    dbAdapter.execSQL(q);
                } else {
                    // Updates never touch created, owner, source or coordinates. The access lists
                    // are rewritten only for Vehicle and Load.
                    if (sdTableName.equals("Vehicle") || sdTableName.equals("Load")) {
                        updateOps = updateOps + ", [MWEditAccess] = '" + mwEditAccess
                                + "', [MWViewAccess] = '" + mwViewAccess + "'";
                    }
                    dbAdapter.execSQL("UPDATE " + quoteName(sdTableName) + " SET modified = '" + modified
                            + "', synced = '" + "1" + "'"
                            + "," + "locationName = '" + locationName + "', rev='"
                            + rev + "' , attachments = '"
                            + attachments + "', links = '"
                            + links + "', deleted = "
                            + (deleted ? 1 : 0) + updateOps
                            + " WHERE uuid = '" + uuid + "'");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Backslashes are removed before parsing. Each key is a file name whose object must
            // carry content_type, and a parse failure here goes to the outer catch after the row
            // is already written.
            if (!TextUtils.isEmpty(attachments) && !(attachments.length() == 0)) {
                attachments = attachments.replace("\\", "");
                JSONObject jsonObject = new JSONObject(attachments);
                String Key1;
                Iterator iterate = jsonObject.keys();
                while (iterate.hasNext()) {
                    AttachmentInfo attachmentInfo = new AttachmentInfo();
                    attachmentInfo.setRecordUuid(uuid);
                    Key1 = (String) iterate.next();
                    attachmentInfo.setFilename(Key1);
                    String contentType = new JSONObject(jsonObject.getString(Key1)).
                            getString("content_type");
                    attachmentInfo.setContentType(contentType);
                    // The list is a static shared with AttachmentService, so entries from every
                    // processed record accumulate there until the worker consumes them.
                    AttachmentService.attachmentList.add(attachmentInfo);
                }
                if (AttachmentService.attachmentList.size() > 0) {
                    // The caller's source argument is replaced by the stored SOURCE setting for
                    // the worker's input.
                    source = appUtil.getSetting(context, "SOURCE", "");
                    String password = appUtil.getSetting(context, "PASSWORD", "");
                    Data data = new Data.Builder().putString("source", source).putString("password", password).build();

                    // The running worker is stopped first, and the REPLACE policy then swaps in a
                    // new periodic request under the same unique name. Fifteen minutes is the
                    // shortest interval WorkManager allows for periodic work.
                    AttachmentService.stopAttachmentWorker();

                    PeriodicWorkRequest periodicWork =
                            new PeriodicWorkRequest.Builder(AttachmentService.class, 15, TimeUnit.MINUTES)
                                    .addTag("AttachmentService")
                                    .setInputData(data)
                                    .build();

                    WorkManager.getInstance().enqueueUniquePeriodicWork("AttachmentService", ExistingPeriodicWorkPolicy.REPLACE, periodicWork);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one row in the table has this uuid.
     */
    private boolean checkIfRecordExist(String uuid, String tableName) {
        String selectQuery = "SELECT * FROM " + quoteName(tableName) + " WHERE uuid = '" + uuid + "'";
        Cursor cursor = dbAdapter.rawQuery(selectQuery, null);
        Boolean recordExisted = cursor.getCount() > 0 ? true : false;
        cursor.close();
        return recordExisted;
    }

    /**
     * Doubles single quotes for use inside SQL string literals, so it's becomes it''s.
     */
    private static String escapeText(String text) {
        return text.replace("'", "''");
    }

    /**
     * Wraps an identifier in double quotes and doubles any inner double quote, so Fuel"Log becomes
     * "Fuel""Log".
     */
    private static String quoteName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
