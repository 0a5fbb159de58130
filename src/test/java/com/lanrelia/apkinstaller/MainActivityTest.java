/*
 * Drives MainActivity under Robolectric against real APK files copied into emulated external
 * storage, checking the list, the ticking, both install paths and the ads. Each test starts with
 * root denied and with AsyncTask work held in a paused executor, so nothing scans until
 * runInBackground drains that queue and then idles the main looper. The root path is checked
 * through the apki log lines, and the rootless one through the intents that the shadow activity
 * records.
 */
package com.lanrelia.apkinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Holds the app's background tasks until a test runs them. */
    private static final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void denyRoot() {
        // The scan and the system installer run only without root.
        System.setProperty("rootshell.su", "/nonexistent/su");
        // AsyncTask work now queues in the paused executor instead of running, so each test
        // decides when the scan and install tasks execute.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void restoreRoot() {
        System.clearProperty("rootshell.su");
    }

    /** Copies one of the APKs that the build made with aapt to a path under external storage. */
    private static File put(String apk, String path) throws IOException {
        // The path is resolved under the emulated external storage root, with parent folders
        // created first; Files.copy throws if the target exists, so each path can be put only once
        // per test.
        File to = new File(Environment.getExternalStorageDirectory(), path);
        to.getParentFile().mkdirs();
        Files.copy(new File("target/apk/" + apk + ".apk").toPath(), to.toPath());
        return to;
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runInBackground();
        return activity;
    }

    private static void runInBackground() {
        // Order matters: runAll executes the queued background work, and only then does idling the
        // main looper deliver the results it posted there.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(MainActivity activity) {
        ApkAdapter adapter = (ApkAdapter) activity.getListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so every row is checked
            // for an icon before being reduced to, e.g., "Alpha 1.1".
            View row = adapter.getView(i, null, activity.getListView());
            assertNotNull(((ImageView) row.findViewById(R.id.thumbnailRow)).getDrawable());
            rows.add(((TextView) row.findViewById(R.id.textRow)).getText() + " "
                    + ((TextView) row.findViewById(R.id.versionRow)).getText());
        }
        return rows;
    }

    private static CheckBox box(MainActivity activity, int position, View reused) {
        // Passing a row that another position already used checks that the adapter resets the box
        // from the item, not from the old view.
        View row = ((ApkAdapter) activity.getListAdapter()).getView(position, reused, activity.getListView());
        return (CheckBox) row.findViewById(R.id.chkRow);
    }

    private static void install(MainActivity activity) {
        activity.findViewById(R.id.btnInst).performClick();
    }

    @Test
    public void mainScreenOpensWithListButtonBannerAndMenu() {
        MainActivity activity = open();

        assertTrue(activity.getListAdapter() instanceof ApkAdapter);
        assertEquals("Install", ((TextView) activity.findViewById(R.id.btnInst)).getText().toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void listsParseableApksSortedOnceAndAgainWhenReadAccessIsGranted() throws IOException {
        put("Zeta", "Zeta.apk");
        put("Alpha", "Download/old/Alpha.apk");
        put("Mid", "x.apk.tmp");
        put("Mid", "mypkg.apk");
        put("Mid", ".hidden/Mid.apk");
        put("Mid", "emulated/Mid.apk");
        put("Mid", "Titanium/Mid.apk");
        // The test expects none of the Mid copies above and not this non-zip file, only Zeta.apk
        // and the nested Alpha.apk.
        Files.write(new File(Environment.getExternalStorageDirectory(), "bad.apk").toPath(), "no zip".getBytes());

        // A first activity scans and is discarded; the second must still list each APK only once.
        open();
        MainActivity activity = open();
        assertEquals(List.of("Alpha 1.1", "Zeta 2.0"), rows(activity));

        put("Mid", "Download/Mid.apk");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The walk runs in the background, not on the main thread.
        assertEquals(List.of("Alpha 1.1", "Zeta 2.0"), rows(activity));
        // Running the queued rescan and idling adds Mid 3.5 between the other two, in label order.
        runInBackground();
        assertEquals(List.of("Alpha 1.1", "Mid 3.5", "Zeta 2.0"), rows(activity));
    }

    @Test
    public void tickingKeepsTheSelectionAndReusedRowsShowTheirOwnState() throws IOException {
        put("Alpha", "Alpha.apk");
        put("Zeta", "Zeta.apk");
        MainActivity activity = open();
        ApkAdapter adapter = (ApkAdapter) activity.getListAdapter();

        CheckBox alpha = box(activity, 0, null);
        alpha.performClick();
        box(activity, 1, null).performClick();
        // Ticks Alpha, ticks Zeta, then unticks Alpha, so only the item at position 1 stays
        // selected.
        alpha.performClick();

        assertEquals(List.of(adapter.getItem(1)), adapter.getSelectedItems());
        // The CheckBox's parent serves as the row, reused first for ticked Zeta, then for unticked
        // Alpha.
        View reused = (View) alpha.getParent();
        assertTrue(box(activity, 1, reused).isChecked());
        assertFalse(box(activity, 0, reused).isChecked());
    }

    @Test
    public void installWithRootRunsPmOnTheRootShellForEachTickedApk() throws IOException {
        File quoted = put("Alpha", "my dir/it's.apk");
        File plain = put("Zeta", "Zeta.apk");
        MainActivity activity = open();
        box(activity, 0, null).performClick();
        box(activity, 1, null).performClick();

        // Switching to plain su only after open leaves the rootless scan as it was; the install is
        // then expected to take the root path.
        System.setProperty("rootshell.su", "su");
        install(activity);
        // The install work runs in the background; its log lines exist once runAll returns,
        // without idling the main looper.
        background.runAll();

        List<String> expected = List.of(
                "si 0 -- pm install -r '" + quoted.getPath().replace("'", "'\\''") + "'",
                "si 0 -- pm install -r '" + plain.getPath() + "'");
        List<String> done = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("apki")) {
            if (item.msg.startsWith("si ")) {
                done.add(item.msg);
            }
        }
        assertEquals(expected, done);
    }

    @Test
    public void installWithoutRootStartsTheSystemInstallerForEachTickedApk() throws IOException {
        File zeta = put("Zeta", "apps/Zeta.apk");
        put("Alpha", "Alpha.apk");
        MainActivity activity = open();
        shadowOf(activity).clearNextStartedActivities();
        install(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The sorted list is Alpha then Zeta, so position 1 ticks Zeta under apps/.
        box(activity, 1, null).performClick();
        install(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://com.lanrelia.apkinstaller.fileprovider/external/apps/Zeta.apk",
                intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            install(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + zeta.getPath(), intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void bannerLoadsAndTheInterstitialIsShownOnceLoadedAfterInstall() {
        MainActivity activity = open();
        install(activity);
        // Idling lets the interstitial's posted load complete, which the test expects to lead to
        // it being shown after the install.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> ads = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            ads.add(item.msg);
        }
        assertEquals(List.of("Banner loaded", "Interstitial shown: YOUR_INTERSTITIAL_AD_UNIT_ID_2"), ads);
    }
}
