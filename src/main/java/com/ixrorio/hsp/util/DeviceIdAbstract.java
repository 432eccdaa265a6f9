package com.ixrorio.hsp.util;

import android.content.Context;

/**
 * Finds the device id. This base finds none; DeviceInfoUtil loads DeviceIdUtil by name.
 */
public abstract class DeviceIdAbstract {
    /**
     * Subclasses override this; null means no id was found.
     */
    public String getDeviceId(Context context) {
        return null;
    }
}
