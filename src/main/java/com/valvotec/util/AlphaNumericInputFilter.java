/*
 * Input filter that keeps only the characters Character.isLetterOrDigit accepts, which includes
 * letters and digits beyond ASCII.
 */
package com.valvotec.util;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphaNumericInputFilter implements InputFilter {
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		StringBuilder builder = new StringBuilder();
		for (int i=start;i<end;i++){
			char c = source.charAt(i);
			if (Character.isLetterOrDigit(c)){

				builder.append(c);
			}
		}

		// null keeps the original input unchanged
		if (builder.length() == end-start){
			return null;
		}

		// Otherwise the kept characters replace the inserted text as a plain String; for example,
		// "a b!" becomes "ab".
		return builder.toString();
	}

}
