/*
 * Stand-in for com.joanzapata.pdfview.PDFView (a PDF renderer), which no registry serves: a plain
 * view that reads the document it is given, fails on a missing one, and draws no pages.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PDFView extends View {

    private byte[] mDocument;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {

        private final File mFile;

        private Configurator(File file) {
            mFile = file;
        }

        /**
         * These settings are ignored in this stub, unlike PDFView, which applies them when
         * loading.
         */
        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            try {
                mDocument = Files.readAllBytes(mFile.toPath());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + mFile, e);
            }
            invalidate();
        }
    }
}
