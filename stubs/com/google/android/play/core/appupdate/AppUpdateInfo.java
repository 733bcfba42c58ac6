// App-store stand-in for Play Core's update answer: what the stand-in store reports.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    static final AppUpdateInfo NO_UPDATE = new AppUpdateInfo(0, UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN);

    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;

    public AppUpdateInfo(int availableVersionCode, int updateAvailability, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    /** Every update type is allowed while an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // This stub ignores the requested type; in Play Core the answer can differ between
        // immediate and flexible updates.
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
