// Stands in for com.itextpdf.text.pdf.PdfWriter (iText 5 is AGPL, not used): hands on to the
// served OpenPDF com.lowagie.text.pdf.PdfWriter, which writes the document to the stream.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

public class PdfWriter {
    private final com.lowagie.text.pdf.PdfWriter writer;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter writer) {
        this.writer = writer;
    }

    /** Writes what is added to document to out, from document.open() to document.close(). */
    public static PdfWriter getInstance(Document document, OutputStream out) {
        return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, out));
    }

    public PdfContentByte getDirectContent() {
        // Wraps anew on each call; iText returns the same PdfContentByte each time.
        return new PdfContentByte(writer.getDirectContent());
    }
}
