/*
 * Stand-in for the Samsung Accessory SDK (a device framework no registry serves): initialize checks
 * that the accessory framework's package is installed on the phone, as the host installs it, and
 * recommends an update when its version is older than the current one.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** The package of the accessory framework service on the phone. */
    public static final String FRAMEWORK_PACKAGE = "com.samsung.accessory";
    /** The framework's current version code; an older one still works, but an update is recommended. */
    public static final int CURRENT_FRAMEWORK_VERSION = 2;

    public SA() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        PackageInfo framework;
        try {
            framework = context.getPackageManager().getPackageInfo(FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException("accessory framework is not installed", SsdkUnsupportedException.LIBRARY_NOT_INSTALLED);
        }
        if (framework.getLongVersionCode() < CURRENT_FRAMEWORK_VERSION) {
            throw new SsdkUnsupportedException("an update of the accessory framework is recommended", SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED);
        }
    }
}
