/*
 * Stand-in for a hidden framework interface of older Android platforms, which android-all 15
 * lacks: only the members that Cmd calls.
 */
package com.android.internal.app;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.android.internal.os.PkgUsageStats;

public interface IUsageStats extends IInterface {
    PkgUsageStats getPkgUsageStats(ComponentName componentName) throws RemoteException;

    abstract class Stub {
        /** The service that the binder holds, or null where it holds none. */
        public static IUsageStats asInterface(IBinder obj) {
            return obj == null ? null : (IUsageStats) obj.queryLocalInterface(IUsageStats.class.getName());
        }
    }
}
