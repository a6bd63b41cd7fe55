/*
 * Downloads one URL into a local file with parallel HTTP range requests, one thread per block, and
 * can resume from per-block byte counts saved earlier. The constructor asks the server for the
 * total size and splits it into contiguous blocks. It then uses restore to reload saved counts
 * only when they still fit the file on disk. startDownload preallocates the file and starts one
 * worker per block; each worker writes its range at its own offset and adds to blockDone. The
 * calling thread polls the workers to report progress, and the shared stop and error fields let a
 * failing worker, stopDownload or the listener end every worker.
 */
package com.bririrex.app.sdk.transport.utils.httpparalleldownload;

import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.utils.HttpDownloaderMultiThreaded;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * 可续传的分块并行下载（升级包下载）。文件分成 threadNum 块，每块一个线程；
 * 各块已下载的字节数可用 getBlockIdsAndSizes 取出保存，下次以同样的块号和字节数构造即从断点继续。
 * 构造时查询文件大小；startDownload 同步执行到完成、失败或 stopDownload。
 */
public class ParallelDownloader {
    private static final String TAG = "ParallelDownloader";
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * How long startDownload waits on one worker before it reports progress and checks the
     * listener again.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    static {
        NetworkContast.initCameraAddr();
    }

    private final String url;
    private final File file;
    private final long fileSize;
    private final long[] blockStart;
    /**
     * The last block also takes the remainder of the size division.
     */
    private final long[] blockLen;
    /**
     * Workers add to these counts while startDownload and getBlockIdsAndSizes read them from other
     * threads, hence an atomic array.
     */
    private final AtomicLongArray blockDone;
    /**
     * Set by stopDownload, by a failing worker or by the listener; each worker checks it between
     * reads.
     */
    private volatile boolean stop;
    /**
     * If several workers fail, the error written last is kept; it is reported in preference to any
     * other outcome.
     */
    private volatile IOException error;

    /**
     * @param url           下载地址
     * @param blockIds      上次保存的块号，如 "0,1,2"，没有时为空
     * @param blockDownSize 上次保存的各块已下载字节数，如 "1024,0,512"
     * @param file          保存的文件
     * @param threadNum     块数（线程数）
     */
    public ParallelDownloader(String url, String blockIds, String blockDownSize, File file, int threadNum) throws IOException {
        this.url = url;
        this.file = file;
        this.fileSize = HttpDownloaderMultiThreaded.getRemoteSize(url);
        // With a size of zero or less no blocks can be laid out.
        if (fileSize <= 0) {
            throw new IOException("unknown length of " + url);
        }
        // A threadNum below 1 still gives one block.
        int blocks = Math.max(1, threadNum);
        blockStart = new long[blocks];
        blockLen = new long[blocks];
        blockDone = new AtomicLongArray(blocks);
        // Example: fileSize 1000 with 3 blocks gives partLen 333, starts 0, 333 and 666, and
        // lengths 333, 333 and 334.
        long partLen = fileSize / blocks;
        for (int i = 0; i < blocks; i++) {
            blockStart[i] = i * partLen;
            blockLen[i] = i == blocks - 1 ? fileSize - blockStart[i] : partLen;
        }
        restore(blockIds, blockDownSize);
    }

    /**
     * 上次的进度只在块数相同、文件仍在且大小不变时沿用。
     */
    private void restore(String blockIds, String blockDownSize) {
        // Saved counts only mean something for a file already preallocated to this size by
        // startDownload; otherwise every block starts at zero.
        if (blockIds == null || blockDownSize == null || blockIds.length() == 0 || !file.exists() || file.length() != fileSize) {
            return;
        }
        String[] ids = blockIds.split(",");
        String[] sizes = blockDownSize.split(",");
        // The id count must equal the block count, so changing threadNum between runs discards
        // saved progress.
        if (ids.length != blockStart.length || sizes.length != ids.length) {
            return;
        }
        try {
            for (int i = 0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i].trim());
                long done = Long.parseLong(sizes[i].trim());
                // Pairs with an unknown block id or a count beyond the block length are skipped,
                // leaving that block at zero.
                if (id >= 0 && id < blockStart.length && done >= 0 && done <= blockLen[id]) {
                    blockDone.set(id, done);
                }
            }
            VLog.v(TAG, "resume " + url + " from " + getDownloadedSize());
        } catch (NumberFormatException e) {
            VLog.w(TAG, "saved progress not usable: " + blockIds + " / " + blockDownSize);
            // Pairs parsed before the bad number may already be set, so all counts are cleared and
            // the whole file starts over.
            for (int i = 0; i < blockStart.length; i++) {
                blockDone.set(i, 0);
            }
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    private long getDownloadedSize() {
        long sum = 0;
        for (int i = 0; i < blockDone.length(); i++) {
            sum += blockDone.get(i);
        }
        return sum;
    }

    /**
     * 块号和各块已下载字节数，如 {"0,1", "1024,512"}
     */
    public String[] getBlockIdsAndSizes() {
        StringBuilder ids = new StringBuilder();
        StringBuilder sizes = new StringBuilder();
        // Ids are always 0 to n-1 in order, the form restore expects, e.g. {"0,1,2", "333,0,334"}.
        for (int i = 0; i < blockDone.length(); i++) {
            if (i > 0) {
                ids.append(',');
                sizes.append(',');
            }
            ids.append(i);
            sizes.append(blockDone.get(i));
        }
        return new String[] {ids.toString(), sizes.toString()};
    }

    /**
     * 停止正在进行的下载，startDownload 随后以 onStopped 返回
     */
    public void stopDownload() {
        stop = true;
    }

    /**
     * 下载到完成、失败或被停止
     */
    public void startDownload(DownloadProgressListener listener) throws IOException {
        // 升级包按型号放在子目录里（如 tmp/型号/big/），目录不存在时先建
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // Preallocating the full size lets each worker seek into its block and keeps the
            // length check in restore true on the next run.
            if (raf.length() != fileSize) {
                raf.setLength(fileSize);
            }
        } finally {
            raf.close();
        }
        listener.onStart(fileSize);
        Thread[] threads = new Thread[blockStart.length];
        for (int i = 0; i < threads.length; i++) {
            final int block = i;
            // Each worker records its own IOException and sets stop, so the other workers leave
            // their loops after their current read.
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadBlock(block);
                    } catch (IOException e) {
                        error = e;
                        stop = true;
                    }
                }
            }, "parallel_download_" + i);
            threads[i].start();
        }
        // Threads are joined in order with each join waiting at most PROGRESS_INTERVAL_MS, so
        // while any worker runs the listener gets a progress total and an interrupt check about
        // every 200 ms.
        for (Thread t : threads) {
            while (t.isAlive()) {
                try {
                    t.join(PROGRESS_INTERVAL_MS);
                } catch (InterruptedException e) {
                    stop = true;
                }
                if (!stop && listener.isInterrupt()) {
                    stop = true;
                }
                listener.onDownloadSize(getDownloadedSize());
            }
        }
        // A worker error wins; otherwise a total below the file size means a stop, and only a full
        // count reaches onFinish.
        if (error != null) {
            VLog.w(TAG, "download " + url + " failed: " + error);
            listener.onDownError(new TransportException(error.toString(), 4097, error));
            return;
        }
        if (getDownloadedSize() < fileSize) {
            listener.onStopped(file.getCanonicalPath());
            return;
        }
        listener.onFinish(file.getCanonicalPath());
    }

    private void downloadBlock(int block) throws IOException {
        long done = blockDone.get(block);
        if (done >= blockLen[block]) {
            return;
        }
        // Example: block 1 of the 1000-byte file with 100 bytes saved requests bytes 433 to 665,
        // so remain starts at 233.
        long start = blockStart[block] + done;
        long end = blockStart[block] + blockLen[block] - 1;
        HttpURLConnection conn = HttpDownloaderMultiThreaded.openRange(url, start, end);
        RandomAccessFile raf = null;
        InputStream in = null;
        try {
            int code = conn.getResponseCode();
            // A 200 reply is accepted only for a range starting at byte 0, where a full body lines
            // up with the file; the remain bound below then stops after this block's bytes.
            if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && start == 0)) {
                throw new IOException("block " + block + " answered " + code);
            }
            in = conn.getInputStream();
            raf = new RandomAccessFile(file, "rw");
            raf.seek(start);
            byte[] buf = new byte[BUFFER_SIZE];
            long remain = end - start + 1;
            int len;
            // Each read is capped at remain so no byte beyond the block is written, and blockDone
            // grows only after the write, so saved progress never counts unwritten bytes.
            while (remain > 0 && !stop && (len = in.read(buf, 0, (int) Math.min(buf.length, remain))) != -1) {
                raf.write(buf, 0, len);
                remain -= len;
                blockDone.addAndGet(block, len);
            }
            // A stream ending before the block is full is an error, but leaving because of stop is
            // not.
            if (remain > 0 && !stop) {
                throw new IOException("block " + block + " ended early, " + remain + " left");
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (raf != null) {
                raf.close();
            }
            conn.disconnect();
        }
    }
}
