/*
 * Process-wide cache that downloads non-cloud Ts segments to local files on a pool of three
 * threads. startDownloadTs records each segment in request order in mAvailableTs and queues a
 * DownloadTask. A task that writes its file completely registers it in mTsFileMap, and
 * getTsCacheFile serves lookups from that map. Each lookup of a segment sitting at index three or
 * later in the request list evicts the oldest request, either deleting its file or flagging its
 * running task to stop. Files in both candidate directories are deleted when the instance is built
 * and when it is released.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Ts;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TsCache {
    private static final String TAG = "TsCache";
    
    private static final String CACHE_DIR_NAME = "tscache";
    // 保留的已使用ts缓存数量
    private static final int USED_TS_CACHE_SIZE = 3;
    // 缓存限制大小
    private static final int CACHE_LIMIT_SIZE = 35 * 1024 * 1024;
    
    private static TsCache sInstance;
    
    private Context mContext;
    private ExecutorService mCacheThreadPool;
    private final Object mLock = new Object();
    /**
     * Holds only segments whose file was written completely without being removed.
     */
    private ConcurrentHashMap<Ts, File> mTsFileMap;
    /**
     * Requested segments in request order, index 0 being the oldest; it is read and changed from
     * both the callers' threads and the pool threads.
     */
    private CopyOnWriteArrayList<Ts> mAvailableTs;
    /**
     * Tasks that are queued or running; every task removes its own entry when it ends.
     */
    private ConcurrentHashMap<Ts, DownloadTask> mDownloadTaskMap;

    private File mCacheDir;
    
    private TsCache(Context context) {
        // The pool size reuses the kept-segment count, so at most three downloads run at once.
        mCacheThreadPool = Executors.newFixedThreadPool(USED_TS_CACHE_SIZE);
        mContext = context.getApplicationContext();
        mTsFileMap = new ConcurrentHashMap<Ts, File>();
        mAvailableTs = new CopyOnWriteArrayList<Ts>();
        mDownloadTaskMap = new ConcurrentHashMap<Ts, DownloadTask>();
        // The old files are cleared before the directory is chosen, so stale segments from an
        // earlier run never count as cached.
        deleteOldCachedTs();
        mCacheDir = getCacheDir();
        makeDirs(mCacheDir);
        Log.d(TAG, "cache dir is : " + mCacheDir);
    }
    
    public static synchronized TsCache getInstance(Context context) {
        if(sInstance == null) {
            sInstance =  new TsCache(context);
        }
        return sInstance;
    }
    
    /**
     * shutdown lets already-queued tasks still run, though their files are deleted; a later
     * getInstance builds a fresh instance.
     */
    public static void release() {
        if(sInstance != null) {
            sInstance.stopTasks();
            sInstance = null;
        }
    }
    
    /**
     * Never creates the instance; it returns null when none exists.
     */
    public static File getCachedTsFile(Ts ts) {
        return sInstance != null ? sInstance.getTsCacheFile(ts) : null;
    }
    
    public static void deleteAllCachedTs() {
        if(sInstance != null) {
            sInstance.deleteOldCachedTs();
        }
    }
    
    private void stopTasks() {
        synchronized(mLock) {
            mCacheThreadPool.shutdown();
            deleteOldCachedTs();
        }
    }
    
    private void deleteOldCachedTs() {
        try {
            // 停止当前所有任务
            for(DownloadTask task : mDownloadTaskMap.values()) {
                task.mRemoved = true;
            }
            
            File tsCache1 = new File(Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName() + "/" + CACHE_DIR_NAME);
            File tsCache2 = mContext.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
            // 删除所有ｔｓ缓存文件
            deleteFilesInDir(tsCache1);
            deleteFilesInDir(tsCache2);
            mTsFileMap.clear();
            mAvailableTs.clear();
            mDownloadTaskMap.clear();
            
            Log.d(TAG, "delete all cached ts >>>>> ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public File getTsCacheFile(Ts ts) {
        if(ts == null) {
            return null;
        }
        
        // Example: a segment at index 4 gives 1, so index 0 is evicted; an unknown segment gives
        // -4, and nothing is evicted. At most one eviction happens per call.
        int cacheSize = mAvailableTs.indexOf(ts) - USED_TS_CACHE_SIZE;
        if(cacheSize >= 0) {
            removeLastDownloadedTs();
        }
       
        if(!mTsFileMap.containsKey(ts)) {
            Log.d(TAG, "do not contains ts :::::::: " + ts);
            return null;
        } 
        File file = mTsFileMap.get(ts);
        if(file == null || !file.exists()) {
            return null;
        }
        return file;
    }

    public void startDownloadTs(Ts ts) {
        // A repeated request is ignored while the segment is still in the request list.
        if(ts == null || mAvailableTs.contains(ts)) {
            return;
        }
        if(!isCacheDirValid()) {
            // 本地没有足够的空间缓存文件，不下载
            return;
        }
        Log.d(TAG, "start cache ts :  " + ts);
        mAvailableTs.add(ts);
        DownloadTask task = new DownloadTask(ts);
        mDownloadTaskMap.put(ts, task);
        mCacheThreadPool.execute(task);
    }
    
    private void removeLastDownloadedTs() {
        try {
            if(mAvailableTs.isEmpty()) {
                return;
            }
            // A finished file is deleted. An unfinished task is flagged instead: if it has not
            // started, its run returns early because the segment is gone from the request list,
            // and if it is running, it stops writing and deletes its file.
            Ts lastTs = mAvailableTs.remove(0);
            if(mTsFileMap.containsKey(lastTs)) {
                // 删除是已经缓存完成的文件
                File file = mTsFileMap.remove(lastTs);
                deleteFile(file);
                Log.d(TAG, "remove cached ts : " + file);
            } else if(mDownloadTaskMap.containsKey(lastTs)) {
                DownloadTask task = mDownloadTaskMap.remove(lastTs);
                task.mRemoved = true;
                Log.d(TAG, "remove unfinished task : " + task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private boolean isCacheDirValid() {
        // 缓存空间对应的目录
        long availableSize = getUsableSpace(mCacheDir);
        Log.d(TAG, "available cache size : " + availableSize);
        return availableSize > CACHE_LIMIT_SIZE;
    }
    
    private File getCacheDir() {
        if(!isSDCardValid()) {
            return mContext.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
        }
        
        File sdcardDir = new File(Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName() + "/" + CACHE_DIR_NAME);
        makeDirs(sdcardDir);
        File dataDir = mContext.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
        
        long sdcardSize = getUsableSpace(sdcardDir);
        long dataSize = getUsableSpace(dataDir);
        
        Log.d(TAG, "sdcard available size : " + sdcardSize + "  data available size :  " + dataSize);
        
        // On equal free space the private app directory wins.
        return sdcardSize > dataSize ? sdcardDir : dataDir;
    }
    
    // 测试ｓｄ卡是否有效
    private boolean isSDCardValid() {
        FileOutputStream out = null;
        // The card only counts as usable if a test file can actually be created and written; any
        // exception yields false.
        try {
            if(!isSDCardMounted()) {
                return false;
            }
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/" + mContext.getPackageName());
            if(!file.exists()) {
                file.mkdirs();
            }
            File testFile = new File(file, "cache_path_test.txt");
            if(!testFile.exists()) {
                testFile.createNewFile();
            }
            out = new FileOutputStream(testFile);
            out.write(String.valueOf(new Random().nextFloat()).getBytes());
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeIO(out);
        }
        return false;
    }
    
    private void deleteFile(File file) {
        try {
            if(file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void closeIO(Closeable io) {
        try {
            if(io != null) {
                io.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private long getUsableSpace(File path) {
        long size = 0;
        if(path != null && path.exists()) {
            StatFs stats = new StatFs(path.getPath());
            // The cast to long before multiplying keeps large volumes from overflowing int. A
            // missing path reports 0, which makes isCacheDirValid fail.
            size = (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }
        return size;
    }
    
    private void makeDirs(File file) {
        if(file != null && !file.exists()) {
            file.mkdirs();
        }
    }
    
    private boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void deleteFilesInDir(File dir) {
        File files[] = dir.listFiles();
        if(files != null) {
            for(File deleteFile : files) {
                if(deleteFile != null && deleteFile.isFile()) {
                    deleteFile.delete();
                }
            }
        }
    }
    
    final class DownloadTask implements Runnable {
        Ts mTs;
        volatile boolean mRemoved = false;
        public DownloadTask(Ts ts) {
            mTs = ts;
        }
        
        @Override
        public void run() {
            Log.d(TAG, "execute thread : " + Thread.currentThread().getName() + "  task: " +
                    " " + mTs);
            // Checked again on the pool thread, because space may have run out or the segment may
            // have been evicted while the task waited in the queue.
            if(!isCacheDirValid() || !mAvailableTs.contains(mTs)) {
                // 本地没有足够空间缓存ｔｓ文件　或者是该任务已经被移除，直接返回
                mAvailableTs.remove(mTs);
                mDownloadTaskMap.remove(mTs);
                Log.d(TAG, "no enough space or task removed ignore it: " + mTs);
                return;
            }
            downloadTs(mTs);
        }
        
        /**
         * 缓存ｔｓ片
         */
        private void downloadTs(Ts ts) {
            InputStream inputStream = null;
            FileOutputStream out = null;
            File tsFile = null;
            boolean taskRemoved = false;
            try {
                long start = System.currentTimeMillis();
                HttpGet httpGet = new HttpDnsGet(ts.mOriginPath);
                HttpResponse response = HttpUtil.createHttpClient().execute(httpGet);
                inputStream = HttpUtil.getInputStream(response);
                
                // Files are named by segment title, so two segments with the same title share one
                // file.
                tsFile = new File(mCacheDir, ts.mTitle);
                out = new FileOutputStream(tsFile);
                byte[] buffer = new byte[8 * 1024];
                int len = 0;
                while((len = inputStream.read(buffer)) != -1) {
                    // The flag is checked after every read of up to 8 KB, so an eviction stops the
                    // write within one buffer.
                    if(mRemoved) {
                        taskRemoved = true;
                        Log.d(TAG, "download task : " + ts + "  removed stop write file.  ");
                        break;
                    }
                    out.write(buffer, 0, len);
                }
                out.flush();
                Log.d(TAG, "download ts : " + ts + "  cast:  " + (System.currentTimeMillis() - start));
                // Catches an eviction that lands after the last read, so a flagged task never
                // registers its file.
                taskRemoved |= mRemoved;
                if(!taskRemoved) {
                    // 完整缓存ｔｓ片
                    mTsFileMap.put(ts, tsFile);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Dropped from the request list, so a later request downloads it again.
                mAvailableTs.remove(ts);
                deleteFile(tsFile);
            } finally {
                closeIO(out);
                closeIO(inputStream);
                if(taskRemoved) {
                    deleteFile(tsFile);
                    Log.d(TAG, "task removed delete file : " + tsFile);
                }
                // Always runs, so the task map keeps only live tasks whether the download
                // finished, failed or was removed.
                mDownloadTaskMap.remove(ts);
            }
        }
    }
}
