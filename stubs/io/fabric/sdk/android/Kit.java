/*
 * Stand-in for the crash-reporting service's kit type (not available here).
 */
package io.fabric.sdk.android;

public interface Kit {
}
