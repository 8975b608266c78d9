/*
 * Builds a list of running user apps and reports device memory in kilobytes, while subclasses
 * supply the process-name-to-Intent table through loadAppTable. retriveAppList first calls
 * loadAppTable, then rebuilds _appList from running processes and copies each entry into an
 * _APPINFOR that holds its Intent and pid. Only main processes whose name is a key in _appInforMap
 * make it into the list. The constructor reads total memory once, from MemoryInfo.totalMem or from
 * /proc/meminfo on a background thread, and retriveTotalMemory waits for that value. The terminate
 * methods restart packages of running processes, skipping names that ignoreTask matches.
 */
package com.cs.framework.taskmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cs.framework.util.ProcessHelperUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 请注意！ 本抽象类中的抽象方法必须实现，否则影响效果
 *
 */

public abstract class AbstractTaskManager implements ITaskManager {

    protected static class _PROCESSINFORINTERNAL {
        public int _pid;
        public int _ppid;
        public long _ramused;
        public String _name;
    }


    /**
     * Internal entry for one running app; updateRunningAppList fills only _pid and _procname, and
     * retriveAppList reads only those two.
     */
    protected static class _APPINFORINTERNAL {
        public int _pid;
        public String _name;
        public int _memory;
        public String _procname;
        public Drawable _icon;
    }

    /**
     * Set once init finishes; terminateAppByPid and terminateAll do nothing while it is false.
     */
    private boolean _init = false;
    private ActivityManager _am;
    private ActivityManager.MemoryInfo _memInfo = null;
    /**
     * Total RAM in kB, 0 until known; volatile because the getmeminfo thread writes it while
     * retriveTotalMemory polls it from another thread.
     */
    private volatile long _totalMemory = 0;
    /**
     * Keyed by process name, which equals the app's main package; a running app whose name is
     * absent is never listed.
     */
    protected HashMap<String, Intent> _appInforMap = null;
    protected LockFreeList<_APPINFORINTERNAL> _appList = null;
    /**
     * Returned to callers as is, so a caller's list is cleared and refilled by the next
     * retriveAppList call.
     */
    protected ArrayList<_APPINFOR> _appInforList = new ArrayList<_APPINFOR>();

    public AbstractTaskManager(Context context) {
        init(context);
    }
    private void init(Context _ctx) {
        if (_init)
            return;
        _appList = new LockFreeList<_APPINFORINTERNAL>();
        _am = (ActivityManager) _ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        _memInfo = new ActivityManager.MemoryInfo();
        _appInforMap = new HashMap<String, Intent>();
        // Must follow the assignments of _am and _memInfo, because getTotalMemory queries both.
        getTotalMemory();
        _init = true;
    }

    public synchronized  ArrayList<_APPINFOR> retriveAppList(
            Context context) {
        // loadAppTable runs first because updateRunningAppList filters against the map it fills.
        loadAppTable();
        updateRunningAppList(context);
        _appInforList.clear();
        for (_APPINFORINTERNAL it : _appList) {
            _APPINFOR _app = new _APPINFOR();
            // Entries were already filtered against this map, so the lookup normally succeeds; if
            // it does not, _infor stays null.
            if (_appInforMap.containsKey(it._procname)) {
                _app._infor = _appInforMap.get(it._procname);
            }
            _app._pid = it._pid;
            _appInforList.add(_app);
        }
        return _appInforList;
    }

    /**
     * Restarts the package of the process with this pid; nothing happens if no non-ignored process
     * has that pid.
     */
    public void terminateAppByPid(int pid) {
        if (_init) {
            List<ActivityManager.RunningAppProcessInfo> listApps = _am
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo ti : listApps) {
                if (ignoreTask(ti.processName))
                    continue;
                if (ti.pid == pid) {
                    String[] pkList = ti.pkgList;
                    // In a process that hosts several packages, only the first package is
                    // restarted.
                    _am.restartPackage(pkList[0]);
                }
            }
        }
    }

    public void terminateAll() {
        if (_init) {
            List<ActivityManager.RunningAppProcessInfo> listApps = _am
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo ti : listApps) {
                if (ignoreTask(ti.processName))
                    continue;
                String[] pkList = ti.pkgList;
                _am.restartPackage(pkList[0]);
            }
        }
    }

    /**
     * Polls up to 4 times, 500 ms apart, so it waits about 2 s at most, and returns 0 if the value
     * is still unknown.
     */
    public  long retriveTotalMemory() {
        final int maxRetry = 4;
        int retry = 0;
        while (_totalMemory == 0 && retry < maxRetry) {
            // A null thread means the background read has finished or never started, so the file
            // is read again on the calling thread.
            if (mTotalMemThread == null)
                doGetTotalMemory();
            SystemClock.sleep(500);
            ++retry;
        }
        return _totalMemory;
    }

    public long retriveAvailableMemory() {
        _am.getMemoryInfo(_memInfo);
        // Shifting by 10 turns bytes into kB, e.g. 2147483648 >> 10 = 2097152.
        return _memInfo.availMem >> 10;
    }

    private Thread mTotalMemThread;

    @SuppressLint("NewApi")
    private void getTotalMemory() {
        // MemoryInfo.totalMem exists only from API 16, so older devices go straight to the file
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                _am.getMemoryInfo(_memInfo);
                _totalMemory = _memInfo.totalMem >> 10;
            } catch (Throwable e) {
            }
        }

        // Reached when the API is missing or threw, or when it returned 0.
        if (_totalMemory == 0) {
            mTotalMemThread = new Thread("getmeminfo") {
                @Override
                public void run() {
                    doGetTotalMemory();
                    // Clearing the field lets retriveTotalMemory start its own read if the value
                    // is still 0.
                    mTotalMemThread = null;
                }
            };
            mTotalMemThread.start();
        }
    }

    /**
     * Reads the first line of /proc/meminfo, e.g. "MemTotal: 3809036 kB", which splits into
     * ["MemTotal:", "3809036", "kB"]; array[1] is the total in kB. Errors are logged and leave
     * _totalMemory unchanged.
     */
    private synchronized void doGetTotalMemory() {
        FileReader fileReader = null;
        BufferedReader bReader = null;
        try {
            String cat = null;
            fileReader = new FileReader("/proc/meminfo");
            bReader = new BufferedReader(fileReader, 4096);
            cat = bReader.readLine();
            if (cat != null) {
                String[] array = cat.split("\\s+");
                if (array != null && array.length >= 1) {
                    _totalMemory = Long.parseLong(array[1]);
                }
            }
        } catch (NumberFormatException e) {
            Log.e("taskManager", "getTotalMemory error");
        } catch (FileNotFoundException e) {
            Log.e("taskManager", "getTotalMemory error");
        } catch (IOException e) {
            Log.e("taskManager", "getTotalMemory error");
        }finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateRunningAppList(Context context) {
        _appList.clear();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ProcessHelperBean> list = ProcessHelperUtil.getProcBeans(context);
                // Records names already added, so each process name appears only once.
                HashMap<String, Integer> procNameMap = new HashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    ProcessHelperBean processHelperBean = list.get(i);
                    if (processHelperBean == null || processHelperBean.getProcessName() == null)
                        continue;
                    if (ignoreTask(processHelperBean.getProcessName()))
                        continue;
                    String[] pkList = processHelperBean.getPkgLists();
                    // Keeps only an app's main process, whose name equals its first package.
                    if (null!=pkList && processHelperBean.getProcessName().equals(pkList[0])) {
                        if (_appInforMap.containsKey(processHelperBean.getProcessName())&&
                                !procNameMap.containsKey(processHelperBean.getProcessName())&&
                                !ProcessHelperUtil.isAppStop(context,pkList[0])) {
                            _APPINFORINTERNAL _appInternal = new _APPINFORINTERNAL();
                            _appInternal._pid = processHelperBean.getPid();
                            _appInternal._procname = processHelperBean.getProcessName();
                            _appList.add(_appInternal);
                            procNameMap.put(_appInternal._procname, _appInternal._pid);

                        }
                    }
                }
            } else {
                // Before Lollipop this branch runs without the duplicate check and without the
                // stopped-app check.
                List<ActivityManager.RunningAppProcessInfo> listApps = _am
                        .getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo ti : listApps) {
                    if (ti == null || ti.processName == null)
                        continue;
                    if (ignoreTask(ti.processName))
                        continue;
                    String[] pkList = ti.pkgList;
                    if (ti.processName.equals(pkList[0])) {
                        if (_appInforMap.containsKey(ti.processName)) {
                            _APPINFORINTERNAL _appInternal = new _APPINFORINTERNAL();
                            _appInternal._pid = ti.pid;
                            _appInternal._procname = ti.processName;
                            _appList.add(_appInternal);
                        }
                    }
                }
            }

        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must fill _appInforMap with one launch Intent per process name, because no app is listed
     * without one; it runs at the start of each retriveAppList.
     */
    protected abstract void loadAppTable();

    public synchronized void clearTaskManager() {
        // Empties the table until the next retriveAppList, which calls loadAppTable and refills
        // it.
        _appInforMap.clear();
        _appInforList.clear();
        System.gc();
    }

    /**
     * 判断一个进程名是否为系统进程
     */
    private boolean ignoreTask(String processName) {

        // Uses a prefix match for "android" and "com.android.inputmethod", so
        // "android.process.media" is skipped, and a case-insensitive exact match for the other
        // names.
        if (processName.startsWith("android") || processName.startsWith("com.android.inputmethod")
                || processName.equalsIgnoreCase("system")
                || processName.equalsIgnoreCase("com.android.alarmclock")
                || processName.equalsIgnoreCase("com.android.phone")
                || processName.equalsIgnoreCase("com.google.process.gapps")
                || processName.equalsIgnoreCase("com.htc.android.mail")
                || processName.equalsIgnoreCase("com.motorola.android.vvm")
                || processName.equalsIgnoreCase("android.process.acore")) {
            return true;
        }

        return false;
    }
}
