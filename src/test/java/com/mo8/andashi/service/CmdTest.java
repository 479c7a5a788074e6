/*
 * Runs Cmd.main in-process under Robolectric against the services that SystemServices registers,
 * and checks both the text printed and the service state read back through SystemServices.get.
 * System.out and System.err are swapped for buffers before each test and restored after it. The
 * cmd helper clears only the stdout buffer, so stderr accumulates across a whole test.
 */
package com.mo8.andashi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mo8.andashi.stubs.SystemServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Each job through Cmd.main, as the start runs it, against the seeded stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class CmdTest {
    /**
     * Cleared before each cmd call, so it holds one command's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Never cleared within a test, so every error line printed during the test is collected here.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Captured at construction, before setUp replaces the streams, so tearDown can put the real
     * ones back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @Before
    public void setUp() throws Exception {
        // A null file reloads the table from the seed and never writes it back, so state changed
        // in one test does not reach the next.
        SystemServices.register(null);
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private String cmd(String... args) {
        out.reset();
        Cmd.main(args);
        return out.toString();
    }

    @Test
    public void testPrintsOk() {
        assertEquals("ok", cmd("test"));
    }

    @Test
    public void forceStopStopsEachPackageOrPrintsWhyNot() {
        assertEquals("com.example.mail\nUnknown package: com.example.none\n",
                cmd("force-stop", "com.example.mail", "com.example.none"));
        assertEquals("stopped", SystemServices.get("activity.com.example.mail:0"));
    }

    @Test
    public void launchCountPrintsTheCountOrNothingForABadArgument() {
        assertEquals("7", cmd("launch-count", "com.example.mail/.Inbox"));
        // A package with no component, and no argument at all, both print nothing.
        assertEquals("", cmd("launch-count", "com.example.mail"));
        assertEquals("", cmd("launch-count"));
    }

    @Test
    public void disableAndEnableSetPackagesAndComponents() {
        // For an unknown package the error line is printed before the name, and both go to stdout.
        assertEquals("com.example.mail\ncom.example.mail/.Inbox\nError:Unknown package: com.example.none\ncom.example.none\n",
                cmd("disable", "com.example.mail", "com.example.mail/.Inbox", "com.example.none"));
        assertEquals("2", SystemServices.get("package.com.example.mail"));
        assertEquals("2", SystemServices.get("component.com.example.mail/.Inbox"));

        // A full class name flattens to the short form, so the state key stays
        // component.com.example.mail/.Inbox.
        cmd("enable", "com.example.mail", "com.example.mail/com.example.mail.Inbox");
        assertEquals("0", SystemServices.get("package.com.example.mail"));
        assertEquals("0", SystemServices.get("component.com.example.mail/.Inbox"));
    }

    @Test
    public void notificationSettingsAreReadBackPerPackageAndUid() {
        cmd("notidisable", "com.a:10001", "com.b:10002");
        cmd("notienable", "com.b:10002");
        assertEquals("false", SystemServices.get("notification.com.a:10001"));
        // com.c has no uid and is not listed; com.b reads true because it was enabled again.
        assertEquals("com.a:false|com.b:true|",
                cmd("areNotificationsEnabledForPackage", "com.a:10001", "com.b:10002", "com.c"));
    }

    @Test
    public void allocateAppWidgetIdGivesANewIdEachTime() {
        // Ids start at 1 and take the first free one, so after 1 is taken the next call gets 2.
        assertEquals("1", cmd("allocateAppWidgetId", "com.example.mail", "1024", "0"));
        assertEquals("2", cmd("allocateAppWidgetId", "com.example.mail", "1024", "0"));
        assertEquals("com.example.mail:1024", SystemServices.get("appwidget.2"));
    }

    @Test
    public void bindAppWidgetBindsOnlyAnAllocatedId() {
        String id = cmd("allocateAppWidgetId", "com.example.mail", "1024", "0");
        assertEquals("true", cmd("bindAppWidget", "com.example.mail", id, "com.example.mail", "com.example.mail.Widget", "0"));
        assertEquals("com.example.mail/.Widget", SystemServices.get("appwidget." + id));
        // Id 9 was never allocated, so the bind fails and the output starts with false and the
        // exception name.
        assertTrue(cmd("bindAppWidget", "com.example.mail", "9", "com.example.mail", "com.example.mail.Widget", "0")
                .startsWith("false java.lang.reflect.InvocationTargetException"));
    }

    @Test
    public void usageErrorsPrintErrorWithoutExiting() {
        assertEquals("", cmd());
        cmd("nope");
        cmd("allocateAppWidgetId", "com.example.mail", "x", "0");
        // The test keeps running after these calls, which shows usage errors print to stderr
        // without exiting.
        assertEquals("Error: Unknown command: nope\nError: For input string: \"x\"\n", err.toString());
    }
}
