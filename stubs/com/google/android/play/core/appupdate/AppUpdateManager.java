// App-store stand-in for Play Core's in-app update manager. It reaches no store: it answers that
// no update is available, unless a test's own call to setStoreAnswerForTest says otherwise, and
// startUpdateFlowForResult only records the flow it was asked to start.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static AppUpdateInfo storeAnswer = AppUpdateInfo.NO_UPDATE;

    /** The update type of the last flow started through this manager, or -1 for none. */
    public int startedUpdateType = -1;

    /** For tests alone: what the store answers from now on; null puts back "no update". */
    public static void setStoreAnswerForTest(AppUpdateInfo answer) {
        storeAnswer = answer == null ? AppUpdateInfo.NO_UPDATE : answer;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(storeAnswer);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
        startedUpdateType = appUpdateType;
        return true;
    }
}
