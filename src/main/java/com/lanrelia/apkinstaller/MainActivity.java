/*
 * Lists APK archives found on external storage and installs the ones the user ticks. loadApks
 * walks the directory tree on a background thread through buildTable, which reads each archive's
 * label, version and icon into the shared apk list. On the main thread the results are copied into
 * listApk, sorted and shown through apkAdapter. installSelections takes the adapter's selection
 * and either runs pm install on a root shell through installAsync and commandWait, or hands each
 * file to the system installer. It then requests an interstitial ad that is shown once it loads,
 * and a storage grant that arrives later triggers a fresh scan.
 */
package com.lanrelia.apkinstaller;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeoutException;

public class MainActivity extends ListActivity {
    static ArrayAdapter<String> adapter;
    static ArrayList<String> listItems = new ArrayList<String>();

    Process p;
    /**
     * Backs apkAdapter and is cleared and refilled only in onPostExecute, on the main thread.
     */
    static ArrayList<Apk> listApk = new ArrayList<Apk>();
    static ApkAdapter apkAdapter;
    /**
     * Scratch list that buildTable fills from the background thread; it is copied before being
     * handed to the main thread.
     */
    private static ArrayList<Apk> apk = new ArrayList<Apk>();
    /**
     * Scan root, set by loadApks and read by the background task.
     */
    private File file;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The adapter shows listApk itself, so changes to that list appear after
        // notifyDataSetChanged.
        apkAdapter = new ApkAdapter(MainActivity.this, R.layout.apk_row, listApk);

        setListAdapter(apkAdapter);

        registerForContextMenu(getListView());

        // The request is asynchronous; once read access is granted, onRequestPermissionsResult
        // builds the list again.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // No explanation is shown.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }

        // Scans at once even without permission; buildTable then meets unreadable directories and
        // returns early from them until the grant triggers another scan.
        loadApks();

        final Button installApk = findViewById(R.id.btnInst);

        installApk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                installSelections(installApk);
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the one passed to requestPermissions in onCreate; only the first
        // result is checked because only one permission is asked for.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadApks();
        }
    }

    /**
     * Scans the storage afresh into listApk, sorted.
     */
    private void loadApks() {
        String root = Environment.getExternalStorageDirectory().toString();

        // With root, the scan starts from the /sdcard/ path rather than the directory the platform
        // reports.
        if (RootTools.isAccessGiven()) {
            root = "/sdcard/";
        }

        file = new File(root);

        Toast.makeText(MainActivity.this, "Searching APK", Toast.LENGTH_LONG).show();
        // The recursive scan runs in the background; listApk is refilled and shown on the main
        // thread once the whole tree is walked.
        new AsyncTask<Void, Void, ArrayList<Apk>>() {
            @Override
            protected ArrayList<Apk> doInBackground(Void... none) {
                // Cleared at the start of each run so a rescan does not keep entries from the last
                // one.
                apk.clear();
                buildTable(file);
                // A copy is returned so onPostExecute does not read the list the background code
                // writes.
                return new ArrayList<Apk>(apk);
            }

            @Override
            protected void onPostExecute(ArrayList<Apk> found) {
                listApk.clear();
                for (int a = 0; a < found.size(); a++) {
                    // Each entry is rebuilt as a new Apk from its four fields rather than reusing
                    // the scanned object.
                    listApk.add(new Apk(found.get(a).getIcon(), found.get(a).getName(), found.get(a).getVersion(), found.get(a).getPath()));
                }

                // Sorted by Apk.apkComparator; the list only redraws after notifyDataSetChanged.
                Collections.sort(listApk, Apk.apkComparator);
                apkAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void buildTable(File file) {

        File[] children = file.listFiles();

        // Unreadable directory (e.g. storage permission not granted yet)
        if (children == null) {
            return;
        }

        for (int i = 0; i < children.length; i++) {

            // Names must contain .apk but neither .apk. nor pkg.apk: base.apk passes, while
            // base.apk.tmp and com.pkg.apk do not. A match is listed only if the package manager
            // can parse it as an archive.
            if (children[i].getName().contains(".apk") && !children[i].getName().contains(".apk.") && !children[i].getName().contains("pkg.apk")) {

                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(children[i].getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                if (packageInfo != null) {

                    final ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // Pointing both source paths at the file lets loadIcon and getApplicationLabel
                    // read the archive's resources.
                    packageInfo.applicationInfo.sourceDir = children[i].getAbsolutePath();
                    packageInfo.applicationInfo.publicSourceDir = children[i].getAbsolutePath();
                    Drawable icon = appInfo.loadIcon(pm);

                    String versionName = packageInfo.versionName;

                    String appLabel = pm.getApplicationLabel(appInfo).toString();

                    Log.e("apki", "icon: " + icon.toString());
                    Log.e("apki", "name: " + appLabel);
                    Log.e("apki", "icon: " + icon.toString());

                    apk.add(new Apk(icon, appLabel, versionName, children[i].getAbsolutePath()));

                }

            }
            // Every child is tested for recursion, including one that matched as an APK; a plain
            // file fails isDirectory and is skipped.
            File next = new File(file.getAbsolutePath(), children[i].getName());

            // Recursion skips hidden directories, names containing emulated or anium, and
            // directories whose listing is null.
            if (next.isDirectory() && next.listFiles() != null && !next.getName().startsWith(".") && !next.getName().contains("emulated") && !next.getName().contains("anium")) {

                buildTable(next);
            }

        }

    }

    private void installSelections(View v) {
        // The adapter's live selection list, in the order the items were ticked.
        ArrayList<Apk> selectedFromList = apkAdapter.getSelectedItems();

        for (int index = 0; index < selectedFromList.size(); index++) {
            String commandToExecute;
            if   (RootTools.isAccessGiven()) {
                Log.e("apki", "path1 " + selectedFromList.get(index).getPath());
                Toast.makeText(getApplicationContext(), "Installing " + selectedFromList.get(index).getName(), Toast.LENGTH_LONG).show();
                // shellQuote keeps spaces and quotes in the path from splitting or ending the
                // command, and -r lets pm replace an installed package. Each item runs as its own
                // installAsync task, which shows its own failure toast.
                commandToExecute = "pm install -r " + shellQuote(selectedFromList.get(index).getPath());
                new installAsync().execute(commandToExecute);
            } else {
                Log.e("apki", "path2 " + selectedFromList.get(index).getPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From Android N a file URI can't be handed to another app, so the file is shared
                // as a content URI from the FileProvider under this authority, with read
                // permission granted to the installer.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Log.e("apki", "holi");
                    Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    String[] lineas =selectedFromList.get(index).getPath().split("/");
                    String nombre=lineas[lineas.length-1];

                    String ruta ="";
                    String[] route =selectedFromList.get(index).getPath().split("/");

                    for(int i =0;i<=route.length-2;i++)
                    {
                        if(ruta.length()==1)
                        {
                            ruta+=route[i];
                        }
                        else
                        {
                            ruta+="/"+route[i];
                        }
                    }
                    Log.e("apki", "nombre apk: " + nombre);
                    Log.e("apki", "ruta carpeta: " + ruta);

                    File apkFile =new File( selectedFromList.get(index).getPath());
                    Log.e("apki", "denro " + apkFile.getAbsolutePath());

                    installIntent.setData(FileProvider.getUriForFile(MainActivity.this, "com.lanrelia.apkinstaller.fileprovider",
                            apkFile));

                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(installIntent);
                } else {
                    // Before N the installer is sent a plain file URI with the APK MIME type.
                    intent.setDataAndType(Uri.fromFile(new File( selectedFromList.get(index).getPath())), "application/vnd.android.package-archive");
                    startActivity(intent);
                }
                try {
                    // Blocks the calling thread for 1.5 s after each installer launch, so with
                    // several selections these pauses add up before the next launch.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Setting j to 200 ends the loop after its first pass, so this is two collection
                // requests, a 500 ms sleep and a third request.
                for (int j = 0; j < 100; j++) {
                    System.gc();
                    j = 200;
                    System.gc();
                    try {
                        Thread.sleep(500);
                        System.gc();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        // Runs once per tap, after every selected item has been started, whether or not root was
        // used.
        requestInterstitialAd();
    }

    private static String shellQuote(String arg) {
        // Wraps arg in single quotes and turns each embedded quote into '\'' , which closes the
        // quoting, adds an escaped quote and reopens it: a'b.apk becomes 'a'\''b.apk'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public void requestInterstitialAd() {
        // A new ad object is made on each call, replacing the one loaded in onCreate.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID_2");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows the ad as soon as loading completes; on a load failure nothing is shown.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }


    /**
     * Runs one shell command string under root and reports failure with a toast on the main
     * thread.
     */
    class installAsync extends AsyncTask<String, Float, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... command) {
            // Runs the command under id 0 on a root shell; the result is its exit code, or null
            // when root is denied, the shell fails or the command does not finish in time.
            Command rootCommand = new Command(0, command);

            try {


                // getShell(true) asks for a root shell; the command is queued there, and
                // commandWait polls for its end.
                RootTools.runShellCommand(RootTools.getShell(true), rootCommand);

                commandWait(rootCommand);
                // commandWait can return before the command finishes, so an exit code is read only
                // when it did.
                return rootCommand.isFinished() ? rootCommand.getExitCode() : null;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Float... progress) {

        }

        @Override
        protected void onPostExecute(final Integer exitCode) {
            // null covers root denial, errors and timeouts; any non-zero exit from pm install also
            // counts as a failure.
            if (exitCode == null || exitCode != 0) {
                Toast.makeText(MainActivity.this, "Install failed", Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Waits on cmd's monitor with doubling timeouts, 50 ms then 100, 200 and so on up to 3200 ms,
     * until the command reports that it has finished.
     */
    private void commandWait(Command cmd) throws Exception {
        int waitTill = 50;
        int waitTillMultiplier = 2;
        int waitTillLimit = 3200; // (in ms, total waitTill will be 6350ms)

        while (!cmd.isFinished() && waitTill <= waitTillLimit) {
            // wait requires holding cmd's monitor, and the finished state is checked again inside
            // it before waiting.
            synchronized (cmd) {
                try {

                    if (!cmd.isFinished()) {
                        cmd.wait(waitTill);
                        // An interrupt skips this doubling, so the same interval is tried again.
                        waitTill *= waitTillMultiplier;
                        Log.e("apki", "no");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!cmd.isFinished()) {
            // After the last 3200 ms wait, waitTill is 6400, so halving it logs 3200, the final
            // interval rather than the total.
            Log.e("apki", "Could not finish root command in " + (waitTill / waitTillMultiplier));
        }
        if (cmd.isFinished()) {
            Log.e("apki", "si " + cmd.getExitCode() + " -- " + cmd.getCommand());
        }
    }


}
