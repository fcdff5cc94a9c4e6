package com.valvotec.main;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;
import com.valvotec.util.Common;
import java.util.ArrayList;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogEntryFragment extends Common {

	String off_duty_rule = "";

	/**
	 * Writes the end odometer for one inspection and makes sure End_odometer is listed once in
	 * attribute_metadata for that uuid.
	 */
	public void setInspectionOdo(Cursor c, String checkIsInspectioned)
	{
		try
		{
		String uuid = c.getString(c.getColumnIndex("uuid"));
		boolean uuidFound = true;
		
		int count = c.getColumnIndex("End_odometer");
		
		// -1 means the cursor has no End_odometer column, so the else branch adds it to the table
		// first.
		if(count != -1)
        {
      	  if(!checkIsInspectioned.equals(""))
            {
            	// A non-numeric value throws here and is rethrown; zero or negative values are not
            	// written.
            	if(Double.parseDouble(checkIsInspectioned) > 0)
            	{
            		dbAdapter.execSQL("UPDATE IDDLInspection SET End_odometer = " + DatabaseUtils.sqlEscapeString(checkIsInspectioned) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid));
            	}
            }
      	  
      	  int attCount = 0;
      	  Cursor checkAttribute = null;
      	  try
      	  {
      		  checkAttribute = dbAdapter.rawQuery("SELECT * FROM attribute_metadata WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid), null);
      		  checkAttribute.moveToFirst();
      		  // The new attribute takes the next position after the existing rows, e.g. 3 rows
      		  // give position 4.
      		  attCount = checkAttribute.getCount() + 1;
      		  while(!checkAttribute.isAfterLast())
      	  	  {
      			  // no insert needed once End_odometer is already registered
      			  if(checkAttribute.getString(checkAttribute.getColumnIndex("attributeName")).equals("End_odometer"))
      				  uuidFound = false;
      			  checkAttribute.moveToNext();
      	  	  }
      	  }
      	  catch(Exception ex)
      	  {
      		  ex.printStackTrace();
      	  }
      	  finally
      	  {
      		  if(checkAttribute != null && !checkAttribute.isClosed())
	            	checkAttribute.close();
      	  }
      	  
      	  if(uuidFound)
      	  {
      		  try
      		  {
      			  dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES (" + DatabaseUtils.sqlEscapeString(uuid) + ",'End_odometer', '" + attCount + "', 'NUMBER', 'Integer')");
      		  }
      		  catch(SQLException error)
      		  {
      			  error.printStackTrace();
      			  Log.i("ADD COLUMN End_odometer", "End_odometer already exists");
          	  }
      	  }
        }
      	else
      	{
      		try
      		{
      			// ALTER fails if the column already exists; the catch then skips the update and
      			// the metadata insert too.
      			dbAdapter.execSQL("ALTER TABLE IDDLInspection ADD COLUMN End_odometer");
      			dbAdapter.execSQL("UPDATE IDDLInspection SET End_odometer = " + DatabaseUtils.sqlEscapeString(checkIsInspectioned) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid));
      			
      			Cursor attribute = dbAdapter.rawQuery("SELECT * FROM attribute_metadata WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid), null);
        		attribute.moveToFirst();
        		count = attribute.getCount() + 1;
        		
        		dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid, attributeName, position, type, extendedType) VALUES (" + DatabaseUtils.sqlEscapeString(uuid) + ",'End_odometer', '" + count + "', 'NUMBER', 'Integer')");
        		attribute.close();
      		}
      		catch(SQLException error)
      		{
      			error.printStackTrace();
      			Log.i("ADD COLUMN End_odometer", "End_odometer already exists");
      		}
      	}
      	
      	// c is closed only when no exception escapes.
      	c.close();
		}
		catch(Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public boolean getOffDutyTime(String start, String end,String login_cycle_rule)
	{
		try
		{
		boolean flag=true;
		int total=0;
		Cursor previousLog = null;
		Cursor listLog = null;
		ArrayList<String> off_duty = new ArrayList<String>();
		// Start, end and every Start value must match this pattern, or parsing throws and the
		// total stops growing.
		DateTimeFormatter fmt =DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		boolean previous_flag=false;
		boolean is_find=false;
		// 0: no off duty row yet, 1: inside an off duty run, 2: off duty run reaches the last row
		int offduty_state=0;

		try {
			// Only the latest non-deleted row at or before start is read; if it is Off Duty or
			// Sleeper Berth, start is queued first so the off duty run counts from the window
			// start.
			previousLog = dbAdapter.rawQuery("SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND Start <= " + DatabaseUtils.sqlEscapeString(start) + " ORDER BY Start DESC LIMIT 1", null);
			if (previousLog != null && previousLog.moveToFirst()) {
				String log = previousLog.getString(1);
				if (log.equals("Off Duty") ||  log.equals("Sleeper Berth")) {
					off_duty.add(start);
					previous_flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (previousLog != null && !previousLog.isClosed())
				previousLog.close();
		}

		// Rows come newest first, so the off_duty list holds Start values in descending order
		// after any queued start.
		String query = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND Start >= " + DatabaseUtils.sqlEscapeString(start) + " AND Start <= " + DatabaseUtils.sqlEscapeString(end) + " ORDER BY Start DESC";
		try
		{
			listLog = dbAdapter.rawQuery(query, null);
			listLog.moveToFirst();


			while (!listLog.isAfterLast()) {
				// Only the first off duty run that ends in a working row is measured; every later
				// row is skipped.
				if(is_find) {
					listLog.moveToNext();
					continue;
				}
				if (listLog.getString(1).equals("Off Duty") || listLog.getString(1).equals("Sleeper Berth")) {
					off_duty.add(listLog.getString(0));
					listLog.moveToNext();
					if(listLog.isAfterLast())
						offduty_state = 2;
					else
						offduty_state = 1;
				}
				else if(offduty_state != 0)
				{
					off_duty.add(listLog.getString(0));
					is_find=true;
					DateTime a = fmt.parseDateTime(off_duty.get(0));
					DateTime b = fmt.parseDateTime(off_duty.get(off_duty.size() - 1));
					Minutes min = Minutes.minutesBetween(new LocalDateTime(a),new LocalDateTime(b));
					total += min.getMinutes();
					off_duty.clear();
					listLog.moveToNext();
				}
				else
				{
					listLog.moveToNext();
				}
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		} finally 
		{
			if(listLog != null && !listLog.isClosed())
				listLog.close();
		}

		try
		{
			// A run that reaches the last row is measured up to end instead. With previous_flag,
			// index 0 holds start itself, so the first logged Start at index 1 is used.
			if(offduty_state==2 && is_find==false && previous_flag==true)
			{
				DateTime a = fmt.parseDateTime(off_duty.get(1));
				DateTime b = fmt.parseDateTime(end);
				Minutes min = Minutes.minutesBetween(new LocalDateTime(a),new LocalDateTime(b));
				total += min.getMinutes();
			} else if(offduty_state==2 && is_find==false && previous_flag==false)
			{
				DateTime a = fmt.parseDateTime(off_duty.get(0));
				DateTime b = fmt.parseDateTime(end);
				Minutes min = Minutes.minutesBetween(new LocalDateTime(a),new LocalDateTime(b));
				total += min.getMinutes();
			}
			// off_duty_rule is in hours, e.g. "10" allows 600 minutes; an empty rule always leaves
			// flag true. A parse failure here or above is only printed, so flag stays true.
			if(!off_duty_rule.equals("") && total > (Integer.parseInt(off_duty_rule))*60)
			{
				flag=false;
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return flag;
		}
		catch(Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
}
