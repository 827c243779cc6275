/*
 * Describes the running device by model, OS name, version, build id and API level, all filled in
 * by the constructor.
 */
package com.elderex.indoorlocation.logger;

public class DeviceInfo {

    public String model;

    public String system_name;

    public String system_version;

    public String system_build_number;

    public int system_api_id;

    /**
     * Parsing also calls this constructor, so fields absent from the JSON keep this device's
     * values.
     */
    public DeviceInfo() {
        model = com.elderex.indoorlocation.implementation.util.DeviceInfo.getDeviceName();
        system_name = "Android";
        system_version = com.elderex.indoorlocation.implementation.util.DeviceInfo.getReleaseVersion();
        system_build_number = com.elderex.indoorlocation.implementation.util.DeviceInfo.getBuildId();
        system_api_id = com.elderex.indoorlocation.implementation.util.DeviceInfo.getSdkInt();
    }
}
