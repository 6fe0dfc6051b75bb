/*
 * Describes one remotely configured experiment and decides whether this device takes part in it.
 * isEligible first applies a percentage filter keyed on the device's Android ID, then requires at
 * least one Device entry whose non-null fields all equal the current build's values.
 */
package ru.cn.api.experiments;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Experiment {
    @SerializedName("name")
    public String name;

    @SerializedName("percentage")
    public int percentage = 100;

    @SerializedName("devices")
    public List<Device> devices;

    @SerializedName("extras")
    public List<String> extras;

    /**
     * Static, so it is read once per process and shared by all instances; it is read lazily
     * because a Context is needed.
     */
    private static String androidId = null;

    public boolean isEligible(Context context){
        if(androidId == null){
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // With percentage 100 every device passes, because the remainder is at most 99. The sign
        // bit of hashCode is cleared first, so the remainder is from 0 to 99 and never
        // negative.
        if(androidId != null && (androidId.hashCode() & 0x7fffffff) % 100 >= percentage){
            return false;
        }

        // With no device list the experiment never applies, even at 100 percent.
        if(devices == null){
            return false;
        }
        for(Device device : devices){
            if(device.isCurrentDevice()){
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return name + "|" + percentage + "%|" + "devices=" + devices;
    }

    public static class Device {
        @SerializedName("device")
        public String device;

        @SerializedName("manufacturer")
        public String manufacturer;

        @SerializedName("model")
        public String model;

        @SerializedName("os_version")
        public String systemVersion;

        public boolean isCurrentDevice(){
            // Each null field matches any value, so an entry with all four fields null matches
            // every device.
            return (device == null || device.equals(Build.DEVICE)) &&
                    (manufacturer == null || manufacturer.equals(Build.MANUFACTURER)) &&
                    (model == null || model.equals(Build.MODEL)) &&
                    (systemVersion == null || systemVersion.equals(Build.VERSION.RELEASE));
        }

        @Override
        public String toString() {
            return "device=" + device + "," + "manufacturer=" + manufacturer + "," + "model=" + model;
        }
    }
}
