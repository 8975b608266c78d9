package com.cs.framework.taskmanager;

/**
 * One running process: its pid, its name and the packages of its uid (null when none is known).
 */
public class ProcessHelperBean {

    private int mPid;
    private String mProcessName;
    private String[] mPkgLists;

    public ProcessHelperBean(int pid, String processName, String[] pkgLists) {
        mPid = pid;
        mProcessName = processName;
        mPkgLists = pkgLists;
    }

    public int getPid() {
        return mPid;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public String[] getPkgLists() {
        return mPkgLists;
    }
}
