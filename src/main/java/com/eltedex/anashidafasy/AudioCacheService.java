/*
 * Keeps a map of downloaded audio files keyed by URL inside a bound and started Android service,
 * and exposes that map through the AudioCacheStore methods, which all delegate to the cache field.
 * Downloads, saving the map to a file and loading it back each run in separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader), started by intent. Their results come back
 * as broadcasts to three nested receivers registered in onCreate. Those receivers update the map
 * and the shared saving, loading, cached and pending file names, then re-broadcast
 * AudioCache.broadcast.* intents. Switching files saves the current map first and loads the
 * pending file only after the save reports back.
 */
package com.eltedex.anashidafasy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * True from the moment saveCache starts AudioCacheSaver until the saver receiver gets SAVED,
     * CANCELLED or ERROR for savingFileName; only results carrying that exact name are accepted,
     * and a second save to the same name is skipped while it is set.
     */
    boolean saving;
    String savingFileName;

    /**
     * Mirrors saving for AudioCacheLoader: loadingFileName is the only name whose loader results
     * are accepted, and loadCache skips a request for the name already being loaded.
     */
    boolean loading;
    String loadingFileName;

    /**
     * Name of the file the current map came from, set only when a LOADED result is accepted; while
     * empty, switchCache loads directly without saving first, and onDestroy saves nothing.
     */
    String cachedFileName = "";
    /**
     * File that switchCache wants loaded once the current save finishes; the saver receiver
     * consumes it, and loadCache or a LOADED result clears it when it is the file being loaded.
     */
    String pendingFileName = "";

    /**
     * Starts as an empty map, is replaced by the parcelled map from each accepted load and is set
     * to null in onDestroy, which is why the delegating methods below check it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Set through setListener; the map itself gets a separate listener in onCreate and after each
     * load.
     */
    CacheListener listener;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    @Override
    public void onCreate() {

        // A map equal to AudioCacheMap.EMPTY is replaced so that the listener below is attached to
        // a fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Attaches a ServiceCacheListener built on this service to the map.
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is registered only while its field is null; onDestroy nulls the fields, so
        // a receiver is never registered twice on one instance.
        if (downloaderReceiver == null) {

            // Lists the four FileDownloader result actions that FileDownloaderReceiver handles;
            // the default category lets intents that carry it, like the ones this class sends,
            // still match.
            IntentFilter filter = new IntentFilter("com.eltedex.anashidafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.eltedex.anashidafasy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.eltedex.anashidafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.eltedex.anashidafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.eltedex.anashidafasy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.eltedex.anashidafasy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.eltedex.anashidafasy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset only when the receiver is newly registered, so stale
                // flags cannot block the first save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }


    /**
     * Android 13 (TIRAMISU) added the flag argument; RECEIVER_NOT_EXPORTED keeps other apps from
     * delivering these actions, and older versions only have the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onDestroy() {

        // Unregistering stops late downloader, saver and loader results from reaching a destroyed
        // service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before the saveCache call below, so the final save is sent
            // even if a save to cachedFileName was still running.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is set to null, because saveCache does nothing without a map; with
        // an empty cachedFileName nothing is saved.
        saveCache(cachedFileName);

        if (cache != null) {
            // The listener is removed so the dropped map no longer calls back into this service.
            cache.setListener(null);
        }
        cache = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM have empty branches, so a START intent only creates the service
        // through onCreate.
        String action = intent.getAction();
        if (action.equals("com.eltedex.anashidafasy.AudioCache.action.START")) {

        }
        else if (action.equals("com.eltedex.anashidafasy.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below uses the same fallback.
            if (filename == null || filename.length() == 0) {
                filename = "com.eltedex.anashidafasy_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.eltedex.anashidafasy.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.eltedex.anashidafasy_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.eltedex.anashidafasy.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.eltedex.anashidafasy.AudioCache.action.DOWNLOAD")) {

            String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.eltedex.anashidafasy.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", false);
            // The result of startDownload is dropped here; callers learn the outcome from the
            // broadcasts.
            startDownload(fileUrl, overwrite, autoplay);
        }
        else if (action.equals("com.eltedex.anashidafasy.AudioCache.action.DELETE")) {

            // DELETE reads the file URL from the FROM_URI extra, the same key DOWNLOAD uses.
            String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
            deleteCachedFile(filename);
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // intents are pending.
        return START_NOT_STICKY;
    }


    /**
     * Returns true when an existing file was reported or FileDownloader was started, and false for
     * a null map, a null or empty URL, or no network.
     */
    public final boolean startDownload(String fileUrl, boolean overwrite, boolean autoplay) {

        boolean downloadStarted = false;
        if (cache != null && fileUrl != null && fileUrl.length() > 0) {

            // an existing cached file is reported instead of downloading it again
            if (!overwrite && cache.hasFile(fileUrl)) {

                // A map entry alone is not enough: when its file is missing on disk the code falls
                // through and downloads again even without overwrite.
                String filePath = cache.getFilePath(fileUrl);
                if (new File(filePath).exists()) {

                    // Marks the entry READY and sends ALREADY_IN_CACHE with the path and autoplay
                    // flag in place of any download broadcasts.
                    cache.setStatus(fileUrl, DownloadStatus.READY);

                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
                    returnIntent.putExtra("com.eltedex.anashidafasy.extra.TO_PATH", filePath);
                    returnIntent.putExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", autoplay);

                    sendBroadcast(returnIntent);
                    return true;
                }
            }

            // The network is checked only when a download is needed; without it the method returns
            // false and leaves the entry status unchanged.
            if (NetworkUtils.isAvailable()) {

                // QUEUED is set first; the DOWNLOADING, DOWNLOADED, CANCELLED or ERROR results
                // handled by FileDownloaderReceiver move the status on.
                cache.setStatus(fileUrl, DownloadStatus.QUEUED);

                File path = new File(cache.getCacheFolder());
                // mkdirs creates the whole folder chain and returns false when it already exists,
                // so its result is not checked.
                path.mkdirs();

                // A new path is created and stored on every download, including overwrites, and is
                // read back from the map for TO_PATH.
                String filePath = cache.createPath(fileUrl);
                cache.setPath(fileUrl, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
                intent.putExtra("com.eltedex.anashidafasy.extra.TO_PATH", cache.getFilePath(fileUrl));
                intent.putExtra("com.eltedex.anashidafasy.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", autoplay);
                // FileDownloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.eltedex.anashidafasy.extra.OVERWRITE", false);

                ArrayList<String> invalidMimeTypes = new ArrayList<String>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.eltedex.anashidafasy.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

                startService(intent);
                downloadStarted = true;
            }
        }

        return downloadStarted;
    }


    /**
     * Package-private so the saver receiver can call it. A request for the name already being
     * loaded is dropped; a different name starts another load and takes over loadingFileName, so
     * only the latest load's results are accepted.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (cache != null) {

                if (!filename.equals(loadingFileName)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);

                    loading = true;
                    loadingFileName = filename;
                    startService(intent);

                    // Clearing the pending name here keeps the saver receiver from starting the
                    // same load again.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Example: with cachedFileName "a.dat", switchCache("b.dat") sets pending to "b.dat" and saves
     * "a.dat"; the SAVED result then calls loadCache("b.dat"), and LOADED sets cachedFileName to
     * "b.dat". switchCache("a.dat") only clears pending, and with nothing loaded yet the file is
     * loaded at once.
     */
    public final void switchCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (cachedFileName == null || cachedFileName.length() == 0) {

                loadCache(filename);
            }
            else {

                if (!filename.equals(cachedFileName)) {

                    // the current cache is saved first, the pending one is loaded once saving is done
                    pendingFileName = filename;
                    // If a save of cachedFileName is already running, saveCache skips this call,
                    // and the pending file is loaded when that running save reports back.
                    saveCache(cachedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * CANCEL is sent only for DOWNLOADING entries, so QUEUED ones are not cancelled here; the
     * status becomes CANCELLED only when FileDownloader's CANCELLED result arrives.
     */
    public final void cancelDownload(String fileUrl) {

        if (cache != null && fileUrl != null && fileUrl.length() > 0) {

            DownloadStatus status = cache.getStatus(fileUrl);
            if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {

                // The intent names both the CANCEL action and the FileDownloader component, so it
                // goes straight to that service.
                Intent intent = new Intent("com.eltedex.anashidafasy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
                startService(intent);
            }
        }
    }


    /**
     * Returns true whenever the map has the file, even when its path is empty or removal runs
     * later; with no network or no entry it returns false.
     */
    public final boolean deleteCachedFile(String fileUrl) {

        boolean deleteOk = false;
        if (cache != null && fileUrl != null && fileUrl.length() > 0) {

            if (NetworkUtils.isAvailable()) {

                if (cache.hasFile(fileUrl)) {

                    deleteOk = true;
                    String filePath = cache.getFilePath(fileUrl);
                    if (filePath != null && filePath.length() > 0) {

                        File file = new File(filePath);
                        if (file.exists()) {

                            // Removal of the file runs in DeleteFileTask, with DeleteCallback
                            // holding this service, the URL and the path; this branch makes no map
                            // change itself.
                            DeleteCallback callback = new DeleteCallback(this, fileUrl, filePath);
                            DeleteFileTask task = new DeleteFileTask(callback);
                            task.execute(filePath);
                        }
                        else {

                            // When the file is already gone, the entry is marked not downloaded
                            // and READY at once, without a task or a DELETED broadcast.
                            cache.setDownloaded(fileUrl, false);
                            cache.setStatus(fileUrl, DownloadStatus.READY);
                        }
                    }
                }
            }
        }

        return deleteOk;
    }


    /**
     * Sends the whole map, parcelled, plus the target name to AudioCacheSaver; the cast means
     * cache must be an AudioCacheMap here, and a save to the name already being saved is skipped.
     */
    private void saveCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (cache != null) {

                if (!filename.equals(savingFileName)) {

                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    intent.putExtra("com.eltedex.anashidafasy.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    intent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);

                    saving = true;
                    savingFileName = filename;
                    startService(intent);
                }
            }
        }
    }


    /**
     * Each broadcast method sends an implicit intent with the default category; listeners match on
     * the AudioCache.broadcast action and read the extras.
     */
    final void broadcastDownloading(String fileUrl, String filePath) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.DOWNLOADING");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.TO_PATH", filePath);

        sendBroadcast(returnIntent);
    }


    final void broadcastDownloaded(String fileUrl, String filePath, boolean autoplay) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.DOWNLOADED");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.TO_PATH", filePath);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", autoplay);

        sendBroadcast(returnIntent);
    }


    final void broadcastDeleted(String fileUrl, String filePath) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.DELETED");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.TO_PATH", filePath);

        sendBroadcast(returnIntent);
    }


    /**
     * The status travels as the enum's name string, which DownloadStatus.valueOf turns back into
     * the constant, and the URL goes under FILE rather than FROM_URI.
     */
    final void broadcastStatusChange(String fileUrl, DownloadStatus status) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.STATUS_CHANGE");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.STATUS", status.name());
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILE", fileUrl);

        sendBroadcast(returnIntent);
    }


    /**
     * All three error methods share the ERROR action and differ only in extras; this one carries
     * an empty FILE and serves save, load and downloader errors without a message.
     */
    final void broadcastError() {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.ERROR");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILE", "");
        sendBroadcast(returnIntent);
    }


    final void broadcastErrorMessage(String fileUrl, String errorMessage) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.ERROR");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.ERROR_MESSAGE", errorMessage);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILE", fileUrl);

        sendBroadcast(returnIntent);
    }


    final void broadcastFileError(String fileUrl) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.ERROR");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILE", fileUrl);

        sendBroadcast(returnIntent);
    }


    final void broadcastSaved(String filename) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.SAVED");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);

        sendBroadcast(returnIntent);
    }


    /**
     * Used for both save and load cancellations, so the intent only tells them apart by the file
     * name.
     */
    final void broadcastCancelled(String filename) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.CANCELLED");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);

        sendBroadcast(returnIntent);
    }


    final void broadcastLoaded(String filename) {

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.eltedex.anashidafasy.AudioCache.broadcast.LOADED");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);

        sendBroadcast(returnIntent);
    }


    // IMPLEMENTATION

    @Override
    public final void setListener(CacheListener listener) {
        // Stores the listener on the service only; it is not passed on to the map.
        this.listener = listener;
    }


    @Override
    public final String createPath(String fileUrl) {
        // These delegating methods return "", false, NONE or CacheItem.empty() and the setters do
        // nothing once onDestroy has set cache to null.
        return cache != null ? cache.createPath(fileUrl) : "";
    }


    @Override
    public final boolean hasFile(String fileUrl) {
        return cache != null ? cache.hasFile(fileUrl) : false;
    }


    @Override
    public final boolean containsItem(String fileUrl) {
        return cache != null ? cache.containsItem(fileUrl) : false;
    }


    @Override
    public final String getFilePath(String fileUrl) {
        return cache != null ? cache.getFilePath(fileUrl) : "";
    }


    @Override
    public final String getFileName(String fileUrl) {
        return cache != null ? cache.getFileName(fileUrl) : "";
    }


    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }


    @Override
    public final void setPath(String url, String filePath) {
        if (cache != null) {
            cache.setPath(url, filePath);
        }
    }


    @Override
    public final void setProgress(String fileUrl, int progress) {
        if (cache != null) {
            cache.setProgress(fileUrl, progress);
        }
    }


    @Override
    public final void setItem(String url, int progress, DownloadStatus status) {
        if (cache != null) {
            cache.setItem(url, progress, status);
        }
    }


    @Override
    public final void setStatus(String fileUrl, DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(fileUrl, status);
        }
    }


    @Override
    public final void setDownloaded(String fileUrl, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileUrl, downloaded);
        }
    }


    @Override
    public final CacheItem getItem(String fileUrl) {
        return cache != null ? cache.getItem(fileUrl) : CacheItem.empty();
    }


    @Override
    public final DownloadStatus getStatus(String fileUrl) {
        return cache != null ? cache.getStatus(fileUrl) : DownloadStatus.NONE;
    }


    /**
     * Results for URLs that are empty or not in the current map are ignored, which also covers
     * entries lost when a load replaced the map.
     */
    static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This first test is a separate if, but an action matches at most one branch, so no
            // result is handled twice.
            if("com.eltedex.anashidafasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {

                    if (service.cache.containsItem(fileUrl)) {

                        String filePath = intent.getStringExtra("com.eltedex.anashidafasy.extra.TO_PATH");
                        this.service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADING);

                        service.broadcastDownloading(fileUrl, filePath);
                    }
                }
            }

            if("com.eltedex.anashidafasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {

                    if (service.cache.containsItem(fileUrl)) {

                        String filePath = intent.getStringExtra("com.eltedex.anashidafasy.extra.TO_PATH");
                        // The entry is flagged as downloaded before its status becomes DOWNLOADED,
                        // then listeners get the path and autoplay flag.
                        this.service.cache.setDownloaded(fileUrl, true);
                        this.service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(fileUrl, filePath, autoplay);
                    }
                }
            }
            else if("com.eltedex.anashidafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {

                    if (service.cache.containsItem(fileUrl)) {

                        // A cancelled download only changes the entry status; the service sends no
                        // broadcast of its own here.
                        this.service.cache.setStatus(fileUrl, DownloadStatus.CANCELLED);
                    }
                }
            }
            else if("com.eltedex.anashidafasy.FileDownloader.broadcast.ERROR".equals(action)) {

                String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {

                    if (service.cache.containsItem(fileUrl)) {

                        this.service.cache.setStatus(fileUrl, DownloadStatus.ERROR);
                        String errorMsg = intent.getStringExtra("com.eltedex.anashidafasy.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded with the URL when present;
                        // otherwise the generic error without a URL is sent.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            service.broadcastErrorMessage(fileUrl, errorMsg);
                        }
                        else {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }


    /**
     * SAVED, CANCELLED and ERROR end a save the same way: broadcast, clear the save state, then
     * load any pending file. Results for a name other than savingFileName, such as a superseded
     * save, are ignored.
     */
    static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.eltedex.anashidafasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {

                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFileName = "";

                    // Loading the pending file here means a switch goes ahead even when the save
                    // failed or was cancelled.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {

                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if("com.eltedex.anashidafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {

                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFileName = "";

                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {

                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if("com.eltedex.anashidafasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {

                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";

                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {

                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Only results for loadingFileName are accepted; a LOADED result swaps in the parcelled map,
     * while CANCELLED and ERROR leave the map and cachedFileName unchanged.
     */
    static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {

                    service.cachedFileName = filename;
                    // The old map keeps its listener, so a CacheMapListener built on this receiver
                    // is attached to the new map right after the swap.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.eltedex.anashidafasy.extra.AUDIO_CACHE");

                    // The loaded file is no longer pending, so a later SAVED result will not load
                    // it again.
                    if (filename.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }

                    CacheListener listener = new CacheMapListener(this);
                    service.cache.setListener(listener);

                    // LOADED is broadcast while loadingFileName still names the file; the load
                    // state is cleared only afterwards.
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {

                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {

                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}
