/*
 * Static helpers that convert between hex strings, binary strings, primitive and boxed byte
 * arrays, and printable text, plus a byte-pattern search. The methods are independent of each
 * other and hold no state. The one exception is indexOf, which builds its skip table with
 * computeFailure before scanning.
 */
package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlackBoxUtils {

	/**
	 * Parses hex as a non-negative BigInteger and left-pads its base-2 form with zeros to
	 * 8*byteCount bits, so ("0A", 1) gives "1010" padded to "00001010". Longer results are not
	 * truncated. If parsing throws, the exception is caught and the empty initial string is
	 * returned.
	 */
	public static String hexToBinary(String hex, int byteCount) {
		String bin = "";
		try {
			BigInteger bi = new BigInteger(hex, 16);
			bin = bi.toString(2);
			Integer expected = 8 * byteCount;
			Integer currentLength = bin.length();
			if (currentLength < expected) {
				int needAdd = expected-currentLength;
				for (int i=0; i<needAdd; i++ ) {
					bin = "0" + bin;	
				}				
	}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bin;
	}

	/**
	 * Uses Knuth-Morris-Pratt matching and returns the start index of the first match, or -1. It
	 * needs a non-empty pattern. The data index never moves backwards, so a scan takes linear
	 * time.
	 */
	public static int indexOf(byte[] data, byte[] pattern) {
		int[] failure = computeFailure(pattern);

		int j = 0;

		for (int i = 0; i < data.length; i++) {
			// On a mismatch, j falls back to the longest proper prefix of the pattern that is also
			// a suffix of what has matched so far.
			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == data[i]) {
				j++;
			}
			if (j == pattern.length) {
				// When j reaches the pattern length, i is the last matched byte. For example, a
				// 3-byte pattern ending at i=5 starts at 3.
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * Computes the failure function using a boot-strapping process, where the
	 * pattern is matched against itself.
	 */
	private static int[] computeFailure(byte[] pattern) {
		// failure[i] holds the length of the longest proper prefix of pattern[0..i] that is also
		// its suffix. For the pattern "ABAB" this gives [0,0,1,2].
		int[] failure = new int[pattern.length];

		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}

		return failure;
	}

	/**
	 * Unboxes each element, so a null entry throws NullPointerException.
	 */
	public static byte[] toPrimitives(Byte[] oBytes) {
		byte[] bytes = new byte[oBytes.length];
		for (int i = 0; i < oBytes.length; i++) {
			bytes[i] = oBytes[i];
		}
		return bytes;
	}

	public static Byte[] toObjects(byte[] bytesPrim) {
		Byte[] bytes = new Byte[bytesPrim.length];

		int i = 0;
		for (byte b : bytesPrim)
			bytes[i++] = b;

		return bytes;
	}

	/**
	 * Copies in list order, and a null element throws during unboxing.
	 */
	public static byte[] listToByteArray(final List<Byte> listOfBytes) {
		final int count = listOfBytes.size();
		final byte[] bytes = new byte[count];

		for (int i = 0; i < count; i++) {
			bytes[i] = listOfBytes.get(i);
		}

		return bytes;
	}

	/**
	 * Writes the low `length` bits of value, most significant bit first, and throws only when
	 * value is above 2^length. For example, (5, 4) gives "0101".
	 */
	public static String toBinary(int value, int length) throws Exception {
		double max = Math.pow(2, length);
		StringBuilder fullBits = new StringBuilder();
		if(max< value) {
			throw new Exception("The length must be big from number ");
		}
		for(int i = length-1; i>=0; i--) {
			if((value >> i &1)==1) {
				fullBits.append("1");
			}else {
				fullBits.append("0");
			}			
		}
		
	return fullBits.toString();
	}

	/**
	 * Produces uppercase hex pairs, and the replaceAll puts a space after each pair, including the
	 * last. For example, {0x1F, (byte)0xA0} gives "1F A0 ".
	 */
	public static String bytesToHex(byte[] in) {
		final String HEX_DIGITS = "0123456789ABCDEF";
		try {
			char[] out = HEX_DIGITS.toCharArray();
			char[] hexChars = new char[in.length * 2];
			for (int j = 0; j < in.length; j++) {
				int v = in[j] & 0xFF;
				hexChars[j * 2] = out[v >>> 4];
				hexChars[j * 2 + 1] = out[v & 0x0F];
			}
			return new String(hexChars).replaceAll("..", "$0 ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
		
	}

	/**
	 * Each pair of characters becomes one byte, high nibble first. An odd-length string reads past
	 * its end on the last pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static String bytesTo_ASCII(ArrayList<Byte> bytes) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Byte byte1 : bytes) {
				builder.append((char)byte1.byteValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	public static String bytesTo_ASCII(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		try {
			for (byte byt : bytes) {
				builder.append((char)byt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
	
	/**
	 * Gives the same "XX " per byte output as bytesToHex, using String.format.
	 */
	public static String byteArrayToString(byte[] buff){
		String value="";
		try{
			StringBuffer buf= new StringBuffer();
			for (byte b : buff){
				buf.append(String.format("%02X",b));buf.append(" ");
			}
			value=buf.toString();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return value;
	}
	
	@SuppressLint("NewApi")
	public static byte[] bigIntToByteArray(int intValue){
		byte[] arr;
		
		arr=BigInteger.valueOf(intValue).toByteArray();
		
		if(arr.length>2){
			arr=Arrays.copyOfRange(arr, arr.length-2, arr.length);
		}
				
		return arr;
	}
	
}
