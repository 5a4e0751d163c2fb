package com.melsatra.comiccms.Uitl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloader {
    private final File root;
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface DownloadCallback {
        void onDownloadProgress(String imageUrl, int progress, long downloadedBytes, long totalBytes);
        void onDownloadSuccess(String imageUrl, String savePath);
        void onDownloadFailed(String imageUrl, String errorMessage);
        void onAllDownloadCompleted(int success, int failed, int total);
    }

    public ImageDownloader(Context context) {
        root = context.getFilesDir();
    }

    public void downloadImages(List<String> urls, String dir, DownloadCallback callback) {
        executor.execute(() -> {
            File folder = new File(root, dir);
            folder.mkdirs();
            int success = 0;
            for (int i = 0; i < urls.size(); i++) {
                if (Thread.currentThread().isInterrupted()) return;
                String url = urls.get(i);
                File file = new File(folder, (i + 1) + ".jpg");
                try {
                    download(url, file, callback);
                    success++;
                    handler.post(() -> callback.onDownloadSuccess(url, file.getAbsolutePath()));
                } catch (IOException | IllegalArgumentException e) {
                    file.delete();
                    handler.post(() -> callback.onDownloadFailed(url, String.valueOf(e.getMessage())));
                }
            }
            int done = success;
            handler.post(() -> callback.onAllDownloadCompleted(done, urls.size() - done, urls.size()));
        });
    }

    private void download(String url, File file, DownloadCallback callback) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            long total = response.body().contentLength();
            long read = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                }
            }
            long bytes = read;
            handler.post(() -> callback.onDownloadProgress(url, total > 0 ? (int) (bytes * 100 / total) : 100, bytes, total));
        }
    }

    public void release() {
        executor.shutdownNow();
        client.dispatcher().cancelAll();
        handler.removeCallbacksAndMessages(null);
    }
}
