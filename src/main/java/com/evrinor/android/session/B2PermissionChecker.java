/*
 * Maps an authorize response to one B2AccessStatus by running checks in a fixed order and
 * returning the first that fails, so a response reports at most one problem. Missing parts of the
 * response are checked first, then account standing, per-bucket restrictions, phone verification,
 * suspension and the required capabilities. VALID is returned only when every earlier check
 * passes.
 */
package com.evrinor.android.session;

import android.text.TextUtils;

import com.evrinor.android.api.B2PresentCredentials;
import com.evrinor.b2.client.structures.B2Allowed;

import java.util.List;

/** Checks the user's capabilities from the authorize response. */
public class B2PermissionChecker {

    /** The values of this enumeration reflect the current API access. */
    public enum B2AccessStatus {
        VALID,
        PER_BUCKET_UNSUPPORTED,
        INADEQUATE_CAPABILITIES,
        UNVERIFIED_PHONE,
        ACCOUNT_NOT_IN_GOOD_STANDING,
        ACCOUNT_SUSPENDED,
        INCOMPLETE_API_RESPONSE
    }

    /** Check various fields of the response to see which access status to recommend. */
    public static B2AccessStatus checkAPIResponse(B2PresentCredentials.Response response) {
        // Every object read through a chain below is null-checked here, so later steps can use
        // b2Profile.allowed and its capabilities list without further guards.
        if (response == null
                || response.info == null
                || response.info.accountProfile == null
                || response.info.b2Profile == null
                || response.info.b2Profile.allowed == null
                || response.info.b2Profile.allowed.capabilities == null) {
            return B2PermissionChecker.B2AccessStatus.INCOMPLETE_API_RESPONSE;
        }

        B2PresentCredentials.Response.Info.B2Profile b2Profile = response.info.b2Profile;
        B2PresentCredentials.Response.Info.AccountProfile accountProfile = response.info.accountProfile;
        B2Allowed allowed = b2Profile.allowed;

        // Exactly these two standing strings pass, compared case-sensitively. Because this runs
        // before the bucket test, an account outside them that also has a per-bucket key reports
        // ACCOUNT_NOT_IN_GOOD_STANDING, not PER_BUCKET_UNSUPPORTED.
        if (!(accountProfile.accountStanding.equals("B2_GRACE_PERIOD")
                || accountProfile.accountStanding.equals("B2_GOOD_STANDING"))) {
            return B2PermissionChecker.B2AccessStatus.ACCOUNT_NOT_IN_GOOD_STANDING;
        }

        // TextUtils.isEmpty treats null and "" alike, so access counts as account-wide only when
        // bucket id, bucket name and name prefix are all null or empty. Any one of them being set
        // is enough to reject.
        if ((!TextUtils.isEmpty(allowed.bucketId)) || (!TextUtils.isEmpty(allowed.bucketName)) || (!TextUtils.isEmpty(allowed.namePrefix))) {
            // only account-wide access is supported
            return B2PermissionChecker.B2AccessStatus.PER_BUCKET_UNSUPPORTED;
        }

        if (!accountProfile.phoneVerified) {
            return B2PermissionChecker.B2AccessStatus.UNVERIFIED_PHONE;
        }

        if (accountProfile.isInB2Suspend) {
            return B2PermissionChecker.B2AccessStatus.ACCOUNT_SUSPENDED;
        }

        List<String> capabilities = b2Profile.allowed.capabilities;
        // All three capability strings must be present, matched exactly by List.contains, and
        // extra capabilities are ignored. For example, a list holding only listBuckets and
        // listFiles still yields INADEQUATE_CAPABILITIES.
        if ((!capabilities.contains("listBuckets"))
                || (!capabilities.contains("listFiles"))
                || (!capabilities.contains("readFiles"))) {
            return B2PermissionChecker.B2AccessStatus.INADEQUATE_CAPABILITIES;
        }

        return B2PermissionChecker.B2AccessStatus.VALID;
    }

}
