/*
 * Filters files by kind. kind 0 defers to RuleIO.isBackupFile, and any other kind tests the name
 * suffix.
 */
package com.privarix.app.engine;


import java.io.File;
import java.io.FileFilter;

public final class RuleOrBackupFileFilter implements FileFilter {
    public final int kind;

    public RuleOrBackupFileFilter(int kind) {
        this.kind = kind;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        switch (this.kind) {
            case 0:
                return RuleIO.isBackupFile(file);
            default:
                // The suffix test is case-sensitive, so a file named A.JSON is rejected.
                return file.getName().endsWith(".json");
        }
    }
}
