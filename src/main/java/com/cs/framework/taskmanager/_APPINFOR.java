/*
 * Pairs an app's Intent with the pid of its running process.
 */
package com.cs.framework.taskmanager;

import android.content.Intent;

public class _APPINFOR {

    public Intent _infor;

    public int _pid;

    public _APPINFOR(){}

}
