// Stands in for com.itextpdf.text.pdf.ColumnText (iText 5 is AGPL, not used): the served OpenPDF
// com.lowagie.text.pdf.ColumnText lays out the elements (setSimpleColumn, addElement, go).
package com.itextpdf.text.pdf;

public class ColumnText extends com.lowagie.text.pdf.ColumnText {
    public ColumnText(PdfContentByte canvas) {
        super(canvas.content);
    }
}
