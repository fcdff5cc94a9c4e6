/*
 * Static helpers that turn vehicle diagnostic codes into text from Android string-array resources,
 * test strings for emptiness, and format integers as four-digit uppercase hex. diagnosisProtocol
 * parses a hex code, picks an entry from the DiagnosisProtocol array and writes the shared static
 * flag bCommonVehicle. Code that reads that flag has to call diagnosisProtocol first.
 * getOBDRequirementsDescription works the same way on an int code but touches no shared state.
 */
package com.lorvatix.util;

import android.content.Context;

import com.valvotec.main.R;

public class Utils {
	
	/**
	 * Shared mutable state that only diagnosisProtocol writes; it starts false and keeps the value
	 * set by the last recognized code.
	 */
	public static boolean bCommonVehicle = false;
	
	/**
	 * Treats null, the empty string and the literal text "null" as empty; a whitespace-only string
	 * such as " " is not empty.
	 */
	public static boolean isEmpty(String strValue) {
		if (strValue == null || "".equals(strValue) || "null".equals(strValue))
			return true;
		return false;
	}
	
	/**
	 * Maps a hexadecimal protocol code to its description and sets bCommonVehicle.
	 * Unknown codes return the first description and leave bCommonVehicle unchanged.
	 */
	public static String diagnosisProtocol(Context context, String strProtool) {
		String strResult = "";
		String[] DiagnosisProtocol = context.getResources().getStringArray(R.array.DiagnosisProtocol);
		strResult = DiagnosisProtocol[0];
		// Integer.parseInt with radix 16 throws NumberFormatException for null, empty or non-hex
		// input such as "G1"; for example "0A" gives 10 and "13" gives 19.
		int nProtocol = Integer.parseInt(strProtool, 16);
		// Codes 0x00 to 0x07 map to indexes 0 to 7 and set the flag true; 0x0A and 0x0B map to 8
		// and 9, and 0x10 to 0x13 map to 10 to 13, all setting it false. For example "12" parses
		// to 0x12 and gives index 12 with the flag false, so the array needs at least 14 entries.
		switch (nProtocol) {
			case 0x00:
				strResult = DiagnosisProtocol[0];
				bCommonVehicle = true;
				break;
			case 0x01:
				strResult = DiagnosisProtocol[1];
				bCommonVehicle = true;
				break;
			case 0x02:
				strResult = DiagnosisProtocol[2];
				bCommonVehicle = true;
				break;
			case 0x03:
				strResult = DiagnosisProtocol[3];
				bCommonVehicle = true;
				break;
			case 0x04:
				strResult = DiagnosisProtocol[4];
				bCommonVehicle = true;
				break;
			case 0x05:
				strResult = DiagnosisProtocol[5];
				bCommonVehicle = true;
				break;
			case 0x06:
				strResult = DiagnosisProtocol[6];
				bCommonVehicle = true;
				break;
			case 0x07:
				strResult = DiagnosisProtocol[7];
				bCommonVehicle = true;
				break;
				
			case 0x0A:
				strResult = DiagnosisProtocol[8];
				bCommonVehicle = false;
				break;
			case 0x0B:
				strResult = DiagnosisProtocol[9];
				bCommonVehicle = false;
				break;
			case 0x10:
				strResult = DiagnosisProtocol[10];
				bCommonVehicle = false;
				break;
			case 0x11:
				strResult = DiagnosisProtocol[11];
				bCommonVehicle = false;
				break;
			case 0x12:
				strResult = DiagnosisProtocol[12];
				bCommonVehicle = false;
				break;
			case 0x13:
				strResult = DiagnosisProtocol[13];
				bCommonVehicle = false;
				break;

			default:
				break;
		}
		
		return strResult;
	}
	
	
	/**
	 * Maps nType 1 to 17 (0x01 to 0x11) onto array index nType minus 1, so 0x0C, which is 12,
	 * reads index 11; any other value, including 0 or a negative, returns the empty string.
	 */
	public static String getOBDRequirementsDescription(Context context, int nType) {
		String strResult = "";
		// The array is loaded before the switch, so every call reads the resource even when nType
		// is out of range; the highest lookup needs at least 17 entries.
		String[] OBDRequirementDescription = context.getResources().getStringArray(R.array.OBDRequirementDescription);
		switch (nType) {
			case 0x01:
				strResult = OBDRequirementDescription[0];
				break;
			case 0x02:
				strResult = OBDRequirementDescription[1];
				break;
			case 0x03:
				strResult = OBDRequirementDescription[2];
				break;
			case 0x04:
				strResult = OBDRequirementDescription[3];
				break;
			case 0x05:
				strResult = OBDRequirementDescription[4];
				break;
			case 0x06:
				strResult = OBDRequirementDescription[5];
				break;
			case 0x07:
				strResult = OBDRequirementDescription[6];
				break;
			case 0x08:
				strResult = OBDRequirementDescription[7];
				break;

			case 0x09:
				strResult = OBDRequirementDescription[8];
				break;
			case 0x0A:
				strResult = OBDRequirementDescription[9];
				break;
			case 0x0B:
				strResult = OBDRequirementDescription[10];
				break;
			case 0x0C:
				strResult = OBDRequirementDescription[11];
				break;
			case 0x0D:
				strResult = OBDRequirementDescription[12];
				break;
			case 0x0E:
				strResult = OBDRequirementDescription[13];
				break;
			case 0x0F:
				strResult = OBDRequirementDescription[14];
				break;
			case 0x10:
				strResult = OBDRequirementDescription[15];
				break;
			case 0x11:
				strResult = OBDRequirementDescription[16];
				break;
	
			default:
				break;
		}

		return strResult;
	}
	
	/**
	 * Left-pads with zeros to four digits, so 0xAB becomes "AB" and then "00AB"; longer values
	 * pass through unpadded, such as 0x12345 as "12345", and a negative int gives eight
	 * two's-complement digits, so -1 gives "FFFFFFFF".
	 */
	public static String toHexString(int nValue) {
		String strValue = Integer.toHexString(nValue).toUpperCase();
		switch (strValue.length()) {
			case 1:
				strValue = "000" + strValue;
				break;
			case 2:
				strValue = "00" + strValue;
				break;
			case 3:
				strValue = "0" + strValue;
				break;
	
			default:
				break;
		}
		
		return strValue.toUpperCase();
	}
}
