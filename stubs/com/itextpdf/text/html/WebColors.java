// Stands in for com.itextpdf.text.html.WebColors (iText 5 is AGPL, not used): the served OpenPDF
// com.lowagie.text.html.WebColors reads the colour.
package com.itextpdf.text.html;

import com.itextpdf.text.BaseColor;

public class WebColors {
    /** A colour name or "#rgb"/"#rrggbb"; throws IllegalArgumentException for an unknown one. */
    public static BaseColor getRGBColor(String name) {
        return new BaseColor(com.lowagie.text.html.WebColors.getRGBColor(name).getRGB());
    }
}
