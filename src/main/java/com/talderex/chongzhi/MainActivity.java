/*
 * Presents a launcher screen that lists game features, writes a fixed key-value config file into
 * app-specific external storage, and on a button press downloads one APK and hands it to the
 * system package installer. onCreate binds views, creates a single background thread and a
 * main-thread Handler, fills the feature list and writes the config before it sets the click
 * listener. A download runs on the executor thread, and every view update from it is posted
 * through mainHandler, so installApk also runs on the main thread. The isDownloading flag is set
 * in startDownload and cleared by resetDownloadState or onDownloadFailed, and it blocks a second
 * download while one is running.
 */
package com.talderex.chongzhi;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Fixed source of the package; downloadAndInstallApk opens it with a plain GET and accepts
     * only a 200 response.
     */
    private static final String APK_DOWNLOAD_URL = "https://downloads.example/app/cross.apk";

    // Content written to customConfig.txt
    private static final String CONFIG_CONTENT = "cdnUrl|https://cdn.example/android/\n" +
            "serverUrl|http://game.example\n" +
            "serverZone|3";

    /**
     * Ties the unknown-sources settings screen launched in onDownloadClick to the result handled
     * in onActivityResult; results with any other request code are ignored there.
     */
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 101;

    // Views
    private ImageView ivBackground;

    private Button btnDownload;
    /**
     * Shown when a download starts and hidden only on failure; after a successful hand-off to the
     * installer it stays visible showing 100%.
     */
    private View cardProgress;
    private TextView tvDownloadStatus;
    private ProgressBar progressBar;
    private TextView tvProgressPercent;
    private LinearLayout llFeatureContainer;

    // Download state
    private ExecutorService executor;
    /**
     * Main-looper handler; the worker thread posts every view change through it because views may
     * only be touched from the UI thread.
     */
    private Handler mainHandler;
    /**
     * Read and written only on the main thread: set in startDownload, cleared in
     * resetDownloadState and onDownloadFailed.
     */
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lay the content out behind a transparent status bar
        getWindow().getDecorView().setSystemUiVisibility(
                 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Together with the layout flags above, this lets the background image draw under the
        // status bar.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);

        setContentView(R.layout.activity_main);

        initViews();
        // The executor must exist before any click can reach startDownload, so it is created ahead
        // of the listener below.
        initExecutor();
        loadFeatures();
        // Rewrites the config on every creation, so the file holds CONFIG_CONTENT again even if it
        // was edited or deleted.
        createConfigFile();
        btnDownload.setOnClickListener(v -> onDownloadClick());
    }

    private void initViews() {
        ivBackground = findViewById(R.id.ivBackground);
        btnDownload = findViewById(R.id.btnDownload);
        cardProgress = findViewById(R.id.cardProgress);
        tvDownloadStatus = findViewById(R.id.tvDownloadStatus);
        progressBar = findViewById(R.id.progressBar);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);
        llFeatureContainer = findViewById(R.id.llFeatureContainer);
    }

    /**
     * Builds ten fixed entries of icon, title and subtitle, then inflates one item_feature row per
     * entry into llFeatureContainer in list order.
     */
    private void loadFeatures() {
        // Local holder class visible only inside this method; it just pairs an icon resource with
        // its two text lines.
        class Feature {
            int iconRes;
            String title;
            String subtitle;

            Feature(int iconRes, String title, String subtitle) {
                this.iconRes = iconRes;
                this.title = title;
                this.subtitle = subtitle;
            }
        }

        List<Feature> features = new ArrayList<>();
        features.add(new Feature(R.drawable.ic_feature_circle, "\u7b49\u7ea7\u4e0a\u9650150\u7ea7", "\u9636\u68af\u7ecf\u9a8c\u8bbe\u5b9a\uff0c\u5347\u7ea7\u66f4\u52a0\u5e73\u6ed1"));
        features.add(new Feature(R.drawable.ic_feature_person, "\u65b0\u804c\u4e1a\u5f00\u653e", "\u5f00\u653e\u9b54\u5251\u58eb\u3001\u523a\u5ba2\u3001\u6559\u56e2\u9a91\u58eb\u53ca\u821e\u8005"));
        features.add(new Feature(R.drawable.ic_feature_star, "\u7279\u8272\u6280\u80fd", "\u5f00\u653e4.0\u6280\u80fd\u3001\u65b0\u589e\u5251\u58eb\u7fa4\u653b\u9e3f\u96c1\u8ffd\u6708"));
        features.add(new Feature(R.drawable.ic_feature_paw, "\u7279\u8272\u5ba0\u7269", "\u5ba0\u7269\u53ef\u5347\u81f3160\u6863\uff0c\u89e3\u9501\u6f5c\u80fd\u4e0e\u91d1\u94f6\u5361\u5347\u9636"));
        features.add(new Feature(R.drawable.ic_feature_hammer, "\u5236\u9020\u7cfb\u7edf", "\u88c5\u5907\u5206\u54c1\u8d28(\u666e\u901a\u81f3\u65e0\u6687)\uff0c\u6700\u9ad8\u5f3a\u5316+16"));
        features.add(new Feature(R.drawable.ic_feature_bag, "\u4fbf\u6377\u7cfb\u7edf", "\u652f\u6301\u526f\u804c\u7cfb\u7edf\u3001\u5185\u7f6e\u8840\u9b54\u6c60\u53ca\u4f63\u5175\u7cfb\u7edf"));
        features.add(new Feature(R.drawable.ic_feature_sparkles, "\u9a91\u5ba0\u6218\u6597", "\u5b66\u4e60\u9a91\u4e58\u4e0e\u5750\u9a91\u6280\u80fd\u53ef\u8fdb\u884c\u9a91\u5ba0\u6218\u6597"));
        features.add(new Feature(R.drawable.ic_feature_map, "\u4efb\u52a1\u4f18\u5316", "\u4f18\u5316\u795e\u517d\u3001\u84dd\u56fd\u53ca\u72b9\u5927\u4efb\u52a1\u6d41\u7a0b"));
        features.add(new Feature(R.drawable.ic_feature_gift, "\u7279\u8272\u9053\u5177", "\u65b0\u589e\u661f\u8109\u7075\u9732\u89e3\u9501\u6f5c\u80fd\uff0c\u795e\u94f8\u77f3\u5fc5\u51fa\u6781\u54c1"));
        features.add(new Feature(R.drawable.ic_feature_bolt, "\u9b54\u6cd5\u66b4\u51fb", "\u5143\u7d20\u9b54\u6cd5\u6280\u80fd\u6709\u51e0\u7387\u89e6\u53d1\u66b4\u51fb\u4f24\u5bb3"));

        LayoutInflater inflater = LayoutInflater.from(this);

        for (Feature feature : features) {
            // Passing the container with attachToRoot false applies its layout params to the row
            // without attaching it; addView below does the attach.
            View view = inflater.inflate(R.layout.item_feature, llFeatureContainer, false);

            ImageView ivIcon = view.findViewById(R.id.ivIcon);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            TextView tvSubtitle = view.findViewById(R.id.tvDesc);

            ivIcon.setImageResource(feature.iconRes);
            tvTitle.setText(feature.title);
            tvSubtitle.setText(feature.subtitle);

            llFeatureContainer.addView(view);
        }
    }

    private void initExecutor() {
        // A single thread means queued downloads would run strictly one after another, never in
        // parallel.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Writes customConfig.txt into the app-specific external files directory.
     */
    private void createConfigFile() {
        try {
            // App-specific external storage directory
            File configDir = getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, so the method
            // stops with a toast instead of writing.
            if (configDir == null) {
                showToast("\u65e0\u6cd5\u83b7\u53d6\u5b58\u50a8\u76ee\u5f55");
                return;
            }

            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            File configFile = new File(configDir, "customConfig.txt");

            // Resources close in reverse order, so the writer closes before the stream and its
            // buffered UTF-8 text reaches the file first.
            try (FileOutputStream fos = new FileOutputStream(configFile);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8")) {
                writer.write(CONFIG_CONTENT);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
            showToast("\u521b\u5efa\u914d\u7f6e\u6587\u4ef6\u5931\u8d25: " + e.getMessage());
        }
    }

    private void onDownloadClick() {
        // A repeated tap while a download runs only shows a toast.
        if (isDownloading) {
            showToast("\u6b63\u5728\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
            return;
        }

        // Check install permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 the app needs per-app install permission; without it the user is
            // sent to this app's settings page and the download waits for onActivityResult.
            if (!getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this)
                        .setTitle("\u9700\u8981\u5b89\u88c5\u6743\u9650")
                        .setMessage("\u8bf7\u5141\u8bb8\u5b89\u88c5\u672a\u77e5\u6765\u6e90\u5e94\u7528\uff0c\u4ee5\u4fbf\u5b89\u88c5\u6e38\u620f")
                        .setPositiveButton("\u53bb\u8bbe\u7f6e", (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
                        })
                        .setNegativeButton("\u53d6\u6d88", null)
                        .show();
                // Returning here means the download starts only from onActivityResult, and only if
                // the permission was granted there.
                return;
            }
        }

        startDownload();
    }

    private void startDownload() {
        // The UI switches to the busy state on the main thread before the work is queued, so a
        // quick second tap already sees isDownloading set.
        isDownloading = true;
        cardProgress.setVisibility(View.VISIBLE);
        btnDownload.setEnabled(false);
        btnDownload.setAlpha(0.7f);
        btnDownload.setText("\u4e0b\u8f7d\u4e2d...");
        progressBar.setProgress(0);
        tvProgressPercent.setText("0%");
        tvDownloadStatus.setText("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668...");

        // Any exception from the worker, including the non-200 IOException, is reported back on
        // the main thread through onDownloadFailed.
        executor.execute(() -> {
            try {
                downloadAndInstallApk();
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> onDownloadFailed("\u4e0b\u8f7d\u5931\u8d25: " + e.getMessage()));
            }
        });
    }

    private void downloadAndInstallApk() throws IOException {
        URL url = new URL(APK_DOWNLOAD_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // 15 s to connect and 30 s of silence between reads; exceeding either throws and ends in
        // onDownloadFailed.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.connect();

        int responseCode = connection.getResponseCode();
        // Any final status other than 200 aborts before the APK file is created.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("\u670d\u52a1\u5668\u54cd\u5e94\u9519\u8bef: " + responseCode);
        }

        // getContentLength is -1 when the server sends no length, and progress updates are then
        // skipped for the whole download.
        int fileLength = connection.getContentLength();

        // Download into the app-specific external storage directory
        File apkDir = getExternalFilesDir(null);
        // Same fixed name each time, so a new download overwrites the previous file.
        File apkFile = new File(apkDir, "game_update.apk");

        mainHandler.post(() -> tvDownloadStatus.setText("\u6b63\u5728\u4e0b\u8f7d\u6e38\u620f\u5b89\u88c5\u5305..."));

        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(apkFile)) {

            byte[] buffer = new byte[8192];
            long total = 0;
            int count;

            while ((count = input.read(buffer)) != -1) {
                total += count;
                output.write(buffer, 0, count);

                // Example: 5,242,880 bytes read of 20,971,520 gives 25% and "5MB / 20MB"; megabyte
                // figures are truncated to whole numbers, and total is a long so total * 100
                // cannot overflow.
                if (fileLength > 0) {
                    final int progress = (int) (total * 100 / fileLength);
                    final long downloadedMB = total / 1024 / 1024;
                    final long totalMB = fileLength / 1024 / 1024;
                    // One post is queued per chunk of up to 8 KB, each carrying its own final
                    // copies of the numbers.
                    mainHandler.post(() -> {
                        progressBar.setProgress(progress);
                        tvProgressPercent.setText(progress + "% (" + downloadedMB + "MB / " + totalMB + "MB)");
                    });
                }
            }
        }
        connection.disconnect();

        // Installation is started from the main thread because it launches an activity and updates
        // views.
        mainHandler.post(() -> {
            tvDownloadStatus.setText("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u6b63\u5728\u5b89\u88c5...");
            progressBar.setProgress(100);
            tvProgressPercent.setText("100%");
            installApk(apkFile);
        });
    }

    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Expose the APK to the installer through FileProvider
            Uri apkUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider",
                    apkFile);
            // The grant lets the installer read the content URI built above for the provider whose
            // authority is the package name plus ".fileprovider".
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // Needed so the installer starts in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Success here only means the installer was launched, not that installation finished,
            // so the button is re-enabled at once.
            resetDownloadState();
        } catch (Exception e) {
            e.printStackTrace();
            // getUriForFile throws IllegalArgumentException for a path the provider does not
            // cover; that and any launch error reset the UI like a download failure.
            onDownloadFailed("\u5b89\u88c5\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Restores the idle button, hides the progress card and shows the message; every caller runs
     * on the main thread.
     */
    private void onDownloadFailed(String message) {
        isDownloading = false;
        cardProgress.setVisibility(View.GONE);
        btnDownload.setEnabled(true);
        btnDownload.setAlpha(1.0f);
        btnDownload.setText("\u4e0b\u8f7d\u5b89\u88c5\u8d77\u6e90\u9b54\u529bapp");
        showToast(message);
    }

    private void resetDownloadState() {
        isDownloading = false;
        btnDownload.setEnabled(true);
        btnDownload.setAlpha(1.0f);
        btnDownload.setText("\u4e0b\u8f7d\u5b89\u88c5\u8d77\u6e90\u9b54\u529bapp");
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below Android 8.0 the settings dialog is never shown, so nothing happens in that case.
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    startDownload();
                } else {
                    showToast("\u672a\u6388\u4e88\u5b89\u88c5\u6743\u9650");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // executor is null only if onCreate did not reach initExecutor; shutdown lets a running
        // download finish but accepts no new work.
        if (executor != null) {
            executor.shutdown();
        }
    }
}
