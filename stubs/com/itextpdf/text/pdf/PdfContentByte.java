// Stands in for com.itextpdf.text.pdf.PdfContentByte (iText 5 is AGPL, not used): hands on to the
// served OpenPDF com.lowagie.text.pdf.PdfContentByte of the page being written.
package com.itextpdf.text.pdf;

import com.itextpdf.text.BaseColor;

public class PdfContentByte {
    final com.lowagie.text.pdf.PdfContentByte content;

    PdfContentByte(com.lowagie.text.pdf.PdfContentByte content) {
        this.content = content;
    }

    public void saveState() {
        content.saveState();
    }

    public void restoreState() {
        content.restoreState();
    }

    public void rectangle(float x, float y, float width, float height) {
        content.rectangle(x, y, width, height);
    }

    public void stroke() {
        content.stroke();
    }

    public void fillStroke() {
        content.fillStroke();
    }

    public void setColorStroke(BaseColor color) {
        content.setColorStroke(color);
    }

    public void setColorFill(BaseColor color) {
        content.setColorFill(color);
    }
}
