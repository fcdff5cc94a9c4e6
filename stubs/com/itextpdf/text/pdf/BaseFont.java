// Stands in for com.itextpdf.text.pdf.BaseFont (iText 5 is AGPL, not used): hands on to the served
// OpenPDF com.lowagie.text.pdf.BaseFont.
package com.itextpdf.text.pdf;

import java.io.IOException;

public class BaseFont {
    public static final String HELVETICA = com.lowagie.text.pdf.BaseFont.HELVETICA;
    public static final String WINANSI = com.lowagie.text.pdf.BaseFont.WINANSI;

    public final com.lowagie.text.pdf.BaseFont baseFont;

    private BaseFont(com.lowagie.text.pdf.BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    public static BaseFont createFont(String name, String encoding, boolean embedded) throws IOException {
        return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(name, encoding, embedded));
    }

    /** Width of text in points at fontSize. */
    public float getWidthPoint(String text, float fontSize) {
        return baseFont.getWidthPoint(text, fontSize);
    }
}
