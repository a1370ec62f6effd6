/*
 * Captures the result, rid and reason attributes of a "response" XML element. fromXml requires the
 * parser to be on that start tag and only reads attributes, so it leaves the parser where it was;
 * any attribute that is absent is stored as null.
 */
package com.evrinor.android.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RestoreResponse {
    private final String mResult;
    private final String mRid;
    private final String mReason;

    public static RestoreResponse fromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException if the current event is not a "response" start tag.
        parser.require(XmlPullParser.START_TAG, null, "response");
        final String result = parser.getAttributeValue(null, "result");

        final String rid = parser.getAttributeValue(null, "rid");
        final String reason = parser.getAttributeValue(null, "reason");

        return new RestoreResponse(result, rid, reason);
    }

    private RestoreResponse(String result, String rid, String reason) {
        mResult = result;
        mRid = rid;
        mReason = reason;
    }

    public String getResult() {
        return mResult;
    }

    public String getRid() {
        return mRid;
    }

    public String getReason() {
        return mReason;
    }
}
