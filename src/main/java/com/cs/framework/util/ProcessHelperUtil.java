package com.cs.framework.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cs.framework.taskmanager.ProcessHelperBean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * From LOLLIPOP on ActivityManager lists only the caller's own processes, so the running ones are
 * read from /proc.
 */
public class ProcessHelperUtil {

    /**
     * One bean for each numeric folder of /proc. Kernel threads, whose cmdline is empty, and
     * processes that end while they are read are left out.
     */
    public static List<ProcessHelperBean> getProcBeans(Context context) {
        List<ProcessHelperBean> beans = new ArrayList<ProcessHelperBean>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return beans;
        }
        PackageManager pm = context.getPackageManager();
        for (File dir : dirs) {
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            try {
                String processName = readProcessName(dir);
                if (processName.length() == 0) {
                    continue;
                }
                String[] pkgLists = pm.getPackagesForUid(readUid(dir));
                beans.add(new ProcessHelperBean(Integer.parseInt(dir.getName()), processName, pkgLists));
            } catch (IOException e) {
                // The process ended while it was read.
            }
        }
        return beans;
    }

    public static boolean isAppStop(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * /proc/<pid>/cmdline up to its first NUL byte.
     */
    private static String readProcessName(File dir) throws IOException {
        InputStream in = new FileInputStream(new File(dir, "cmdline"));
        try {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int len;
            while ((len = in.read(buffer)) > 0) {
                for (int i = 0; i < len; i++) {
                    if (buffer[i] == 0) {
                        return name.toString("UTF-8");
                    }
                    name.write(buffer[i]);
                }
            }
            return name.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The real uid, the first number of the "Uid:" line of /proc/<pid>/status.
     */
    private static int readUid(File dir) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "status")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    return Integer.parseInt(line.split("\\s+")[1]);
                }
            }
            throw new IOException("no Uid line in " + dir);
        } finally {
            reader.close();
        }
    }
}
