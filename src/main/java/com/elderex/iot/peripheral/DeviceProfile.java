package com.elderex.iot.peripheral;

/**
 * Defines LE gatt service and characteristic uuids.
 */
public interface DeviceProfile {
    /**
     * Every UUID returned here must be parseable by UUID.fromString.
     */
    String getServiceUuid();
    String getWriteCharacteristicUuid();
    String getReadCharacteristicUuid();
}
