/*
 * The start: hosts Cmd under Robolectric, as app_process does on a device, with the stand-in
 * system services registered and their state kept in target/services.properties. Run it through
 * run.sh: ./run.sh ARGS...
 */
package com.mo8.andashi.stubs;

import com.mo8.andashi.service.Cmd;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.getProperties().put("andashi.args", args);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SystemServices.register(new File("target/services.properties"));
        Cmd.main((String[]) System.getProperties().get("andashi.args"));
    }
}
