package dev.invar;

import java.io.File;
import java.io.FileFilter;

/** Excludes nested directories when computing the kept set. */
public final class FileOnlyFilter implements FileFilter {
    @Override public boolean accept(File entry) {
        return entry.isFile();
    }
}
