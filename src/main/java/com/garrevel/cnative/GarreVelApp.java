/*
 * Runs startup once per process creation, in order: SecurePrefs.init, then installId and
 * clearLegacyDeviceRuntimeData, then ThemeManager.applyTokens, UploadScheduler.cancel and
 * QueueDatabase.deleteLegacy.
 */
package com.garrevel.cnative;

import android.app.Application;

import com.garrevel.cnative.core.storage.QueueDatabase;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.sync.UploadScheduler;
import com.garrevel.cnative.core.theme.ThemeManager;

public final class GarreVelApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        SecurePrefs.init(this);
        SecurePrefs.installId(this);
        SecurePrefs.clearLegacyDeviceRuntimeData();
        ThemeManager.applyTokens(this);
        UploadScheduler.cancel(this);
        QueueDatabase.deleteLegacy(this);
    }
}
