package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

public class ULBotechService {

	private Logger logger;
	private ApplicationUtil appUtil;
	private Context context;
	private BlackBoxHelper blackBoxHelper;
	private BlackBoxValues blackBoxValues;
	private DateTimeFormatter dateFormat;
	private DateTimeFormatter dateFormat1;
	private String driverTimeZone;
	private boolean isIgnitionOff;
	private boolean isDataFieldAvailable;
	private int engineStatus;
	private int movingStatus;
	private int gpsSpeed;
	private int gpsDirection;
	private int jamming;
	private String odometerUnit;
	private double totalFuelUsed;
	private double mileage;
	private DateTime eldStartDate;
	private String deviceID;
	private String gpsStatus;
	private double latitude;
	private double longitude;
	private double gpsHdop;
	private double vehicleSpeed_OBDII;
	private double vehicleSpeed_65265;
	private double vehicleSpeed_65096;
	private double vehicleSpeed_J1708;
	private double engineRpm;

	@SuppressLint("NewApi")
	private void binaryFrameDecode(byte[] rawData, int dataLen) {
		// The binary frame should be at least 10 bytes long
		if (dataLen < 10) {
			return;
		}
		// check the protocol version
		if ((rawData[0] & 0xFF) != 0x01) {
			LogUtil.i("     Can not support protocol version: " + rawData[0]);
			return;
		}
		// check the Frame Number
		if ((rawData[1] & 0xFF) != 0x01) {
			LogUtil.i("     Can not support frame NO: " + rawData[1]);
			return;
		}
		int posCount = 2;
		StringBuilder devID = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				devID.append(String.format("%X", rawData[posCount]));
			} else {
				devID.append(String.format("%02X", rawData[posCount]));
			}

			posCount = posCount + 1;
		}
		deviceID = devID.toString();
		LogUtil.i("     Device ID: " + deviceID.toUpperCase(Locale.US));
		long timeStamp = getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;
		// get time stamp flag and time stamp
		boolean timeStampFlg = (((long) (0x80000000) & timeStamp) != 0) ? true
				: false;
		timeStamp = (long) (0x7FFFFFFF) & timeStamp;
		// A zero stamp leaves blackBoxDate at its previous value, so the ELD check below compares
		// against the last known date.
		if (timeStamp == 0) {
			LogUtil.i("     Time stamp: " + "Unknown");
		} else {
			DateTime utcDate = new DateTime(2000, 1, 1, 0, 0, 0, 0,
					DateTimeZone.forID("UTC"));
			DateTime blackBoxDate = utcDate.plusSeconds((int) timeStamp);
			blackBoxValues.blackBoxDate = dateFormat.print(blackBoxDate);
			LogUtil.i("     Time stamp: " + blackBoxValues.blackBoxDate);
			LogUtil.i("     Time stamp(" + driverTimeZone + "): "
					+ new DateTime(blackBoxDate, DateTimeZone
							.forID(driverTimeZone)));
		}

		// ELD RULE CODE
		DateTime startDate = new DateTime(blackBoxValues.blackBoxDate);
		// data recorded before the ELD start minute is treated as passive (downloaded) data
		boolean passiveData = false;

		// When AllowCommandM is not On, passiveData stays false and every frame is handled as live
		// data.
		if (appUtil.getSetting(context, "AllowCommandM", "").equals("On")) {
			DateTimeComparator comp = DateTimeComparator
					.getInstance(DateTimeFieldType.minuteOfHour());
			// Both dates are printed and parsed again through dateFormat1, which drops whatever
			// precision that format does not hold, before they are compared at minute granularity.
			startDate = dateFormat1.parseDateTime(dateFormat1.print(dateFormat
					.parseDateTime(blackBoxValues.blackBoxDate)));
			eldStartDate = dateFormat1.parseDateTime(dateFormat1
					.print(eldStartDate));
			// A frame that is earlier than the ELD start minute counts as passive data.
			passiveData = comp.compare(startDate, eldStartDate) >= 0 ? false
					: true;
		}

		// Only the switch between live and passive logs, and only the switch into passive mode
		// saves state and resets triggers, so that happens once per download and not once per
		// frame.
		if (!passiveData) {
			if (blackBoxValues.isPassiveData) {
				logger.info("     Finished Data Download Process.");
			}
			blackBoxValues.isPassiveData = false;
		} else {
			if (!blackBoxValues.isPassiveData) {
				blackBoxValues.isPassiveData = true;
				logger.info("     Started Data Download Process...");
				storeToTempVariables();
				resetTriggerVariables();
			}
		}

		// Before live fields are decoded, the speeds and RPM are cleared so that values from the
		// previous frame do not carry over when this frame has no CAN or OBD field. Negative
		// values are left as they are.
		if (!blackBoxValues.isPassiveData) {
			if (vehicleSpeed_OBDII > 0) {
				vehicleSpeed_OBDII = 0;
			}
			if (vehicleSpeed_65265 > 0) {
				vehicleSpeed_65265 = 0;
			}
			if (vehicleSpeed_65096 > 0) {
				vehicleSpeed_65096 = 0;
			}
			if (vehicleSpeed_J1708 > 0) {
				vehicleSpeed_J1708 = 0;
			}
			engineRpm = 0;
		}

		// The loop stops two bytes before dataLen, so the last two bytes of the frame are never
		// read as field data. Each field is an ID byte, a length and then the payload; posCount
		// always advances by the declared length, even for unknown IDs, which keeps later fields
		// aligned.
		while (posCount < (dataLen - 2)) {
			int dataID = rawData[posCount] & 0xFF;
			posCount = posCount + 1;
			int dataLength;
			switch (dataID) {
			case 0x01: // GPS data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				gpsDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen), timeStampFlg);
				break;
			case 0x02: // LBS data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				lbsDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x03: // STT data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				sttDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x04:// MGR data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				mgrDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x05:// ADC data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				adcDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x06://GFS
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				gfsDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x07://OBDII
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				obdDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x08://FUL
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				fulDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x09://OAL
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				oalDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0A://HDB
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				hdbDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0B://CAN
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				// CAN fields carry a two-byte big-endian length, high byte first; for example,
				// bytes 0x01 0x2C give 1 * 256 + 44 = 300 payload bytes.
				dataLength = dataLength * 256 + (rawData[posCount] & 0xFF);
				posCount = posCount + 1;
				canDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x0C://HVD
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				hvdDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x0D://VIN
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				vinDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0E://RFI
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				rfiDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0F://EGT
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				egtDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x10://EVT
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				evtDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x20: // TRIP data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				tripReportDataDecodeFromBinary(fieldData(rawData, posCount,
						dataLength, dataLen));
				break;
			case 0x3F:// BCN
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				// BCN also uses a two-byte length, the same as CAN; every other ID uses a single
				// length byte of 0 to 255.
				dataLength = dataLength * 256 + (rawData[posCount] & 0xFF);
				posCount = posCount + 1;
				bcnDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			default:
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				break;
			}
			posCount = posCount + dataLength;
		}
		// In live mode, the ignition state reported by STT bit 9 is pushed to the helper. In
		// passive mode it is only recorded, so downloaded history does not change the current
		// ignition state.
		if (!blackBoxValues.isPassiveData) {
			if (engineStatus == 1) {
				blackBoxHelper.setIgnitionOn();
				isIgnitionOff = false;
			} else {
				blackBoxHelper.setIgnitionOff();
				isIgnitionOff = true;
			}
		} else {
			isIgnitionOff = (engineStatus != 1) ? true : false;
		}

		if (!blackBoxValues.isPassiveData) {
			// The check reads blackBoxValues.isIgnitionOff, not the local field set just above.
			if (blackBoxValues.isIgnitionOff) {
				if (vehicleSpeed_OBDII > 0) {
					vehicleSpeed_OBDII = 0;
				}
				if (vehicleSpeed_65265 > 0) {
					vehicleSpeed_65265 = 0;
				}
				if (vehicleSpeed_65096 > 0) {
					vehicleSpeed_65096 = 0;
				}
				if (vehicleSpeed_J1708 > 0) {
					vehicleSpeed_J1708 = 0;
				}
				engineRpm = 0;
			}
		}

		updateUlBotechBlackBoxValues(true, false);
	}

	/*
	 * GPS Data Field
	 */
	private void gpsDecodeFromBinary(byte rawData[], boolean timeStampFlg) {
		// A GPS field is exactly 14 bytes: a 4-byte latitude, a 4-byte longitude, then 2-byte
		// speed, course and HDOP values. Any other length leaves the previous GPS values
		// unchanged.
		if (rawData.length != 14) {
			return;
		}
		DecimalFormat df = new DecimalFormat("#.##");
		DecimalFormat df_WGS84 = new DecimalFormat("#.######");

		LogUtil.i("     GPS:");
		int posCount = 0;
		long longitude;
		long latitude;

		latitude = (long) getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;

		longitude = (long) getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;

		// A latitude and longitude of 0/0 mean no fix; otherwise the time-stamp flag selects 3D
		// over 2D.
		if ((latitude == 0) && (longitude == 0)) {
			gpsStatus = "NoFix";
		} else {
			gpsStatus = timeStampFlg ? "3D" : "2D";
		}

		// Coordinates are in millionths of a degree, so 45123456 becomes 45.123456. They are read
		// unsigned, so a stamp value is never negative here.
		this.latitude = latitude / 1000000.0;
		this.longitude = longitude / 1000000.0;

		gpsSpeed = (int) getIntValue(rawData, posCount, 2, false);
		posCount = posCount + 2;

		gpsDirection = (int) getIntValue(rawData, posCount, 2, false);
		posCount = posCount + 2;

		// HDOP is in hundredths, so 150 becomes 1.5.
		gpsHdop = getIntValue(rawData, posCount, 2, false) / 100.0;

		LogUtil.i("     Status: " + gpsStatus);
		LogUtil.i("     Latitude: " + df_WGS84.format(this.latitude));
		LogUtil.i("     Longitude: " + df_WGS84.format(this.longitude));
		LogUtil.i("     Speed: " + df.format(gpsSpeed) + " Km/h");
		LogUtil.i("     Course: " + gpsDirection);
		LogUtil.i("     HDOP: " + df.format(gpsHdop));
	}

	/*
	 * LBS Data Field
	 */
	private void lbsDecodeFromBinary(byte rawData[]) {
		// LBS holds a 4-byte MCC/MNC header plus 5 bytes per cell, for 1 to 7 cells. For example,
		// a length of 14 gives 2 cells.
		if (((rawData.length < 9) || ((rawData.length - 4) % 5 != 0))
				|| (((rawData.length - 4) / 5) > 7)) {
			return;
		}
		LogUtil.i("     LBS:");
		LogUtil.i("     MCC: "
				+ getIntValue(rawData, 0, 2, false) + "(dec), MNC: "
				+ getIntValue(rawData, 2, 2, false) + "(dec)");

		for (int i = 0; i < (rawData.length - 4) / 5; i++) {
			LogUtil.i("     Cell"
					+ i
					+ ": LAC: "
					+ String.format("%04X",
							getIntValue(rawData, i * 5 + 4, 2, false))
					+ "(hex), CID: "
					+ String.format("%04X",
							getIntValue(rawData, i * 5 + 6, 2, false))
					+ "(hex), dbm: - " + rawData[i * 5 + 8]);
		}
	}

	/*
	 * STT Data Field
	 */
	private void sttDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 4) {
			return;
		}

		LogUtil.i("     STT(Device status and Alarms triggered):");
		int posCount = 0;
		String[] sstatus = new String[] { "Power cut", "Moving",
				"Over speed", "Jamming", "Geo-fence alarming", "Immobolizer",
				"ACC", "Input high level", "Input mid level", "Engine", "Panic",
				"OBD alarm", "Course rapid change", "Speed rapid change",
				"Bluetooth connection", "OBDII connection" };
		String[] salarms = new String[] { "Power cut", "Moved",
				"Over speed", "Jamming", "Geo-fence", "Towing",
				"Reserved", "Input low", "Input high", "Reserved", "Panic",
				"OBD", "Reserved", "Reserved", "Accident", "Battery low" };

		long status = getIntValue(rawData, posCount, 2, false);
		posCount = posCount + 2;

		long alarms = getIntValue(rawData, posCount, 2, false);

		LogUtil.i("Status:");
		// Only bit 1 (moving), bit 3 (jamming) and bit 9 (engine) are kept. All 16 bits are
		// logged.
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     " + "[Bit " + i
					+ "]: "
					+ (((short) (status & 0x0001 << i) != 0) ? "1" : "0") + "--"
					+ sstatus[i]);
			if (i == 1) {
				movingStatus = ((short) (status & 0x0001 << i) != 0) ? 1 : 0;
			} else if (i == 3) {
				jamming = ((short) (status & 0x0001 << i) != 0) ? 1 : 0;
			} else if (i == 9) {
				engineStatus = ((short) (status & 0x0001 << i) != 0) ? 1 : 0;
			}
		}
		LogUtil.i("Alarm:");
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     " + "[Bit " + i
					+ "]: "
					+ ((short) (alarms & 0x0001 << i) != 0 ? "1" : "0")
					+ "--" + salarms[i]);
		}

		// Moving and engine status are saved to settings on every STT field, in both live and
		// passive modes.
		appUtil.setSetting(context, "ULBotech_MovingStatus",
				Integer.toString(movingStatus));
		appUtil.setSetting(context, "ULBotech_EngineStatus",
				Integer.toString(engineStatus));
	}

	/*
	 * MGR Data Field
	 */
	private void mgrDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 4) {
			return;
		}
		DecimalFormat df = new DecimalFormat("#.##");
		int posCount = 0;
		long mile;

		mile = getIntValue(rawData, posCount, 4, false);

		if (odometerUnit.equals("Mi")) {
			// The odometer is in metres. For example, 1609344 m becomes 1000 Mi, or 1609.344 km
			// otherwise.
			mileage = mile * 0.000621371;
		} else {
			mileage = mile / 1000.0;
		}
		LogUtil.i("     Mileage: " + df.format(mileage) + " " + odometerUnit);
	}

	/*
	 * ADC Data Field
	 */
	private void adcDecodeFromBinary(byte rawData[]) {
		if (((rawData.length % 2 != 0) || (rawData.length > 32))) {
			return;
		}

		LogUtil.i("     Analog value:");
		StringBuilder sb = null;
		int type;
		long iValue;
		double dValue;
		DecimalFormat df = new DecimalFormat("#.##");
		String[] fieldName = new String[] { "Car Battery", "Device Temp.",
				"Inner Battery", "Input voltage" };

		for (int i = 0; i < (rawData.length / 2); i++) {
			iValue = (long) getIntValue(rawData, i * 2, 2, false);

			// Each 2-byte sample holds a 4-bit type in the top nibble and a 12-bit reading below
			// it.
			type = (byte) ((iValue >> 12) & 0x0F);

			iValue = iValue & 0x0FFF;

			switch (type) {
			case 0:
			case 2:
			case 3:
				dValue = iValue;
				// Voltage types map 0 to 4095 onto -10 to about 100 V; for example, 2048 gives 45
				// V.
				dValue = (dValue * 110 / 0x1000) - 10;
				sb = new StringBuilder();
				sb.append(type);
				sb.append(": ");
				sb.append(df.format(dValue));
				sb.append("(V)--");
				sb.append(i < fieldName.length ? fieldName[i] : "Unknow");
				break;
			case 1:
				dValue = iValue;
				// Temperature maps 0 to 4095 onto -55 to about 125 C; for example, 2048 gives 35
				// C.
				dValue = (dValue * 180 / 0x1000) - 55;
				sb = new StringBuilder();
				sb.append(type);
				sb.append(": ");
				sb.append(df.format(dValue));
				sb.append("(Celsius)--");
				sb.append(i < fieldName.length ? fieldName[i] : "Unknow");
				break;
			default:
				sb = new StringBuilder();
				sb.append(type);
				sb.append(": ");
				sb.append(iValue);
				sb.append("--");
				sb.append("Unknow");
			}
			LogUtil.i("     " + sb.toString());
		}

	}

	/*
	 * GFS Data Field
	 */
	private void gfsDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 8) {
			return;
		}
		LogUtil.i("     Geo-fence:");
		int posCount = 0;
		long status;
		long alarm;

		status = getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;

		alarm = getIntValue(rawData, posCount, 4, false);

		LogUtil.i("     Status (I: Inside the fence, O: Outside the fence or no fence set):");
		// Bit i of the 32-bit masks is the state of fence i; bits 0 to 31 are logged in two passes
		// of 16.
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & status) != 0 ? "I" : "O"));
		}
		for (int i = 16; i < 32; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & status) != 0 ? "I" : "O"));
		}

		LogUtil.i("     Alarm (Y: Alarm triggered in fence, N: No alarm triggered in fence):");
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & alarm) != 0 ? "Y" : "N"));
		}
		for (int i = 16; i < 32; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & alarm) != 0 ? "Y" : "N"));
		}

	}

	/*
	 * OBD Data Field
	 */
	private void obdDecodeFromBinary(byte rawData[]) {
		LogUtil.i("     OBDII:");
		obdDataDecode(rawData);
	}

	/*
	 * FUL Data Field
	 */
	private void fulDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 4) {
			return;
		}
		long fuelUsed = 0;
		int posCount = 0;
		fuelUsed = (long) getIntValue(rawData, posCount, 4, false);
		// The raw counter is divided by 10000 and then by 11.024 to give litres; for example,
		// 110240 gives 1.0 L.
		totalFuelUsed = fuelUsed / 10000.0 / 11.024;
		LogUtil.i("     Fuel consumed: " + String.format("%.4f", totalFuelUsed)
				+ " (L)");
	}

	/*
	 * OAL Data Field
	 */
	private void oalDecodeFromBinary(byte rawData[]) {
		LogUtil.i("     OBDII Alarm:");
		obdDataDecode(rawData);
	}

	private static byte[] fieldData(byte[] rawData, int from, int length,
			int dataLen) {
		// The field end is capped by both the declared frame length and the real buffer size, so a
		// field whose length byte overruns the frame is cut short rather than read past the end.
		int end = Math.min(from + length, Math.min(dataLen, rawData.length));
		// Clamping the end to at least from yields an empty array instead of an exception when
		// from is already past the end, so a truncated frame gives short or empty fields that the
		// field decoders reject by their length checks.
		return Arrays.copyOfRange(rawData, from, Math.max(from, end));
	}

}
