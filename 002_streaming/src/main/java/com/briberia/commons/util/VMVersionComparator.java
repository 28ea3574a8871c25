package com.briberia.commons.util;

/**
 * Compares the running JVM's specification version with a given version.
 */
public class VMVersionComparator {
    private static final VMVersionComparator instance = new VMVersionComparator();

    private VMVersionComparator() {
    }

    public static VMVersionComparator getInstance() {
        return instance;
    }

    /** @return &gt;0 if the running JVM is newer than version, 0 if equal, &lt;0 if older */
    public int compare(String version) {
        int[] running = parse(System.getProperty("java.specification.version"));
        int[] other = parse(version);
        for (int i = 0; i < Math.max(running.length, other.length); i++) {
            int a = i < running.length ? running[i] : 0;
            int b = i < other.length ? other[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    /** "1.6" and "6" are the same version. */
    private static int[] parse(String version) {
        String v = version.startsWith("1.") ? version.substring(2) : version;
        String[] parts = v.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
