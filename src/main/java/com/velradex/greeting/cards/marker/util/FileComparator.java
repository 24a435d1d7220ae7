package com.velradex.greeting.cards.marker.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last-modified time, oldest first.
 */
public class FileComparator {

    public static final Comparator<File> comparator = (first, second) -> Long.compare(first.lastModified(), second.lastModified());
}
