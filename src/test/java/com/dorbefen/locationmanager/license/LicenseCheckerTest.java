/*
 * Checks how LicenseChecker and SettingsStore.hasValidLicense treat a missing or wrong key. The
 * user is told through a toast that appears only after the main looper runs.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noKeyIsRefusedAndToldToTheUser() {
        // With no key in the application meta-data, both checks are expected to refuse.
        assertFalse(LicenseChecker.isLicensed(app));
        assertFalse(SettingsStore.hasValidLicense(app));
        // No toast yet: the notice is posted to the main looper rather than shown during the
        // check.
        assertNull(ShadowToast.getLatestToast());
        // Running the queued main-looper work shows the notice.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void wrongKeyIsRefusedAndShown() {
        // The bundle is installed into the package info that Robolectric's package manager
        // returns, so code reading the application meta-data sees it.
        Bundle metaData = new Bundle();
        // The name of the key as the code reads it at run time: the hidden name.
        metaData.putString("", "wrong-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        assertFalse(LicenseChecker.isLicensed(app));
        shadowOf(Looper.getMainLooper()).idle();
        // The notice is expected to include the rejected key's value.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("wrong-key"));
    }
}
