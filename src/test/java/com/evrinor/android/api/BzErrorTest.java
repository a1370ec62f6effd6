/*
 * Checks that a 400 status maps to different exception types by its error code, with or without a
 * message: "bad_request" gives the generic 400 type and "invalid_bucket_id" the bucket-id type.
 */
package com.evrinor.android.api;

import com.evrinor.android.DeviceTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(DeviceTestRunner.class)
public class BzErrorTest {
    @Test
    public void a400IsMappedByItsCode() {
        assertEquals(BzAPIException.ExceptionType.B2_BAD_REQUEST_400,
                new BzError(400, "bad_request").getCorrespondingBzApiException(null).getExceptionType());
        assertEquals(BzAPIException.ExceptionType.B2_INVALID_BUCKET_ID_400,
                new BzError(400, "invalid_bucket_id", "Invalid bucketId: x").getCorrespondingBzApiException(null).getExceptionType());
    }
}
