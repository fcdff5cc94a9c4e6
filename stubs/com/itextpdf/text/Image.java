// Stands in for com.itextpdf.text.Image (iText 5 is AGPL, not used): a copy of the image the
// served OpenPDF com.lowagie.text.Image reads, so OpenPDF places and writes it.
package com.itextpdf.text;

import java.io.IOException;

public class Image extends com.lowagie.text.Image {
    private Image(com.lowagie.text.Image image) {
        super(image);
    }

    /** Reads the image file (or URL) at filename. */
    public static Image getInstance(String filename) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(filename));
    }
}
