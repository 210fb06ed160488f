package com.brirenex.ji.semantic.action;

import java.util.Locale;

/**
 * Reads the locale suffix of a bundle file name, as in "labels_fr_CA.properties": the base name is
 * "labels" and the locale fr_CA. A name without such a suffix has the root locale.
 */
public class LocaleHelper {

    /**
     * The file name without its extension and its locale suffix.
     */
    public static String getBaseName(String fileName) {
        String name = stripExtension(fileName);
        int suffix = localeSuffixStart(name);
        return suffix < 0 ? name : name.substring(0, suffix);
    }

    /**
     * The locale of the suffix, or Locale.ROOT (whose string is "") when there is none.
     */
    public static Locale parseSuffixForLocale(String fileName) {
        String name = stripExtension(fileName);
        int suffix = localeSuffixStart(name);
        if (suffix < 0) {
            return Locale.ROOT;
        }
        String[] parts = name.substring(suffix + 1).split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    private static String stripExtension(String fileName) {
        int slash = fileName.lastIndexOf('/');
        String name = fileName.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Index of the "_" that starts the locale suffix, or -1: the first "_" followed by a lower case
     * language code of two or three letters, then optionally "_" and a country code, then a variant.
     */
    private static int localeSuffixStart(String name) {
        for (int i = name.indexOf('_'); i > 0; i = name.indexOf('_', i + 1)) {
            if (name.substring(i + 1).matches("[a-z]{2,3}(_[A-Z]{2}(_\\w+)?)?")) {
                return i;
            }
        }
        return -1;
    }
}
