// Stand-in for the UT analytics SDK (not served): a view tracked for exposure, known by its tag.
package com.ut.mini.exposure;

public class ExposureView {
    public String tag;
}
