// Stands in for com.itextpdf.text.Font (iText 5 is AGPL, not used): the served OpenPDF
// com.lowagie.text.Font (setStyle, setSize, setFamily, setColor, getSize).
package com.itextpdf.text;

import com.itextpdf.text.pdf.BaseFont;

public class Font extends com.lowagie.text.Font {
    public Font(BaseFont baseFont, float size) {
        super(baseFont.baseFont, size);
    }
}
