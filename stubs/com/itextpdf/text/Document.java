// Stands in for com.itextpdf.text.Document (iText 5 is AGPL, not used): the served OpenPDF
// com.lowagie.text.Document does the work (page size, open, add, newPage, close).
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
}
