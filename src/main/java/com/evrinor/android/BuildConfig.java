package com.evrinor.android;

public final class BuildConfig {

    // This field indicates whether we're running with a debug or release binary.
    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "prod";

    // This is the version name we ship this build as.
    public static final String VERSION_NAME = "5.5.0";

    public static final int VERSION_CODE = 110;

    // The url to use when talking to the backblaze host of a cluster.
    // The %s is replaced by the cluster, e.g. https://000.evrinor.com
    public static final String HOST_URL_PATTERN = "https://%s.evrinor.com";

    // The url to use when talking to the backblaze certification authority of a cluster.
    // The %s is replaced by the cluster, e.g. https://ca000.evrinor.com
    // The system property evrinor.cluster.url.pattern points it elsewhere (e.g. a service on this machine).
    public static final String CLUSTER_AUTHORITY_URL_PATTERN =
            System.getProperty("evrinor.cluster.url.pattern", "https://ca%s.evrinor.com");

    public static final String CLUSTER = "000";

    // The url to use to get an auth token from the old api (AKA not the Backblaze API)
    // In our production world, this is the same as CLUSTER_AUTHORITY_URL_PATTERN.
    public static final String LEGACY_TOKEN_URL = "https://ca%s.evrinor.com";

    // The url to use to get an auth token from the Backblaze API.
    public static final String LOGIN_URL = "https://ca000.evrinor.com";

    // The system property evrinor.api.url points it elsewhere (e.g. a service on this machine).
    public static final String SSO_URL = System.getProperty("evrinor.api.url", "https://api.backblazeb2.com");

    public static final String[] FEATURES = { "" };
}
