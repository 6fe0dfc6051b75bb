/*
 * Carries only the class name device, set through BaseClass.
 */
package ru.cn.api.userdata.elementclasses;

public class DeviceClass extends BaseClass {
    public DeviceClass() {
        super("device");
    }
}
