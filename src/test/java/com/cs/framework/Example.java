/*
 * Runs the library the way a caller would, under Robolectric, and prints what happens instead of
 * asserting it. messageBus wires a filter and two handlers into a MessageManager, then sends to
 * one handler, broadcasts plain and in a given order, and queues a broadcast that only runs once
 * the main looper is drained; after cleanup nothing is reached any more. taskManager fakes two
 * installed apps and starts a real OS process named after the first one, owned by this JVM's uid,
 * which is mapped to that package. An anonymous AbstractTaskManager then lists the running mapped
 * apps, reports memory in kB and ends the process by its pid.
 */
package com.cs.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cs.framework.core.message.IMessageFilter;
import com.cs.framework.core.message.MessageManager;
import com.cs.framework.taskmanager.AbstractTaskManager;
import com.cs.framework.taskmanager._APPINFOR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/**
 * The library as a caller uses it, under Robolectric: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The caller's handler; as IMessageFilter it can be the filter too. */
    static class Printer implements IMessageFilter {
        /**
         * Only printed, so each line of output shows which handler got the message.
         */
        final String name;
        /**
         * Returned by getMsgHandlerId; send's second argument picks the handler whose id matches.
         */
        final int id;

        Printer(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public boolean handleMessage(Object who, int msgId, int param, Object... object) {
            System.out.println("  " + name + " got message " + msgId + " " + Arrays.toString(object));
            // Always true, so every call counts as handled; MessageManagerTest shows that send
            // returns whatever the handler returns.
            return true;
        }

        @Override
        public int getMsgHandlerId() {
            return id;
        }
    }

    @Test
    public void messageBus() {
        MessageManager manager = new MessageManager();
        // The filter is not in the handler list, so the direct send to id 2 passes it by;
        // broadcasts run it first.
        manager.setFilter(new Printer("filter", 0));
        manager.registMsgHandler(new Printer("handler 1 (every message)", 1));
        // Registered for message id 100 only, while handler 1 gets every message id.
        manager.registMsgHandler(new Printer("handler 2 (message 100)", 2), 100);

        System.out.println("send to handler 2: " + manager.send(this, 2, 100, 0, "hello"));
        System.out.println("broadcast: " + manager.sendBroadcast(this, 100, 0, "hello"));
        System.out.println("ordered broadcast, 1 first: "
                + manager.sendBroadcastbyOrders(this, 100, 0, new int[] {1}, "hello"));
        // "queued" and 2 travel as the object arguments and arrive together, as [queued, 2].
        manager.sendBroadcastHandler(this, 100, 0, "queued", 2);
        System.out.println("broadcast queued to the main thread; the main looper runs:");
        // Robolectric's main looper holds posted messages until it is idled, so the queued
        // broadcast prints only here.
        shadowOf(Looper.getMainLooper()).idle();
        manager.cleanup();
        // After cleanup no handler is reached, so this prints false.
        System.out.println("after cleanup, broadcast: " + manager.sendBroadcast(this, 100, 0));
    }

    @Test
    public void taskManager() throws Exception {
        // Final, so the anonymous subclass below can read it.
        final Application context = RuntimeEnvironment.getApplication();

        // The device's part: two installed apps, and a running process of the first one.
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        for (String name : new String[] {"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // The process name equals the package name, so the table built in loadAppTable is
            // keyed by the name the running process shows.
            info.applicationInfo.processName = name;
            packageManager.installPackage(info);
        }
        // exec -a sets argv[0], so /proc/<pid>/cmdline starts with com.example.one, the name
        // ProcessHelperUtil.readProcessName reads up to the first NUL.
        Process process = new ProcessBuilder("bash", "-c", "exec -a com.example.one sleep 30").start();
        int pid = (int) process.pid();
        // Waits at most 500 × 10 ms = 5 s for the exec, since until then cmdline still names bash;
        // the loop ends either way.
        for (int i = 0; i < 500 && !new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline")))
                .startsWith("com.example.one"); i++)
            Thread.sleep(10);
        // The child runs under this JVM's uid, which readUid finds in its status file;
        // getPackagesForUid then answers com.example.one.
        packageManager.setPackagesForUid((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid"),
                "com.example.one");
        ShadowActivityManager activityManager =
                shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // The shadow's process list is where a pid is matched to its package when
        // terminateAppByPid ends it.
        activityManager.setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                "com.example.one", pid, new String[] {"com.example.one"})));

        // The caller's part.
        AbstractTaskManager taskManager = new AbstractTaskManager(context) {
            @Override
            protected void loadAppTable() {
                for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                    _appInforMap.put(app.processName, new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName));
                }
            }
        };
        for (_APPINFOR app : taskManager.retriveAppList(context))
            System.out.println("running: pid " + app._pid + ", " + app._infor);
        System.out.println("total memory: " + taskManager.retriveTotalMemory() + " kB");
        System.out.println("available memory: " + taskManager.retriveAvailableMemory() + " kB");
        taskManager.terminateAppByPid(pid);
        // Prints the package the shadow recorded from the kill request.
        System.out.println("ended: " + activityManager.getBackgroundPackage());
        // Needed because the request to the shadow leaves the real sleep process running.
        process.destroy();
    }
}
