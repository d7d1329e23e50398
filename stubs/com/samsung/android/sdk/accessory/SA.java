/*
 * Stand-in for the Samsung Accessory SDK (a device framework no registry serves): initialize checks
 * that the accessory framework's package is installed on the phone, as the host installs it.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** The package of the accessory framework service on the phone. */
    public static final String FRAMEWORK_PACKAGE = "com.samsung.accessory";

    public SA() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            context.getPackageManager().getPackageInfo(FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException("accessory framework is not installed", SsdkUnsupportedException.LIBRARY_NOT_INSTALLED);
        }
    }
}
