/*
 * Stand-ins for the Android system services that Cmd reaches through ServiceManager and
 * ActivityManagerNative, registered with Robolectric, its host here. Each keeps its state in one
 * Properties table, seeded from stubs/services.properties, prints each change to stderr, and
 * saves the table to a file where one is given.
 */
package com.mo8.andashi.stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.INotificationManager;
import android.content.ComponentName;
import android.content.pm.IPackageManager;
import android.os.Bundle;
import android.os.IInterface;

import com.android.internal.app.IUsageStats;
import com.android.internal.appwidget.IAppWidgetService;
import com.android.internal.os.PkgUsageStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Properties;

public final class SystemServices {
    private static final Properties state = new Properties();
    private static File stateFile;
    private static IActivityManager activity;

    /** Registers fresh stand-ins; their state comes from file where it exists, else from the seed. */
    public static void register(File file) throws IOException {
        stateFile = file;
        state.clear();
        try (Reader in = new FileReader(file != null && file.exists() ? file : new File("stubs/services.properties"))) {
            state.load(in);
        }
        activity = bind(null, IActivityManager.class, new ActivityService());
        bind("package", IPackageManager.class, new PackageService());
        bind("notification", INotificationManager.class, new NotificationService());
        bind("appwidget", IAppWidgetService.class, new AppWidgetService());
        bind("usagestats", IUsageStats.class, new UsageStatsService());
    }

    /**
     * Makes a service object of type api that hands each call on to the stand-in's public method of
     * the same signature, and registers it under name. The stand-in's own interfaces add the
     * signatures of older platforms that Cmd looks up.
     */
    private static <T extends IInterface> T bind(String name, Class<T> api, Object standIn) {
        Class<?>[] own = standIn.getClass().getInterfaces();
        Class<?>[] types = new Class<?>[own.length + 1];
        types[0] = api;
        System.arraycopy(own, 0, types, 1, own.length);
        T service = api.cast(Proxy.newProxyInstance(api.getClassLoader(), types, (proxy, method, args) -> {
            try {
                return standIn.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(standIn, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        if (name != null) {
            ShadowServiceManager.addBinderService(name, api, service);
        }
        return service;
    }

    public static String get(String key) {
        return state.getProperty(key);
    }

    /** Sets service.key to value, as in "package: com.example.mail -> 2", and saves the table. */
    static void set(String service, Object key, Object value) {
        state.setProperty(service + "." + key, String.valueOf(value));
        System.err.println(service + ": " + key + " -> " + value);
        if (stateFile == null) {
            return;
        }
        try (Writer out = new FileWriter(stateFile)) {
            state.store(out, "stand-in system services");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String requirePackage(String packageName) {
        if (get("package." + packageName) == null) {
            throw new IllegalArgumentException("Unknown package: " + packageName);
        }
        return packageName;
    }

    /** The per-user component signature of older platforms that Cmd looks up; SDK 35's also takes a calling package. */
    public interface OlderPackageManager {
        void setComponentEnabledSetting(ComponentName componentName, int newState, int flags, int userId);
    }

    /** A bind signature of older platforms that Cmd tries; SDK 35 has none of them. */
    public interface OlderAppWidgetService {
        void bindAppWidgetIdIfAllowed(String callingPackage, int appWidgetId, ComponentName provider,
                Bundle options, int userId);
    }

    /** Stands in for ActivityManagerNative.getDefault(), which Robolectric answers with a null proxy. */
    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class ActivityManagerNativeShadow {
        @Implementation
        protected static IActivityManager getDefault() {
            return activity;
        }
    }

    /** Stands in for the activity manager service: records the packages it force-stops. */
    public static class ActivityService {
        public void forceStopPackage(String packageName, int userId) {
            set("activity", requirePackage(packageName) + ":" + userId, "stopped");
        }
    }

    /** Stands in for the package manager service: enabled states of the seeded packages and components. */
    public static class PackageService implements OlderPackageManager {
        public void setApplicationEnabledSetting(String packageName, int newState, int flags, int userId,
                String callingPackage) {
            set("package", requirePackage(packageName), newState);
        }

        @Override
        public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags, int userId) {
            String name = componentName.flattenToShortString();
            if (get("component." + name) == null) {
                throw new IllegalArgumentException("Unknown component: " + name);
            }
            set("component", name, newState);
        }
    }

    /** Stands in for the notification manager service: notifications are enabled per package and uid until disabled. */
    public static class NotificationService {
        public void setNotificationsEnabledForPackage(String packageName, int uid, boolean enabled) {
            set("notification", packageName + ":" + uid, enabled);
        }

        public boolean areNotificationsEnabledForPackage(String packageName, int uid) {
            return !"false".equals(get("notification." + packageName + ":" + uid));
        }
    }

    /** Stands in for the app widget service: ids are handed out in turn, and only those can be bound. */
    public static class AppWidgetService implements OlderAppWidgetService {
        public int allocateAppWidgetId(String callingPackage, int hostId) {
            int id = 1;
            while (get("appwidget." + id) != null) {
                id++;
            }
            set("appwidget", id, callingPackage + ":" + hostId);
            return id;
        }

        @Override
        public void bindAppWidgetIdIfAllowed(String callingPackage, int appWidgetId, ComponentName provider,
                Bundle options, int userId) {
            if (get("appwidget." + appWidgetId) == null) {
                throw new IllegalArgumentException("Bad widget id " + appWidgetId);
            }
            set("appwidget", appWidgetId, provider.flattenToShortString());
        }
    }

    /** Stands in for the usage stats service of older platforms: seeded launch counts per component. */
    public static class UsageStatsService {
        public PkgUsageStats getPkgUsageStats(ComponentName componentName) {
            String count = get("usagestats." + componentName.flattenToShortString());
            return count == null ? null : new PkgUsageStats(Integer.parseInt(count));
        }
    }
}
