/*
 * Orders MapKit builds by version string and then by package update time, for use in election
 * comparisons.
 */
package com.yandex.mapkit.internal;

public class MapkitVersion implements Comparable<MapkitVersion>  {
    MapkitVersion(String version, long time) {
        this.version = version;
        this.time = time;
    }

    /**
     * Splits both strings on dots and hyphens and compares them piece by piece: as numbers when
     * both pieces parse as integers, as strings otherwise. If one list is a prefix of the other,
     * the longer one wins. For example, for 3.2.1 vs 3.10, 3 equals 3, then 2 < 10, so the result
     * is negative.
     */
    private static int compareStringVersions(String first, String second) {
        String[] firstPieces = first.split("[\\.-]");
        String[] secondPieces = second.split("[\\.-]");
        for (int i = 0; i < firstPieces.length && i < secondPieces.length; i++) {
            try {
                Integer firstInt = Integer.valueOf(firstPieces[i]);
                Integer secondInt = Integer.valueOf(secondPieces[i]);
                int val = firstInt.compareTo(secondInt);
                if (val != 0)
                    return val;
            } catch (final NumberFormatException e) {
                int val = firstPieces[i].compareTo(secondPieces[i]);
                if (val != 0)
                    return val;
            }
        }
        return Integer.compare(firstPieces.length, secondPieces.length);
    }

    @Override
    public int compareTo(MapkitVersion rhs) {
        int versionsCmp = compareStringVersions(version, rhs.version);
        // When the strings are equal, the larger update time compares lower.
        return versionsCmp == 0 ?
            (rhs.time < time ? -1 : (rhs.time == time ? 0 : 1)) : versionsCmp;
    }

    public long getUpdateTime() {
        return time;
    }

    public String getVersionName() {
        return version;
    }

    private String version;
    private long time;
}
