// Stands in for com.itextpdf.text.BaseColor (iText 5 is AGPL, not used): a java.awt.Color, the
// colour type the served OpenPDF takes.
package com.itextpdf.text;

/**
 * Extends java.awt.Color here; iText's BaseColor is a class of its own.
 */
public class BaseColor extends java.awt.Color {
    public static final BaseColor BLACK = new BaseColor(0x000000);
    public static final BaseColor WHITE = new BaseColor(0xFFFFFF);
    public static final BaseColor LIGHT_GRAY = new BaseColor(0xC0C0C0);

    public BaseColor(int rgb) {
        super(rgb);
    }
}
