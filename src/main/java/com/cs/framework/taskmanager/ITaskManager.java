/*
 * Defines operations to list running apps with their Intents, terminate apps, and query total and
 * available memory.
 */
package com.cs.framework.taskmanager;

import android.content.Context;

import java.util.ArrayList;

public interface ITaskManager {

    public  ArrayList<_APPINFOR> retriveAppList(Context context);

    public void clearTaskManager();

    public void terminateAppByPid(int pid);

    public void terminateAll();

    public  long retriveTotalMemory() ;

    public long retriveAvailableMemory();

}
