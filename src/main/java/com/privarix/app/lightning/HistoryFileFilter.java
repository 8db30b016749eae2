/*
 * Delegates each file test to LtHistory.isHistoryFile, so a directory listing keeps only accepted
 * entries.
 */
package com.privarix.app.lightning;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters chat-history files.
 */
public final class HistoryFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return LtHistory.isHistoryFile(file);
    }
}
