// Stand-in for the UT analytics SDK (not served): a hit given by page, event id, three args and
// properties.
package com.ut.mini.internal;

import com.ut.mini.UTHitBuilders;

import java.util.Map;

public class UTOriginalCustomHitBuilder extends UTHitBuilders.UTHitBuilder {

    public UTOriginalCustomHitBuilder(String pageName, int eventId, String arg1, String arg2, String arg3,
                                      Map<String, String> properties) {
        setProperties(properties);
        fields.put(FIELD_TYPE, "original");
        fields.put(FIELD_PAGE, pageName);
        fields.put("_eventId", String.valueOf(eventId));
        fields.put("_arg1", arg1);
        fields.put("_arg2", arg2);
        fields.put("_arg3", arg3);
    }
}
