/*
 * Tests AbstractTaskManager against Robolectric shadows and real OS processes. newManager builds
 * an anonymous subclass whose loadAppTable copies the per-test table into _appInforMap, and
 * startAppProcess starts a sleep process named after APP whose uid the package manager maps to
 * APP, so the app list read from /proc finds it. App listing is checked on the current SDK and
 * with SDK_INT set to KitKat, where ActivityManager's process list is used instead. Termination is
 * seen through the package the shadow recorded, memory is checked in kB and against /proc/meminfo,
 * and endProcesses destroys every started process after each test.
 */
package com.cs.framework.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractTaskManagerTest {

    private static final String APP = "com.example.one";

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowActivityManager activityManager =
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
    /**
     * Filled by a test before newManager so the subclass can copy it into the app table.
     */
    private final HashMap<String, Intent> table = new HashMap<String, Intent>();
    private final Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(APP);
    private final List<Process> processes = new ArrayList<Process>();

    private AbstractTaskManager newManager() {
        return new AbstractTaskManager(context) {
            @Override
            protected void loadAppTable() {
                _appInforMap.putAll(table);
            }
        };
    }

    /** Starts a process named after the app, under this user's uid, which the app is given. */
    private int startAppProcess() throws Exception {
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + APP + " sleep 30").start();
        processes.add(process);
        long deadline = System.currentTimeMillis() + 10000;
        // cmdline is NUL separated, so the trailing "\0" requires the name to be exactly APP, and
        // it only appears once exec has replaced bash.
        while (!new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline")))
                .startsWith(APP + "\0")) {
            if (System.currentTimeMillis() > deadline)
                fail("process did not start");
            Thread.sleep(10);
        }
        // The unix:uid of /proc/self is this JVM's uid, which the child inherits; mapping it to
        // APP makes getPackagesForUid of the child answer APP.
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, APP);
        return (int) process.pid();
    }

    /**
     * Without this each sleep process would outlive its test by up to 30 s.
     */
    @After
    public void endProcesses() {
        for (Process process : processes)
            process.destroy();
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid, String pkg) {
        return new ActivityManager.RunningAppProcessInfo(name, pid, new String[] {pkg});
    }

    @Test
    public void retriveAppListListsEachMappedRunningAppOnceWithItsIntent() throws Exception {
        int first = startAppProcess();
        int second = startAppProcess();
        table.put(APP, intent);

        List<_APPINFOR> apps = newManager().retriveAppList(context);

        assertEquals(1, apps.size());
        // Two processes of one app give a single entry, and either pid may be the one kept.
        assertTrue(apps.get(0)._pid == first || apps.get(0)._pid == second);
        assertSame(intent, apps.get(0)._infor);
    }

    @Test
    public void retriveAppListLeavesOutUnmappedAndStoppedApps() throws Exception {
        startAppProcess();
        // Running but not in the table, so it is left out.
        assertTrue(newManager().retriveAppList(context).isEmpty());

        table.put(APP, intent);
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        // FLAG_STOPPED makes ProcessHelperUtil.isAppStop answer true for APP, so a mapped app is
        // still left out.
        info.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(context.getPackageManager()).installPackage(info);
        assertTrue(newManager().retriveAppList(context).isEmpty());
    }

    @Test
    public void retriveAppListBeforeLollipopKeepsMappedMainProcesses() {
        table.put(APP, intent);
        table.put("system", intent);
        // Only pid 42 is expected: APP:remote has no table key, com.example.two is not mapped, and
        // the mapped "system" entry is left out too.
        activityManager.setProcesses(Arrays.asList(process("system", 1000, "system"),
                process(APP + ":remote", 43, APP), process(APP, 42, APP), process("com.example.two", 44, "com.example.two")));
        AbstractTaskManager manager = newManager();
        int sdk = Build.VERSION.SDK_INT;
        // Build.VERSION.SDK_INT is static final, so it is set by reflection, and the finally block
        // restores it for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            List<_APPINFOR> apps = manager.retriveAppList(context);
            assertEquals(1, apps.size());
            assertEquals(42, apps.get(0)._pid);
            assertSame(intent, apps.get(0)._infor);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void terminateAppByPidEndsOnlyThatNonSystemApp() {
        activityManager.setProcesses(Arrays.asList(process(APP, 42, APP), process("system", 1000, "android")));
        AbstractTaskManager manager = newManager();

        manager.terminateAppByPid(7);
        manager.terminateAppByPid(1000);
        // Neither the unknown pid 7 nor the system process 1000 led to a kill request.
        assertNull(activityManager.getBackgroundPackage());

        manager.terminateAppByPid(42);
        assertEquals(APP, activityManager.getBackgroundPackage());
    }

    @Test
    public void terminateAllEndsEveryAppButSystemProcesses() {
        activityManager.setProcesses(Arrays.asList(process(APP, 42, APP), process("system", 1000, "android")));

        newManager().terminateAll();

        assertEquals(APP, activityManager.getBackgroundPackage());
    }

    @Test
    public void memoryIsReportedInKilobytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4L << 20 = 4,194,304 bytes, which the manager reports as 4,194,304 / 1024 = 4096 kB.
        info.totalMem = 4L << 20;
        info.availMem = 2L << 20;
        activityManager.setMemoryInfo(info);
        AbstractTaskManager manager = newManager();

        assertEquals(4096, manager.retriveTotalMemory());
        assertEquals(2048, manager.retriveAvailableMemory());
    }

    @Test
    public void totalMemoryFallsBackToProcMeminfo() throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
        // The first line of /proc/meminfo is the MemTotal line, whose second field is the total in
        // kB.
        long expected = Long.parseLong(reader.readLine().split("\\s+")[1]);
        reader.close();

        // The constructor reads /proc/meminfo on a thread of its own, and Robolectric's
        // SystemClock.sleep lets no real time pass while retriveTotalMemory waits for it.
        AbstractTaskManager manager = newManager();
        long total = manager.retriveTotalMemory();
        // Polls at most 100 × 20 ms for the constructor's reading thread to finish.
        for (int i = 0; total == 0 && i < 100; i++) {
            Thread.sleep(20);
            total = manager.retriveTotalMemory();
        }
        assertEquals(expected, total);
    }

    @Test
    public void clearTaskManagerForgetsAppTableAndLastList() throws Exception {
        startAppProcess();
        table.put(APP, intent);
        AbstractTaskManager manager = newManager();
        List<_APPINFOR> apps = manager.retriveAppList(context);
        assertEquals(1, apps.size());

        manager.clearTaskManager();

        // The list returned earlier is emptied too, so retriveAppList hands out the manager's own
        // list rather than a copy.
        assertTrue(apps.isEmpty());
        assertTrue(manager._appInforMap.isEmpty());
    }
}
