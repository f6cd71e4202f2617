/*
 * Checks the main screen's shell before any device connects: the five tab labels in order, the
 * initial status line, the live page, and a logo loaded from the cloud. The logo counts as loaded
 * once exactly one file sits in the app's remote_images directory and the ImageView no longer
 * draws the launcher icon. That file must also be the same size as the local logo image. Each tab
 * tap must then show its page title and hide the live page.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.R;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;

/** The dashboard shell from the bootstrap: name, logo, tab menus, pages and status line. */
public class DashboardTest extends AppHarness {
    @Test
    public void shellComesFromTheBootstrapAndTabsSwitchPages() {
        MainActivity main = startMain();
        String shell = screen(main);
        assertTrue(shell, shell.contains("Live\nSafety\nRuntime\nDevice\nMe"));
        assertTrue(shell, shell.contains("BLE disconnected · Cloud waiting"));
        assertTrue(shell, shell.contains("Live Monitor"));
        ImageView logo = (ImageView) find(main, ImageView.class);
        waitFor("the cloud logo", () -> new java.io.File(app.getFilesDir(), "remote_images").list().length == 1
                && shadowOf(logo.getDrawable()).getCreatedFromResId() != R.mipmap.ic_launcher);
        assertEquals(new java.io.File("stubs/stub-logo.png").length(),
                new java.io.File(app.getFilesDir(), "remote_images").listFiles()[0].length());

        String[][] pages = {{"Safety", "Safety Center"}, {"Runtime", "Runtime & Life"}, {"Device", "Device Info"}, {"Me", "My Account"}};
        for (String[] page : pages) {
            tap(main, page[0]);
            assertTrue(screen(main).contains(page[1]));
            assertFalse(screen(main).contains("Live Monitor"));
        }
    }
}
