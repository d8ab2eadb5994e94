// Stand-in for the UT analytics SDK (not served): exposure settings. A view counts as exposed
// when it stayed visible longer than timeThreshold ms and shorter than maxTimeThreshold ms.
package com.ut.mini.exposure;

public class ExposureConfigMgr {
    public static long timeThreshold = 500;
    public static long maxTimeThreshold = 60 * 60 * 1000;
}
