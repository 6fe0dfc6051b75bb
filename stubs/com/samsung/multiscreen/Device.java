// Plain stand-in for the Samsung multiscreen SDK (not served): a found TV's details. The stand-in never
// creates one.
package com.samsung.multiscreen;

public abstract class Device {
    public abstract String getDuid();

    public abstract String getModel();
}
