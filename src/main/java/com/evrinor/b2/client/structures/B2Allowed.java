package com.evrinor.b2.client.structures;

import java.util.List;
import java.util.Objects;

/**
 * What an authorization may do. The field names are also the JSON keys of the sign-in reply's
 * b2Profile.allowed, and the app stores this object as JSON. Null restriction fields mean the
 * whole account is allowed.
 */
public class B2Allowed {
    public List<String> capabilities;
    public String bucketId;
    public String bucketName;
    public String namePrefix;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        B2Allowed other = (B2Allowed) obj;
        return Objects.equals(capabilities, other.capabilities)
                && Objects.equals(bucketId, other.bucketId)
                && Objects.equals(bucketName, other.bucketName)
                && Objects.equals(namePrefix, other.namePrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(capabilities, bucketId, bucketName, namePrefix);
    }
}
