/*
 * Command-line tool that takes a subcommand name and its arguments, calls hidden Android system
 * services through their binder interfaces, and prints results to standard output. run picks a
 * handler from args[0]. Handlers read further input either by fixed position in mArgs or through
 * nextArg, which walks mArgs from index 1. Hidden service signatures differ between platform
 * versions, so each handler tries candidate signatures by reflection in a fixed order and records
 * the match in a local mark, which then selects the argument list passed to Method.invoke. Most
 * per-item failures are printed or swallowed so the remaining arguments still run.
 */
package com.mo8.andashi.service;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.INotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.text.TextUtils;

import com.android.internal.app.IUsageStats;
import com.android.internal.appwidget.IAppWidgetService;
import com.android.internal.os.PkgUsageStats;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class Cmd {
	/**
	 * Full command line; index 0 is the subcommand, so handlers that index it directly start at 1.
	 */
	private String[] mArgs;
	/**
	 * Index of the next unread element of mArgs; run sets it to 1 so the subcommand is never
	 * returned as an argument.
	 */
	private int mNextArg;
	/**
	 * Text left over from a short option such as "-u10" (here "10"); nextArg returns it before
	 * reading mArgs again.
	 */
	private String mCurArgData;

	/**
	 * An IllegalArgumentException (unknown command, missing argument, or a NumberFormatException,
	 * which is a subclass) prints "Error: ..." and returns normally; any other exception prints
	 * and exits with status 1.
	 */
	public static void main(String[] args)  {
		try {
			(new Cmd()).run(args);
		} catch (IllegalArgumentException e) {
			System.err.println("Error: " + e.getMessage());
		} catch (Exception e) {
			System.err.println(e.toString());
			System.exit(1);
		}
	}

	private void run(String[] args) throws Exception {
		// An empty command line does nothing and prints nothing.
		if (args.length < 1) {
			return;
		}

		mArgs = args;
		String op = args[0];
		mNextArg = 1;

		if (op.equals("test")) {
			System.out.print("ok");
		} else if (op.equals("force-stop")) {
			runForceStop();
		} else if (op.equals("launch-count")) {
			runGetLaunchCount();
		} else if (op.equals("enable")) {
			// Enabling sets the default state, so the manifest's own enabled flag applies again
			// rather than forcing the component on.
			runSetEnabledSetting(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		} else if (op.equals("disable")) {
			runSetEnabledSetting(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		}else if(op.equals("notienable")){
			// runNotificationEnable reads 1 as enable and 2 as disable; any other value would
			// change nothing.
			runNotificationEnable(1);
		}
		else if(op.equals("notidisable")){
			runNotificationEnable(2);
		}
		else if(op.equals("areNotificationsEnabledForPackage")){
			runAreNotificationEnable();
		}
		else if(op.equals("bindAppWidget")){
			runBindAppWidget();
		}
        else if(op.equals("allocateAppWidgetId")){
            runAllocateAppWidgetId();
        }
        else {
			throw new IllegalArgumentException("Unknown command: " + op);
		}
	}


    /**
     * Reads package, host id and user id from mArgs[1..3] by position; too few arguments throw
     * ArrayIndexOutOfBoundsException, which main reports with exit status 1.
     */
    private void runAllocateAppWidgetId() {
        IBinder b = ServiceManager.getService("appwidget");
        IAppWidgetService service = IAppWidgetService.Stub.asInterface(b);
        String packageName = mArgs[1];

        int hostId = Integer.valueOf(mArgs[2]);
        int userId = Integer.valueOf(mArgs[3]);

        // Pick whichever allocateAppWidgetId signature this platform version has
        Method method = null;
        int mark = 0;
        try {
            method = service.getClass().getDeclaredMethod(
                    "allocateAppWidgetId", String.class, int.class );
            // Mark 1 is the form without a user id; mark 2 adds it.
            mark = 1;
        }
        catch (Exception e) {
            try {
                method = service.getClass().getDeclaredMethod(
                        "allocateAppWidgetId", String.class, int.class, int.class );
                mark = 2;
            }
            catch (Exception e1) {
                // The "1 false" prefix means no signature was found. mark stays 0, so "allocate
                // no id" is printed right after it.
                System.out.print("1 false " + getStackTrace(e1));
            }
        }

        Object result = null;
        try {
            // With mark 0 the method is null, so no call is made and result stays null.
            switch (mark) {
                case 1:
                    result = method.invoke(service, packageName, hostId);
                    break;
                case 2:
                    result = method.invoke(service, packageName, hostId, userId);
                    break;
                default:
                    break;
            }
            // A found id prints as plain text, e.g. "42"; a null or any other type of result
            // prints "allocate no id".
            if( result != null && ( result instanceof String || result instanceof Integer ) ){
                System.out.print( String.valueOf(result) );
            }else{
                System.out.print( "allocate no id" );
            }

        } catch (Exception e) {
            // The "2 false" prefix separates a failed call from the "1 false" of a failed lookup.
            System.out.print("2 false " + getStackTrace(e));
        }

    }

    /**
     * Expects caller package, widget id, provider package, provider class and user id in
     * mArgs[1..5], and prints "true" once a bind call returns without throwing.
     */
    private void runBindAppWidget() {

		IBinder b = ServiceManager.getService("appwidget");
		IAppWidgetService service = IAppWidgetService.Stub.asInterface(b);


		// package of the calling app
		String packageName = mArgs[1];
		// AppWidget instance to bind
		int appWidgetId = Integer.valueOf(mArgs[2]);
		// AppWidget provider to bind
		ComponentName provider = new ComponentName(mArgs[3], mArgs[4]);

		int userId = Integer.valueOf(mArgs[5]);

		// Try the known bind signatures of the different platform versions in turn
		Method method = null;
		int mark = 0;
		try {
			// Signatures are tried in order 1 to 4 and the first one present wins; every later
			// form passes null for the Bundle options.
			method = service.getClass().getDeclaredMethod(
					"bindAppWidgetId", int.class,
					ComponentName.class);
			mark = 1;
		}catch(Exception e) {
			try {
				method = service.getClass().getDeclaredMethod(
						"bindAppWidgetId", int.class,
						ComponentName.class, Bundle.class);
				mark = 2;
			}catch(Exception e1) {

				try {
					method = service.getClass().getDeclaredMethod(
							"bindAppWidgetId", int.class,
							ComponentName.class, Bundle.class, int.class);
					mark = 3;
				}catch(Exception e2) {
					try {
						method = service.getClass().getDeclaredMethod(
								"bindAppWidgetIdIfAllowed", String.class, int.class,
								ComponentName.class, Bundle.class , int.class );
						mark = 4;
					}catch(Exception e3) {
						// mark stays 0 here, so the default case prints a second "false".
						System.out.print("false " + getStackTrace(e3));
					}
				}
			}
		}

		try {
			// For example, on a platform that only has the (int, ComponentName, Bundle, int) form,
			// mark is 3 and the call passes the widget id, provider, null and userId.
			switch ( mark ){
				case 1:{
					method.invoke(service, appWidgetId,
							provider );
					System.out.print("true");
					break;
				}
				case 2:{
					method.invoke(service, appWidgetId,
							provider, null);
					System.out.print("true");
					break;
				}
				case 3:
				{
					method.invoke(service, appWidgetId,
							provider, null , userId );
					System.out.print("true");
					break;
				}
				case 4:
				{
					//bindAppWidgetIdIfAllowed
					method.invoke(service, packageName,appWidgetId,
							provider, null , userId );
					System.out.print("true");
					break;
				}
				default:{
					System.out.print( "false" );
					break;
				}
			}

		} catch (Exception e) {
			System.out.print("false " + getStackTrace(e));
		}
	}


	/**
	 * Prints "pkg:result|" for each argument, e.g. "a.b:true|a.c:false|"; arguments that fail are
	 * left out without notice.
	 */
	private void runAreNotificationEnable() throws Exception {
		INotificationManager mNotificationManager =  INotificationManager.Stub.asInterface(
				ServiceManager.getService(Context.NOTIFICATION_SERVICE));

		Method  method;
		int mark = 0;
		try{
			method = mNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage",
					new Class[]{String.class,int.class});
			mark = 1;
		}catch(Throwable e){
			// If this second form is also absent, NoSuchMethodException escapes to main and the
			// process exits with status 1.
			method = mNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage",
					new Class[]{String.class});
			mark = 2;
		}

		 // The loops in this class stop at the end of mArgs (nextArg returns null) or at the first
		 // empty argument; anything after an empty argument is ignored.
		 StringBuffer sb = new  StringBuffer();

		// Each argument has the form package:uid
		for( String r = nextArg(); ! TextUtils.isEmpty(r) ; r = nextArg() ){
			try {
				// Splitting at the last colon gives, e.g., "a.b:10023" → pkg "a.b", uid 10023;
				// without a colon i is -1, substring throws, and the catch skips the argument.
				int i = r.lastIndexOf(":");
				String pkg = r.substring(0, i);
				int uid = Integer.parseInt(r.substring(i+1, r.length()));
				if(mark==1){
					// The service's boxed result is appended through its toString.
					Object object = method.invoke(mNotificationManager,pkg , uid);
					sb.append( pkg+":"+ object ).append("|");
				}else{
					Object object = method.invoke(mNotificationManager,pkg );
					sb.append( pkg+":"+ object ).append("|");
				}

			}catch (Throwable e){

			}
		}
		System.out.print(sb.toString());
	}


	/**
	 * Prints nothing; each package:uid argument is applied on its own and its errors are
	 * swallowed.
	 */
	private void runNotificationEnable( int state ) throws Exception {

		INotificationManager mNotificationManager =  INotificationManager.Stub.asInterface(
				ServiceManager.getService(Context.NOTIFICATION_SERVICE));

		Method  method;
		int mark = 0;
		try{
			// The form with a uid is tried first; the form without one is the fallback, and if
			// neither exists the exception reaches main.
			method = mNotificationManager.getClass().getDeclaredMethod("setNotificationsEnabledForPackage",
					new Class[]{String.class,int.class,boolean.class});
			mark = 1;
		}catch(Throwable e){
			method = mNotificationManager.getClass().getDeclaredMethod("setNotificationsEnabledForPackage",
					new Class[]{String.class,boolean.class});
			mark = 2;
		}


		// Each argument has the form package:uid
		for( String r = nextArg(); ! TextUtils.isEmpty(r) ; r = nextArg() ){
			try {
				int i = r.lastIndexOf(":");
				String pkg = r.substring(0, i);
				int uid = Integer.parseInt(r.substring(i+1, r.length()));

				if(mark==1){
					if (state == 1) {
						method.invoke(mNotificationManager, pkg, uid, true);
					} else if (state == 2) {
						method.invoke(mNotificationManager, pkg, uid, false);
					}
				}else{
					if (state == 1) {
						method.invoke(mNotificationManager, pkg ,  true);
					} else if (state == 2) {
						method.invoke(mNotificationManager, pkg ,  false);
					}
				}

			}catch (Throwable e){

			}
		}

	}

	/**
	 * For each package argument, prints the name after a successful stop, or the service's error
	 * message if the call throws.
	 */
	private void runForceStop() throws Exception {
		IActivityManager mAm = ActivityManagerNative.getDefault();

		Method  forceStopPackage;
		int mark = 0;
		try {
			forceStopPackage = mAm.getClass().getDeclaredMethod("forceStopPackage",
					new Class[]{String.class,int.class});
			mark = 1;
		}catch(Throwable e){
			forceStopPackage = mAm.getClass().getDeclaredMethod("forceStopPackage",
					new Class[]{String.class});
			mark = 2;
		}

		for( String r = nextArg(); ! TextUtils.isEmpty(r) ; r = nextArg() ){
			try {

				if(mark==1){
					// The two-argument form is given the owner user, so packages running for other
					// users are not targeted.
					forceStopPackage.invoke(mAm, r, UserHandle.USER_OWNER);
				}else{
					forceStopPackage.invoke(mAm, r);
				}
				System.out.println(r);
			}catch (Throwable e){
				System.out.println(getMessage(e));
			}
		}


	}

	/**
	 * Each argument is either a package name, changed through setApplicationEnabledSetting, or a
	 * component, changed through setComponentEnabledSetting.
	 */
	private void runSetEnabledSetting(int state) throws Exception {


		IPackageManager mPm = IPackageManager.Stub.asInterface(
				ServiceManager.getService("package"));


		Method  setApplicationEnabledSettingMethods, setComponentEnabledSettingMethods;
		int setApplicationEnabledSettingMethodsMark = 0;


		try{
			setApplicationEnabledSettingMethods = mPm.getClass().getDeclaredMethod("setApplicationEnabledSetting",
					new Class[]{String.class,int.class,int.class,int.class});
			setApplicationEnabledSettingMethodsMark = 1;
		}catch(Throwable e){
			try{
				setApplicationEnabledSettingMethods = mPm.getClass().getDeclaredMethod("setApplicationEnabledSetting",
						new Class[]{String.class,int.class,int.class,int.class,String.class		});
				setApplicationEnabledSettingMethodsMark = 2;
			}catch(Throwable e1){
				setApplicationEnabledSettingMethods = mPm.getClass().getDeclaredMethod("setApplicationEnabledSetting",
						new Class[]{String.class,int.class,int.class});
				setApplicationEnabledSettingMethodsMark = 3;
			}
		}

		// Marks 1 and 2 carry a trailing user id, so the component method is looked up in its
		// matching form with the extra int; mark 3 has none.
		if( setApplicationEnabledSettingMethodsMark < 3 )
			setComponentEnabledSettingMethods = mPm.getClass().getDeclaredMethod("setComponentEnabledSetting",
					new Class[]{ComponentName.class,int.class,int.class,int.class});
		else
			setComponentEnabledSettingMethods = mPm.getClass().getDeclaredMethod("setComponentEnabledSetting",
					new Class[]{ComponentName.class,int.class,int.class});

		// An argument is either a package name or a flattened component name
		for( String r = nextArg(); ! TextUtils.isEmpty(r) ; r = nextArg() ){

			// unflattenFromString returns null for text without a "/", so "a.b" is handled as a
			// package and "a.b/.Main" as a component.
			final ComponentName cn = ComponentName.unflattenFromString(r);
			if( cn == null){
				try {
					if( setApplicationEnabledSettingMethodsMark == 1 ) {
						// The two zeros are the flags and the user id, so the change applies to
						// user 0.
						setApplicationEnabledSettingMethods.invoke(mPm, r ,
								state , 0 , 0 );
					} else if( setApplicationEnabledSettingMethodsMark == 2 ){
						setApplicationEnabledSettingMethods.invoke(mPm, r ,
								state , 0 , 0 , "com.android.settings");
					}else{
						setApplicationEnabledSettingMethods.invoke(mPm, r ,
								state , 0  );
					}
				}catch (Throwable e){
					// The service's message is shown; processing then goes on to the echo below
					// and the next argument.
					System.out.println("Error:"+getMessage(e));
				}

			}

			else {
				try {

					if( setApplicationEnabledSettingMethodsMark < 3) {
						setComponentEnabledSettingMethods.invoke(mPm, cn,
								state, 0 , 0);
					}else
					{
						setComponentEnabledSettingMethods.invoke(mPm, cn,
								state, 0 );
					}
				}catch (Throwable e){
					System.out.println("Error:"+getMessage(e));
				}

			}

			// The argument is echoed whether or not the call succeeded, so a failed item shows an
			// "Error:" line directly before its name.
			System.out.println( r);
		}
	}

	/**
	 * Expects one "package/class" argument and prints its launch count; any failure, including a
	 * missing argument, is caught and prints nothing.
	 */
	private void runGetLaunchCount() {
		try{
			final String cmp = nextArgRequired();
			// "a.b/a.b.Main" splits into {"a.b", "a.b.Main"}; text without "/" makes cmps[1]
			// throw, which the catch swallows.
			String[] cmps = cmp.split("/");
			final ComponentName componentName = new ComponentName(cmps[0],cmps[1]);
			final IUsageStats mUsageStatsService = IUsageStats.Stub.asInterface(
					ServiceManager.getService("usagestats"));
			final PkgUsageStats usageStats = mUsageStatsService.getPkgUsageStats(componentName);
			System.out.print( usageStats.launchCount);
		}catch (Throwable e){
		}

	}

	/**
	 * Returns the next dash option, or null when there is no further option; a non-dash argument
	 * is left unconsumed, while "--" is consumed and ends options.
	 */
	private String nextOption() {
		// Inline data from the previous short option must be read with nextArg before another
		// option is parsed.
		if (mCurArgData != null) {
			String prev = mArgs[mNextArg - 1];
			throw new IllegalArgumentException("No argument expected after \"" + prev + "\"");
		}
		if (mNextArg >= mArgs.length) {
			return null;
		}
		String arg = mArgs[mNextArg];
		if (!arg.startsWith("-")) {
			return null;
		}
		mNextArg++;
		if (arg.equals("--")) {
			return null;
		}
		// A short option with attached text is split: "-u10" returns "-u" and keeps "10" in
		// mCurArgData, while a long option such as "--all" is returned whole.
		if (arg.length() > 1 && arg.charAt(1) != '-') {
			if (arg.length() > 2) {
				mCurArgData = arg.substring(2);
				return arg.substring(0, 2);
			} else {
				mCurArgData = null;
				return arg;
			}
		}
		mCurArgData = null;
		return arg;
	}

	/**
	 * Pending inline option data comes first, then the next element of mArgs, and null once mArgs
	 * runs out.
	 */
	private String nextArg() {
		if (mCurArgData != null) {
			String arg = mCurArgData;
			mCurArgData = null;
			return arg;
		} else if (mNextArg < mArgs.length) {
			return mArgs[mNextArg++];
		} else {
			return null;
		}
	}

	private String nextArgRequired() {
		String arg = nextArg();
		if (arg == null) {
			// mNextArg - 1 is the last consumed element; if only the subcommand was given, the
			// message names the subcommand itself.
			String prev = mArgs[mNextArg - 1];
			throw new IllegalArgumentException("Argument expected after \"" + prev + "\"");
		}
		return arg;
	}

	/** The message of the service's own exception, which Method.invoke wraps in its cause. */
	private static String getMessage(Throwable exception){
		return (exception.getCause() != null ? exception.getCause() : exception).getMessage();
	}

	/**
	 * Returns the full printStackTrace text, including any cause chain, as a string so handlers
	 * can write it to standard output instead of the error stream.
	 */
	public static String getStackTrace(Throwable exception){

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		return sw.toString();
	}

}
