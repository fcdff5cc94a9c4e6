// Stands in for com.itextpdf.text.Paragraph (iText 5 is AGPL, not used): the served OpenPDF
// com.lowagie.text.Paragraph.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
    public Paragraph(String text, Font font) {
        super(text, font);
    }
}
