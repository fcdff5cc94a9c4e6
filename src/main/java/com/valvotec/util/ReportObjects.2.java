package com.valvotec.util;
import android.database.Cursor;
import android.util.SparseArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportObjects {

	private static IDDLDbAdapter dbAdapter;
	private boolean inspectionFailureTableExists = false;
	private boolean linkTableExists = false;
	private boolean loadTableExists = false;

	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	public ArrayList<HashMap<String, String>> getLoadDataList(String pickUpStart,String pickUpEnd,String actualPickUpStart,String actualPickUpEnd,String insDateAsLocal, String orderClause) {
		String ldsql = "";
		getSetting("OWNER ", "");

		Cursor ldc = null;
		ArrayList<HashMap<String, String>> loadDataList = new ArrayList<HashMap<String, String>>();

		try {

			ArrayList<HashMap<String, String>> loadDataList3 = new ArrayList<HashMap<String, String>>();

			if(loadTableExists){
				ldsql = "SELECT '' AS uuid, Shipper, Commodities, Documents, Actual_PickUp AS "
						+ "Date FROM Load WHERE deleted != 1 AND Actual_PickUp != '2222-01-01T23:59:59.000Z' AND "
						+ "(strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', "+actualPickUpStart+") AND "
						+ "strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', "+actualPickUpEnd+")) "
						+ "EXCEPT SELECT '' AS uuid, Shipper, Commodities, Documents, "
						+ "PickUp AS Date FROM Load WHERE deleted != 1 AND "
						+ "(strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', "+pickUpStart+") AND "
						+ "strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', "+pickUpEnd+")) ORDER BY Date " + orderClause;

				ldc = dbAdapter.rawQuery(ldsql, new String[] { insDateAsLocal, insDateAsLocal, insDateAsLocal, insDateAsLocal });

				ldc.moveToFirst();

				while (ldc.isAfterLast() == false) {
					HashMap<String, String> loadMap = new HashMap<String, String>();
					loadMap.put("Documents", ldc.getString(ldc.getColumnIndex("Documents")));
					loadDataList3.add(loadMap);
					ldc.moveToNext();
				}
				ldc.close();

				loadDataList.addAll(loadDataList3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loadDataList;
	}

	//Method for Failed Items List 
	public String getFailedItemList(ArrayList<HashMap<String, String>> list, String dateStr,String timeZone, Map<String, String> notesInspectionMap,java.util.Properties properties){
		String temp = "";
		String owner = getSetting("OWNER ", "");

		if(list.size() > 0){
			String equipColor;
			float LOAD_FAILEDLIST_COL_TOP;
			float LOAD_CHECK_COL_LEFT;
			float LOAD_INSPECTIONTYPE_COL_LEFT;
			float LOAD_INSPECTIONITEM_COL_LEFT;
			float LOAD_INSPECTIONRMRK_COL_LEFT;
			float LOAD_FAILEDLIST_ROW_HEIGHT;
			int LOAD_REMARK_MIN_ROWS;
			int LOAD_REMARK_MAX_ROWS;

			equipColor =  properties.getProperty("Col_Font_Size") == null ? "" : properties.getProperty("Col_Font_Size");
			LOAD_CHECK_COL_LEFT = properties.getProperty("EquipName_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("EquipName_Col_Left"));
			LOAD_INSPECTIONTYPE_COL_LEFT = properties.getProperty("EquipType_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("EquipType_Col_Left"));
			LOAD_INSPECTIONITEM_COL_LEFT = properties.getProperty("FailedItem_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("FailedItem_Col_Left"));
			LOAD_INSPECTIONRMRK_COL_LEFT = properties.getProperty("InspectionRemark_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("InspectionRemark_Col_Left"));
			LOAD_FAILEDLIST_COL_TOP = properties.getProperty("FailedList_Col_Top") == null ? -1 : Float.parseFloat(properties.getProperty("FailedList_Col_Top"));
			LOAD_FAILEDLIST_ROW_HEIGHT = properties.getProperty("FailedItem_List_Row_Height") == null ? 0 : Float.parseFloat(properties.getProperty("FailedItem_List_Row_Height"));
			LOAD_REMARK_MIN_ROWS = properties.getProperty("FailedItem_List_Min_Rows") == null ? 0 : Integer.parseInt(properties.getProperty("FailedItem_List_Min_Rows"));
			LOAD_REMARK_MAX_ROWS = properties.getProperty("FailedItem_List_Max_Rows") == null ? 0 : Integer.parseInt(properties.getProperty("FailedItem_List_Max_Rows"));

			HashMap<String, String> uuidHashMap = new HashMap<String, String>();
			float yDist = 0;
			boolean isPageBreakPrinted = false;
			temp = "";

			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> hmap = list.get(i);

				//Get Inspection Date
				String isqlDate = convertGMTtoLocal(hmap.get("Date"),"yyyy-MM-dd",timeZone);

				String insql1 = "SELECT uuid,Location,Shipper,Commodities,Documents,Type, Observation FROM "
						+ "IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d',"+dateStr+") = ? AND Type = 'Load Check' AND Owner = ? "
						+ "ORDER BY Date ASC";

				Cursor inspectionDetailCursor = dbAdapter.rawQuery(insql1, new String[] { isqlDate, owner });
				inspectionDetailCursor.moveToFirst();
				String previousUuid = "";
				int count2 = 0;
				int count1 = 0;
				// Load check rows and page breaks, appended after the failed items of this entry
				String loadTemp = "";

				for (int j = 0; j < inspectionDetailCursor.getCount(); j++) {

					String inspectionUuid = inspectionDetailCursor.getString(0);
					if (!uuidHashMap.containsKey(inspectionUuid)&& (!previousUuid.equals(inspectionUuid))) {

						String sql2 = "SELECT v.Name, v.uuid FROM Vehicle v, link l WHERE v.deleted != 1 AND "
								+ "v.uuid = l.destination_uuid AND l.source_uuid = ?"
								+ " AND l.name = 'Vehicle'";

						Cursor linkedSourceTableCursor = dbAdapter.rawQuery(sql2, new String[] { inspectionUuid });
						linkedSourceTableCursor.moveToFirst();

						for (int k = 0; k < linkedSourceTableCursor.getCount(); k++) {
							String vehicleName = linkedSourceTableCursor.getString(0);

							// After a page break the rows restart near the top of the new page
							if (isPageBreakPrinted && (LOAD_FAILEDLIST_COL_TOP > 20)) {
								count1 = 0;
								LOAD_FAILEDLIST_COL_TOP = 20;
							}
							yDist = count1 * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP;
							if (LOAD_CHECK_COL_LEFT > -1) {
								loadTemp = loadTemp+ "<div style='position: absolute; left: "
										+ LOAD_CHECK_COL_LEFT + "; top: "
										+ yDist + "'>"
										+ " <span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ vehicleName+ "</span> </div>";
							}
							if (LOAD_INSPECTIONTYPE_COL_LEFT > -1) {
								String sql = "WHERE Name = '"+ escapeLiteral(vehicleName) + "'";
								String type = getvalue("Type", "Vehicle", sql);
								loadTemp = loadTemp+ "<div style='position: absolute; left: "
										+ LOAD_INSPECTIONTYPE_COL_LEFT + "; top: "
										+ yDist + "'>"
										+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ type + "</span></div>";
							}
							if (LOAD_INSPECTIONITEM_COL_LEFT > -1) {
								loadTemp =  loadTemp + "<div style='position: absolute; left: "
										+ LOAD_INSPECTIONITEM_COL_LEFT	+ "; top: "
										+ yDist + "'>"
										+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ "Load Check" + "</span></div>";
							}
							if (LOAD_INSPECTIONRMRK_COL_LEFT > -1) {
								loadTemp = loadTemp
										+ "<div style='position: absolute; left: "
										+ LOAD_INSPECTIONRMRK_COL_LEFT	+ "; top: "
										+ yDist
										+ "'>"
										+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ inspectionDetailCursor.getString(inspectionDetailCursor.getColumnIndex("Observation")) + "</span></div>";
							} 
							if (count2 < LOAD_REMARK_MAX_ROWS && isPageBreakPrinted == false) {
								if (count1 >= LOAD_REMARK_MIN_ROWS && count1 == count2) {
									loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
									isPageBreakPrinted = true;
								}
							}
							else if (isPageBreakPrinted == false && count1 == (LOAD_REMARK_MAX_ROWS-1)) {
								loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
								isPageBreakPrinted = true;
							}

							count2++;
							linkedSourceTableCursor.moveToNext();
							count1++;
						}								
						linkedSourceTableCursor.close();		

						uuidHashMap.put(inspectionUuid, inspectionUuid);
						previousUuid = inspectionUuid;
					}						
					inspectionDetailCursor.moveToNext();
				}
				inspectionDetailCursor.close();

				//Start Fail Item List 
				int linesCount2;
				if (linkTableExists && inspectionFailureTableExists) {
					String sql = "SELECT DISTINCT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle'";

					Cursor linkedSourceTableCursor =  dbAdapter.rawQuery(sql, new String[] { hmap.get("Uuid") });
					linkedSourceTableCursor.moveToFirst();
					if (linkedSourceTableCursor.getCount() > 0) {
						linesCount2 = 0;
						while (!linkedSourceTableCursor.isAfterLast()) {

							String equpmentUUID = linkedSourceTableCursor.getString(0);

							String failedQuery = 	"SELECT DISTINCT f.Equipment_Name, f.Name, f.Remark "
									+ "FROM IDDLInspectionFailure f, link l "
									+ "WHERE f.deleted != 1 AND "
									+ "f.uuid = l.destination_uuid AND "
									+ "l.source_uuid = ? AND "
									+ "l.name = 'IDDLInspectionFailure'"
									+ "AND f.links LIKE '%' || ? || '%'";

							Cursor failedItemCursor =  dbAdapter.rawQuery(failedQuery, new String[] { equpmentUUID, hmap.get("Uuid") });

							failedItemCursor.moveToFirst();
							linesCount2 = failedItemCursor.getCount();

							int linesCount1 = 0;
							int rowCount = 0;
							while (linesCount1 < failedItemCursor.getCount()) {

								if (isPageBreakPrinted && LOAD_FAILEDLIST_COL_TOP > 20) {
									rowCount = 0;
									LOAD_FAILEDLIST_COL_TOP = 20;
								}

								float failYDist;
								if(temp.contains("Non-Failure Observation</span>")){
									failYDist = (rowCount+1) * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP + yDist;
								}else{
									failYDist = rowCount * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP + yDist;
								}
								if (LOAD_CHECK_COL_LEFT > -1) {
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_CHECK_COL_LEFT + "; top: "
											+ failYDist + "'>"
											+ " <span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+ failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name"))+ "</span> </div>";
								}
								if (LOAD_INSPECTIONTYPE_COL_LEFT > -1) {
									String equipmentName = failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name"));
									String sql1 = "WHERE Name = '" + escapeLiteral(equipmentName)+ "'";
									String type = getvalue("Type","Vehicle", sql1);
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_INSPECTIONTYPE_COL_LEFT + "; top: "
											+ failYDist + "'>"
											+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+ type + "</span></div>";
								}
								if (LOAD_INSPECTIONITEM_COL_LEFT > -1) {
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_INSPECTIONITEM_COL_LEFT + "; top: "
											+ failYDist + "'>"
											+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Name")) + "</span></div>";
								}
								if (LOAD_INSPECTIONRMRK_COL_LEFT > -1) {
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_INSPECTIONRMRK_COL_LEFT + "; top: "
											+ failYDist 
											+ "'>"
											+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Remark")) + "</span></div>";
								}
								if(failedItemCursor.getCount() < LOAD_REMARK_MAX_ROWS  && isPageBreakPrinted == false){
									if (linesCount1 >= LOAD_REMARK_MIN_ROWS && linesCount1 == (failedItemCursor.getCount()-1)) {
										loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
										isPageBreakPrinted = true;
									}
								}else if(isPageBreakPrinted == false && linesCount1 == (LOAD_REMARK_MAX_ROWS-1)) {
									loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
									isPageBreakPrinted = true;
								}
								failedItemCursor.moveToNext();
								linesCount1++;
								rowCount++;
							}
							failedItemCursor.close();
							linkedSourceTableCursor.moveToNext();
						}
					} else {
						linesCount2 = 0;
					}
					linkedSourceTableCursor.close();
				} else {
					linesCount2 = 0;
				}
				//End Fail Item List

				if (!loadTemp.equals("")) {
					LOAD_FAILEDLIST_COL_TOP = 0;
				}
				float rowYDist;
				if (linesCount2 == 0) {
					rowYDist = LOAD_FAILEDLIST_COL_TOP + LOAD_FAILEDLIST_ROW_HEIGHT + yDist;
				} else {
					linesCount2++;
					rowYDist = linesCount2 * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP + yDist;
				}

				String observation = hmap.get("Observation");	
				if((!temp.contains("Non-Failure Observation</span>") && !observation.equals(""))
						|| (!temp.contains("Non-Failure Observation</span>") && i == list.size()-1)){
					if (LOAD_CHECK_COL_LEFT > -1) {
						temp = temp+ "<div style='position: absolute; left: "+ LOAD_CHECK_COL_LEFT+ "; top: "+ rowYDist
								+ "'> "+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
								+ "-" + "</span> </div>";
					}
					if (LOAD_INSPECTIONTYPE_COL_LEFT > -1) {
						temp = temp+ "<div style='position: absolute; left: "+ LOAD_INSPECTIONTYPE_COL_LEFT + "; top: "+ rowYDist + "'>"
								+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"+"-" + "</span></div>";
					}
					if (LOAD_INSPECTIONITEM_COL_LEFT > -1) {
						temp = temp+ "<div style='position: absolute; left: "+ LOAD_INSPECTIONITEM_COL_LEFT + "; top: "+ rowYDist + "'>"
								+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"+"Non-Failure Observation" + "</span></div>";
					}
					if (LOAD_INSPECTIONRMRK_COL_LEFT > -1) {
						temp = temp
								+ "<div style='position: absolute; left: "
								+ LOAD_INSPECTIONRMRK_COL_LEFT + "; top: "
								+ rowYDist + "'>"
								+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"+ observation
								+ "</span></div>";
					}
				}

				if (!loadTemp.equals("")) {
					temp = temp + loadTemp;
				}
			} //end of for loop		
		}
		return temp;	
	}

	//Method is used to print Failed Items List 
	public String getFailedItemListForInspectionDate(String insDate, String dateType,String reportType, SparseArray<String> preLoadInsUUIDArr,java.util.Properties properties){
		String temp = "";
		String equipColor =  properties.getProperty("Col_Font_Size") == null ? "" : properties.getProperty("Col_Font_Size");
		float PRETRI_FAILEDLIST_COL_TOP = -1; 
		float PRETRI_INSPECTIONDATE_COL_LEFT= -1;
		float PRETRI_INSPECTIONTIME_COL_LEFT = -1;
		float PRETRI_INSPECTIONLOCATION_COL_LEFT = -1;
		float PRETRI_INSPECTIONRMRK_COL_LEFT = -1;
		float PRETRI_FAILEDLIST_ROW_HEIGHT= 0;

		if(reportType.equals("Pre-trip")){
			PRETRI_INSPECTIONDATE_COL_LEFT = properties.getProperty("EquipName_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("EquipName_Col_Left"));
			PRETRI_INSPECTIONTIME_COL_LEFT = properties.getProperty("EquipType_Col_Left") == null ? -1  : Float.parseFloat(properties.getProperty("EquipType_Col_Left"));
			PRETRI_INSPECTIONLOCATION_COL_LEFT = properties.getProperty("FailedItem_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("FailedItem_Col_Left"));
			PRETRI_INSPECTIONRMRK_COL_LEFT = properties.getProperty("InspectionRemark_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("InspectionRemark_Col_Left"));
			PRETRI_FAILEDLIST_COL_TOP = properties.getProperty("FailedList_Col_Top") == null ? -1 : Float.parseFloat(properties.getProperty("FailedList_Col_Top"));
			PRETRI_FAILEDLIST_ROW_HEIGHT = properties.getProperty("FailedItem_List_Row_Height") == null ? 0 : Float.parseFloat(properties.getProperty("FailedItem_List_Row_Height"));
		} else if(reportType.equals("Post-trip")){
			PRETRI_INSPECTIONDATE_COL_LEFT = properties.getProperty("Post_EquipName_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("Post_EquipName_Col_Left"));
			PRETRI_INSPECTIONTIME_COL_LEFT = properties.getProperty("Post_EquipType_Col_Left") == null ? -1  : Float.parseFloat(properties.getProperty("Post_EquipType_Col_Left"));
			PRETRI_INSPECTIONLOCATION_COL_LEFT = properties.getProperty("Post_FailedItem_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("Post_FailedItem_Col_Left"));
			PRETRI_INSPECTIONRMRK_COL_LEFT = properties.getProperty("Post_InspectionRemark_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("Post_InspectionRemark_Col_Left"));
			PRETRI_FAILEDLIST_COL_TOP = properties.getProperty("Post_FailedList_Col_Top") == null ? -1 : Float.parseFloat(properties.getProperty("Post_FailedList_Col_Top"));
			PRETRI_FAILEDLIST_ROW_HEIGHT = properties.getProperty("Post_FailedItem_List_Row_Height") == null ? 0 : Float.parseFloat(properties.getProperty("Post_FailedItem_List_Row_Height"));
		}

		if(inspectionFailureTableExists){
			String []arrylst = null;
			int size = 0;
			for (int i = 0; i < preLoadInsUUIDArr.size(); i++) {
				String value = (preLoadInsUUIDArr.get(i) != null) ? preLoadInsUUIDArr.get(i):"";
				if(value.contains(",")){
					arrylst = value.split(",");
				}
				if(arrylst != null && inspectionPassOrFail(arrylst[1]).equals("Fail"))
				{
					String sql1 = "SELECT DISTINCT f.Equipment_Name,f.Name, f.Remark FROM IDDLInspectionFailure f, link l WHERE f.deleted != 1 AND f.uuid = l.destination_uuid AND l.source_uuid = ? AND l.name = 'IDDLInspectionFailure'";

					Cursor failedItemCursor =  dbAdapter.rawQuery(sql1, new String[] { arrylst[1] });
					failedItemCursor.moveToFirst();
					size = i + failedItemCursor.getCount();
					int count1 = 0;
					for (int j = 0; j < failedItemCursor.getCount(); j++) {

						float yDist = ((i+count1) * PRETRI_FAILEDLIST_ROW_HEIGHT) + PRETRI_FAILEDLIST_COL_TOP + 0.0f;
						if (PRETRI_INSPECTIONDATE_COL_LEFT > -1) {
							temp = temp	+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONDATE_COL_LEFT	+ "; top: "
									+ yDist
									+ "'>"	+ " <span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name")) + "</span> </div>";
						} 
						if (PRETRI_INSPECTIONTIME_COL_LEFT > -1) {
							String sql = "WHERE Name = '" + escapeLiteral(failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name")))+ "'";
							String type = getvalue("Type","Vehicle", sql);

							temp = temp
									+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONTIME_COL_LEFT + "; top: "
									+ yDist + "'>"
									+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+ type + "</span></div>";
						} 
						if (PRETRI_INSPECTIONLOCATION_COL_LEFT > -1) {
							temp = temp
									+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONLOCATION_COL_LEFT + "; top: "
									+ yDist + "'>"
									+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Name")) + "</span></div>";
						} 
						if (PRETRI_INSPECTIONRMRK_COL_LEFT > -1) {
							temp = temp	+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONRMRK_COL_LEFT	+ "; top: "
									+ yDist 
									+ "'>"
									+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Remark")) + "</span></div>";
						}
						failedItemCursor.moveToNext();
						count1++;
					}
					failedItemCursor.close();
				}						
			}
			
			temp = getFailedItems(preLoadInsUUIDArr,PRETRI_INSPECTIONDATE_COL_LEFT,PRETRI_INSPECTIONTIME_COL_LEFT
					,PRETRI_INSPECTIONLOCATION_COL_LEFT,PRETRI_FAILEDLIST_COL_TOP,PRETRI_INSPECTIONRMRK_COL_LEFT,equipColor,temp,PRETRI_FAILEDLIST_ROW_HEIGHT,0.0f, size);
			if(temp.equals("")){
				temp = getFailedItems(preLoadInsUUIDArr,PRETRI_INSPECTIONDATE_COL_LEFT,PRETRI_INSPECTIONTIME_COL_LEFT
						,PRETRI_INSPECTIONLOCATION_COL_LEFT,PRETRI_FAILEDLIST_COL_TOP,PRETRI_INSPECTIONRMRK_COL_LEFT,equipColor,temp,PRETRI_FAILEDLIST_ROW_HEIGHT,0.0f, 0);
			}
			
		}else{
			if("".equals("")){
				temp = getFailedItems(preLoadInsUUIDArr,PRETRI_INSPECTIONDATE_COL_LEFT,PRETRI_INSPECTIONTIME_COL_LEFT
						,PRETRI_INSPECTIONLOCATION_COL_LEFT,PRETRI_FAILEDLIST_COL_TOP,PRETRI_INSPECTIONRMRK_COL_LEFT,equipColor,"",PRETRI_FAILEDLIST_ROW_HEIGHT, 0.0f, 0);
			}
		}

		return temp;	

	}
}
