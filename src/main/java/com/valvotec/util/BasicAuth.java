/*
 * Turns "username:password" into text by taking its bytes three at a time, spreading their 24 bits
 * over four 6-bit indices into cvtTable, and padding a short final group with '='. The private
 * constructor blocks instances, so the static method is the only entry point.
 */
package com.valvotec.util;

public class BasicAuth {
    private static byte[] cvtTable =
        {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81,
         82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103,
         104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116,
         117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56,
         57, 43, 47};
    
    private BasicAuth(){
    }
    
    public static String encode(String username, String password){
    	// getBytes() uses the platform default charset, so the bytes for non-ASCII names depend on
    	// it.
    	byte[] byteArray = (username + ":" + password).getBytes();
    	
        // Allocates one extra group of four when the length is a multiple of 3, so the result is
        // cut at outIndex. For example, 6 bytes allocate 12 slots but write only 8.
        byte[] byteString = new byte[((byteArray.length / 3) + 1) * 4];
		int index = 0;
		int outIndex = 0;
		
		while (index < byteArray.length) {
            int value;
            
            if ((byteArray.length - index) > 2) {
                value = ((byteArray[index] & 0xff) << 16) | ((byteArray[index + 1] & 0xff) << 8)
                    | (byteArray[index + 2] & 0xff);
                byteString[outIndex++] = cvtTable[(value & 0x00fc0000) >> 18];
                byteString[outIndex++] = cvtTable[(value & 0x0003f000) >> 12];
                byteString[outIndex++] = cvtTable[(value & 0x00000fc0) >> 6];
                byteString[outIndex++] = cvtTable[value & 0x0000003f];
            } else if (byteArray.length - index == 2) {
                value = ((byteArray[index] & 0xff) << 16) | ((byteArray[index + 1] & 0xff) << 8);
                byteString[outIndex++] = cvtTable[(value & 0x00fc0000) >> 18];
                byteString[outIndex++] = cvtTable[(value & 0x0003f000) >> 12];
                byteString[outIndex++] = cvtTable[(value & 0x00000fc0) >> 6];
                byteString[outIndex++] = '=';
            } else {
                value = (byteArray[index] & 0xff) << 16;
                byteString[outIndex++] = cvtTable[(value & 0x00fc0000) >> 18];
                byteString[outIndex++] = cvtTable[(value & 0x0003f000) >> 12];
                byteString[outIndex++] = '=';
                byteString[outIndex++] = '=';
            }
            
            index += 3;
        }
		
        return new String(byteString, 0, outIndex);
    }
}
