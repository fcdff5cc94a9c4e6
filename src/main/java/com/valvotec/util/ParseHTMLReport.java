/*
 * Renders an HTML report layout into an iText PDF by walking every div under the body in document
 * order and placing each one at absolute page coordinates read from its inline style. Span
 * children set the current font, img children are added as positioned images, and the first div
 * whose content is exactly Page-Break starts a new page. Divs with id footer or footer2 draw
 * nothing; they set a top and left offset that is added to the position of every later div. The
 * font, the last span font size and the footer offsets all carry over from one div to the next, so
 * div order matters.
 */
package com.valvotec.util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseHTMLReport {
    /**
     * fontSizeFactor scales each span font size and div_pos_adjust_factor scales CSS left and top
     * values into PDF points. PDF y grows upward from the page bottom, so every top is subtracted
     * from the page height.
     */
    public void parseHTMLAndGeneratePDF(Document document, String filename, String rawHtml, PdfWriter pdfWriter, float fontSizeFactor, float div_pos_adjust_factor) throws Exception {
        // Set by the first Page-Break div and never cleared, so only that div starts a new page,
        // and every later footer div takes its offset from the div just before it.
        boolean page_break = false;
        //Parse HTML and generate PDF report
        float pdfPageHeight = document.getPageSize().getHeight();
        float pdfPageWidth = document.getPageSize().getWidth();
        float footer_top = 0;
        float footer_left = 0;
        float prev_pos = 0;
        float p_font_size = 0;
        // Stays null until the first span is read, then keeps the last span's font for all later
        // divs, including divs that have no span of their own.
        Font font = null;
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
        org.jsoup.nodes.Document doc = Jsoup.parse(rawHtml);
        // getElementsByTag searches all descendants, so nested divs are listed too, in document
        // order, and each is processed on its own.
        Elements divs = doc.getElementsByTag("body").first().getElementsByTag("div");

        for (int i = 0; i < divs.size(); i++) {
            Element div = divs.get(i);
            String div_id = "";
            if (div.attr("id") != null)
                div_id = div.attr("id");

            // An empty style attribute splits into one empty entry. style[1] and style[2] are read
            // by position further down, so positioned divs need at least three entries.
            String[] style = div.attr("style").split(";");
            HashMap<String, String> styleMap = new HashMap<String, String>();
            // Entries with no colon, such as those from an empty style attribute or a blank after the
            // last ';', are skipped.
            for (int j = 0; j < style.length; j++) {
                if (!style[j].contains(":"))
                    continue;
                // Only the text between the first and second colon becomes the value, and a
                // repeated property keeps its last value; values later go through
                // Float.parseFloat, so lengths must be bare numbers without units such as px.
                styleMap.put(style[j].split(":")[0].trim(), style[j].split(":")[1].trim());
            }
            // An empty div skips the content step but still reaches the box drawing below, which
            // is where its background colour is painted.
            if (div.html().equals("")) {
                if (styleMap.containsKey("background-color")) {
                    String bg_color = styleMap.get("background-color");
                }
            } else if (div.html().equals("Page-Break")) {
                if (!page_break) {
                    document.newPage();
                    page_break = true;
                }
                // The Page-Break div itself is never positioned or drawn.
                continue;
            } else {
                // getAllElements returns the div itself plus every descendant, so spans and images
                // nested at any depth are handled.
                for (Element divAllEle : div.getAllElements()) {
                    if (divAllEle.tagName().equalsIgnoreCase("span")) {
                        String spanStyle[] = divAllEle.attr("style").split(";");
                        // Each span restarts from 12 pt Helvetica, so a style entry it lacks is
                        // not inherited from an earlier span.
                        font = new Font(bf, 12);
                        String fontName;

                        for (int k = 0; k < spanStyle.length; k++) {
                            if (spanStyle[k].contains("font-weight")) {
                                fontName = spanStyle[k].split(":")[1].trim();
                                if (fontName.equals("normal"))
                                    font.setStyle("normal");
                                else if (fontName.equals("bold"))
                                    font.setStyle("bold");
                                else if (fontName.equals("bolditalic")) {
                                    // bolditalic keeps the default style
                                } else if (fontName.equals("underline"))
                                    font.setStyle("underline");
                            }
                            if (spanStyle[k].contains("font-size")) {
                                // Example: font-size 10 with fontSizeFactor 1.2 gives a 12 pt
                                // font, while the unscaled 10 stays in p_font_size for the default
                                // box height below.
                                p_font_size = Float.parseFloat(spanStyle[k].split(":")[1].trim());
                                font.setSize(p_font_size * fontSizeFactor);
                            }
                            if (spanStyle[k].contains("font-family")) {
                                // The family value is not read; every family becomes Helvetica.
                                font.setFamily("Helvetica");
                            }
                            // Matched by substring, so a background-color entry in a span also
                            // sets the text colour; later entries override earlier ones.
                            if (spanStyle[k].contains("color")) {
                                font.setColor(WebColors.getRGBColor(spanStyle[k].split(":")[1].trim()));
                            }
                        }
                    } else if (divAllEle.tagName().equalsIgnoreCase("img")) {
                        if (!divAllEle.attr("src").equals("")) {
                            Image img = Image.getInstance(divAllEle.attr("src"));
                            // Position comes from the enclosing div's left and top style entries,
                            // which must exist, plus the img's own height attribute. Example: on
                            // an 842 pt page, top 100 and height 50 put the lower-left corner at y
                            // = 842 - 150 = 692.
                            img.setAbsolutePosition(Float.parseFloat(styleMap.get("left")), pdfPageHeight - (Float.parseFloat(styleMap.get("top")) + Float.parseFloat(divAllEle.attr("height"))));
                            img.scaleAbsolute(Float.parseFloat(divAllEle.attr("width")), Float.parseFloat(divAllEle.attr("height")));
                            document.add(img);
                        }
                    }
                }
            }
            // Reset for every div. p_top and divLeft stay 0 when neither the second nor the third
            // style entry names top.
            float divLeft = 0, maxTextLength = 0, p_top = 0;

            if (div_id.equals("footer") || div_id.equals("footer2")) {
                // Left and top are read by position: when the third entry names top, the second is
                // taken as left, and the other way round.
                if (style[2].split(":")[0].contains("top")) {
                    footer_top = Float.parseFloat(style[2].split(":")[1]);
                    footer_left = Float.parseFloat(style[1].split(":")[1]);
                } else if (style[1].split(":")[0].contains("top")) {
                    footer_top = Float.parseFloat(style[1].split(":")[1]);
                    footer_left = Float.parseFloat(style[2].split(":")[1]);
                }
                if (page_break) {
                    // page_break is only true after a Page-Break div earlier in the list, so i - 1
                    // is at least 0 here.
                    Element prev_div = divs.get(i - 1);
                    String[] prev_div_style = prev_div.attr("style").split(";");
                    if (prev_div.html().equals("Page-Break"))
                        prev_pos = 0;
                    else if (prev_div_style[2].split(":")[0].contains("top"))
                        prev_pos = Float.parseFloat(prev_div_style[2].split(":")[1]);
                    else if (prev_div_style[1].split(":")[0].contains("top"))
                        prev_pos = Float.parseFloat(prev_div_style[1].split(":")[1]);
                    else
                        prev_pos = 0;

                    // div top is a parent div. page break after that div, hence add some afterParagraph spacing
                    footer_top = prev_pos + 20;
                }
                // Footer divs only move the origin for later divs; none of their own content is
                // drawn.
                continue;
            } else {
                // The maxTextLength style entry caps the text width, measured with the base font
                // at the current font size.
                if (style.length > 3 && styleMap.containsKey("maxTextLength")) {
                    maxTextLength = Float.parseFloat(styleMap.get("maxTextLength"));
                    if (font != null) {
                        float actualWidth = bf.getWidthPoint(div.text(), font.getSize());
                        if (actualWidth > maxTextLength) {
                            // The size shrinks only when the fit ratio is below two thirds.
                            // Example: cap 100, width 200, size 12 gives 100/200 × 12 × 1.5 = 9,
                            // below 12, so the font becomes 9 × fontSizeFactor. With width 120 the
                            // result is 15, so the size stays, though the narrow column below
                            // still applies.
                            p_font_size = (maxTextLength / actualWidth * font.getSize() * (1.5f /*100/66*/));
                            if (p_font_size < font.getSize())
                                font.setSize(p_font_size * fontSizeFactor);
                        } else {
                            // Text that already fits is given the full-width column below instead
                            // of the capped one.
                            maxTextLength = 0;
                        }
                    } else {
                        maxTextLength = 0;
                    }
                }
                // div.text() joins the text of all descendants into one paragraph.
                Paragraph p = new Paragraph(div.text(), font);
                ColumnText ct = new ColumnText(pdfWriter.getDirectContent());

                // Adding the footer offsets makes positions after a footer div relative to it.
                if (style[2].split(":")[0].contains("top")) {
                    p_top = Float.parseFloat(style[2].split(":")[1]) + footer_top;
                    divLeft = Float.parseFloat(style[1].split(":")[1]) + footer_left;
                } else if (style[1].split(":")[0].contains("top")) {
                    p_top = Float.parseFloat(style[1].split(":")[1]) + footer_top;
                    divLeft = Float.parseFloat(style[2].split(":")[1]) + footer_left;
                }

                // Only divs with more than three style entries and no width cap get a drawn box.
                if (style.length > 3 && !styleMap.containsKey("maxTextLength")) {
                    float divWidth = 0, divHeight = 0;
                    if (styleMap.containsKey("width"))
                        divWidth = Float.parseFloat(styleMap.get("width"));
                    // Without a height the box is one line tall: a last span size of 10 and
                    // fontSizeFactor 1.2 give 10 × 1.2 + 3 = 15.
                    if (styleMap.containsKey("height"))
                        divHeight = Float.parseFloat(styleMap.get("height"));
                    else
                        divHeight = p_font_size * fontSizeFactor + 3f;

                    PdfContentByte canvas = pdfWriter.getDirectContent();
                    // saveState and restoreState keep the colours set here from reaching later
                    // drawing on the same direct content.
                    canvas.saveState();
                    // Left and top are scaled but width and height are not. Example: page height
                    // 842, top 100, factor 1 and height 20 put the bottom edge at 842 - 126 = 716.
                    canvas.rectangle(divLeft * div_pos_adjust_factor - 2f, (pdfPageHeight - (p_top * div_pos_adjust_factor + divHeight + 6f)), divWidth, divHeight);
                    // With no background the outline uses the canvas's current stroke colour. With
                    // a background, a border value containing the digit 1 gives a black outline,
                    // and the box is both filled and stroked.
                    if (!styleMap.containsKey("background-color")) {
                        canvas.stroke();
                    } else {
                        // A div with a background colour and no border declaration gets a white
                        // stroke.
                        if (styleMap.containsKey("border") && styleMap.get("border").trim().contains("1"))
                            canvas.setColorStroke(BaseColor.BLACK);
                        else
                            canvas.setColorStroke(BaseColor.WHITE);

                        // This one colour code is filled with BaseColor.LIGHT_GRAY; any other code
                        // is converted by WebColors.
                        if (styleMap.get("background-color").equalsIgnoreCase("#e8e8e8"))
                            canvas.setColorFill(BaseColor.LIGHT_GRAY);
                        else
                            canvas.setColorFill(WebColors.getRGBColor(styleMap.get("background-color")));

                        canvas.fillStroke();
                    }
                    canvas.restoreState();
                    if (styleMap.containsKey("padding-left")) {
                        // The padding value is used both as the left indent and as the space above
                        // the paragraph.
                        p.setIndentationLeft(Float.parseFloat(styleMap.get("padding-left")));
                        p.setSpacingBefore(Float.parseFloat(styleMap.get("padding-left")));
                    }
                }
                // A capped div gets a fixed 8 pt leading, and its top edge is lowered by 5 before
                // scaling.
                if (maxTextLength > 0) {
                    p.setLeading(10f - 2, 0);
                    // The right edge is the scaled left edge plus the unscaled text width limit.
                    ct.setSimpleColumn(divLeft * div_pos_adjust_factor, 0, divLeft * div_pos_adjust_factor + maxTextLength, pdfPageHeight - (p_top + 5f) * div_pos_adjust_factor);
                } else {
                    // Uncapped text runs from the scaled left edge to the right page edge and may
                    // flow down to the page bottom.
                    ct.setSimpleColumn(divLeft * div_pos_adjust_factor, 0, pdfPageWidth, pdfPageHeight - p_top * div_pos_adjust_factor);
                }
                p.setFont(font);
                ct.addElement(p);
                // go() writes the column straight onto the writer's direct content of the current
                // page, so the text does not pass through document.add.
                ct.go();
            }
        }
    }
}
