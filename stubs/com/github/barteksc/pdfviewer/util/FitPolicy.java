// Stands in for com.github.barteksc.pdfviewer.util.FitPolicy (AndroidPdfViewer, not served): how
// pages are fitted to the view.
package com.github.barteksc.pdfviewer.util;

/**
 * Only BOTH exists here, while the library also has WIDTH and HEIGHT.
 */
public enum FitPolicy { BOTH }
