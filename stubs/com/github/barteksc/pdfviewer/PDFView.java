// Stands in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer, not served; it needs the
// pdfium natives): a plain view that opens the PDF file with OpenPDF and keeps its page count. It
// renders no pages. As in the real view, a file that cannot be opened is only logged (the app sets
// no error listener) and the display options of the configurator are not kept.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    /** Pages of the last file loaded. */
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private String password;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator spacing(int spacingDp) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator pageSnap(boolean snap) {
            return this;
        }

        public Configurator pageFling(boolean fling) {
            return this;
        }

        public Configurator nightMode(boolean nightMode) {
            return this;
        }

        /** Opens the file and reads its page count. */
        public void load() {
            // The file is read on the calling thread, whereas the library decodes the document in
            // a background task.
            try {
                PdfReader reader = new PdfReader(file.getPath(), password == null ? null : password.getBytes());
                pageCount = reader.getNumberOfPages();
                reader.close();
            } catch (Exception e) {
                Log.e(TAG, "load pdf error", e);
            }
            invalidate();
        }
    }
}
