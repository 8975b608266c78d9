/*
 * Holds a process's pid, name, and RAM usage.
 */
package com.cs.framework.taskmanager;

public class _PROCESSINFOR {
    public int _pid;
    public String _name;
    public long _ramused;
    public _PROCESSINFOR() {
    }

}
