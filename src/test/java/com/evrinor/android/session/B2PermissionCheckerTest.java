/*
 * Checks how checkAPIResponse classifies a credentials response. reply() builds a response with
 * the given standing and capabilities, a verified phone and no bucket restriction. Each case then
 * changes one thing and expects its own status.
 */
package com.evrinor.android.session;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.api.B2PresentCredentials;
import com.evrinor.android.session.B2PermissionChecker.B2AccessStatus;
import com.evrinor.b2.client.structures.B2Allowed;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(DeviceTestRunner.class)
public class B2PermissionCheckerTest {

    /**
     * Fills every nested part so that only the field a case alters can tell it apart from the
     * VALID case.
     */
    private static B2PresentCredentials.Response reply(String standing, String... capabilities) {
        B2PresentCredentials.Response response = new B2PresentCredentials.Response();
        response.info = new B2PresentCredentials.Response.Info();
        response.info.accountProfile = new B2PresentCredentials.Response.Info.AccountProfile();
        response.info.accountProfile.accountStanding = standing;
        response.info.accountProfile.phoneVerified = true;
        response.info.b2Profile = new B2PresentCredentials.Response.Info.B2Profile();
        response.info.b2Profile.allowed = new B2Allowed();
        response.info.b2Profile.allowed.capabilities = new ArrayList<>(Arrays.asList(capabilities));
        return response;
    }

    @Test
    public void storageIsEnabledOnlyForAnAccountWideKeyThatCanListAndRead() {
        // A grace-period standing with listBuckets, listFiles and readFiles still counts as VALID.
        assertEquals(B2AccessStatus.VALID,
                B2PermissionChecker.checkAPIResponse(reply("B2_GRACE_PERIOD", "listBuckets", "listFiles", "readFiles")));
        // Without readFiles the key is reported as lacking capabilities.
        assertEquals(B2AccessStatus.INADEQUATE_CAPABILITIES,
                B2PermissionChecker.checkAPIResponse(reply("B2_GOOD_STANDING", "listBuckets", "listFiles")));
        // With full capabilities, a suspended standing gives its own status.
        assertEquals(B2AccessStatus.ACCOUNT_NOT_IN_GOOD_STANDING,
                B2PermissionChecker.checkAPIResponse(reply("B2_SUSPENDED", "listBuckets", "listFiles", "readFiles")));

        B2PresentCredentials.Response restricted = reply("B2_GOOD_STANDING", "listBuckets", "listFiles", "readFiles");
        // Naming a single bucket in the allowed block is what makes the key per-bucket.
        restricted.info.b2Profile.allowed.bucketName = "one-bucket";
        assertEquals(B2AccessStatus.PER_BUCKET_UNSUPPORTED, B2PermissionChecker.checkAPIResponse(restricted));

        B2PresentCredentials.Response unverified = reply("B2_GOOD_STANDING", "listBuckets", "listFiles", "readFiles");
        unverified.info.accountProfile.phoneVerified = false;
        assertEquals(B2AccessStatus.UNVERIFIED_PHONE, B2PermissionChecker.checkAPIResponse(unverified));

        // Reuses the per-bucket response; with b2Profile gone the reply counts as incomplete.
        restricted.info.b2Profile = null;
        assertEquals(B2AccessStatus.INCOMPLETE_API_RESPONSE, B2PermissionChecker.checkAPIResponse(restricted));
    }
}
