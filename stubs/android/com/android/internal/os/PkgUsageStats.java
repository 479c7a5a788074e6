/*
 * Stand-in for a hidden framework class of older Android platforms, which android-all 15 lacks:
 * only the members that Cmd calls.
 */
package com.android.internal.os;

public class PkgUsageStats {
    public int launchCount;

    public PkgUsageStats(int launchCount) {
        this.launchCount = launchCount;
    }
}
