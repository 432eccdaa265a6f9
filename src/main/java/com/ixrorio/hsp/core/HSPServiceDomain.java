package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The service domain the game runs in, from the settings.
 */
public class HSPServiceDomain {
    public static boolean isIxrorio() {
        // Compares without case, and a null domain reads as false.
        return "IXRORIO".equalsIgnoreCase(HSPConfiguration.getInstance(ResourceUtil.getContext()).getServiceDomain());
    }
}
