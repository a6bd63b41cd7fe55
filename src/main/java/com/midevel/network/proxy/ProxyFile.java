/*
 * Keeps a sparse local copy of a remote file. init probes the length once and sizes a
 * RandomAccessFile to match. startPartAt launches HttpProxyThread downloads for uncached ranges,
 * and the writer callback stores their bytes and marks whole blocks done. read blocks the reader
 * until its block is done, starting a download itself if nothing covers it. All shared state is
 * guarded by this object's monitor, and notifyAll after each change wakes waiting readers. init
 * must succeed before reads or parts can start; close makes every later read return -1 and tells
 * running parts to stop.
 */
package com.midevel.network.proxy;

import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * 代理任务的本地缓存文件：与远端文件同样大小，按块（{@link #BLOCK_SIZE}）记录哪些已下载。
 * 缺的部分分段下载（每段一个 HttpProxyThread），读取时等待所需的块到达。
 */
public class ProxyFile {
    private static final String TAG = "ProxyFile";

    /** 块大小 */
    public static final int BLOCK_SIZE = 256 * 1024;

    /**
     * 段下载的回调，HttpProxyThread 调用
     */
    public interface DownCallback {
        void onStart(ProxyPart part);

        /** 收到 part 的下一批数据：data 的前 length 个字节 */
        void onDown(ProxyPart part, byte[] data, int length);

        void onEnd(ProxyPart part);

        void onError(ProxyPart part, Throwable e);

        /** 返回true时停止读取该段 */
        boolean isStop(ProxyPart part);
    }

    /**
     * 远端文件的信息
     */
    public static class FileInfo {
        private final long length;
        private final String contentType;

        FileInfo(long length, String contentType) {
            this.length = length;
            this.contentType = contentType;
        }

        public long getLength() {
            return length;
        }

        public String getContentType() {
            return contentType == null ? "application/octet-stream" : contentType;
        }

        /** 块数 */
        public int getTotal() {
            return (int) ((length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        }
    }

    private final ProxyTask task;
    private final String url;
    private final String filePath;
    private FileInfo fileinfo;
    private RandomAccessFile raf;
    /**
     * Bit b is set once every byte of block b is in the cache file. Only markDone sets bits, and
     * no shown code clears them.
     */
    private final BitSet doneBlocks = new BitSet();
    /**
     * A part leaves this list on end, error, refused start or close. After that, onDown ignores
     * its data and isStop tells its thread to stop.
     */
    private final ArrayList<ProxyPart> runningParts = new ArrayList<ProxyPart>();
    private boolean closed;

    ProxyFile(ProxyTask task, String url, String filePath) {
        this.task = task;
        this.url = url;
        this.filePath = filePath;
    }

    /**
     * 探测远端文件并建立缓存文件，已建立时直接返回true
     */
    synchronized boolean init() {
        if (fileinfo != null) {
            return true;
        }
        if (closed) {
            return false;
        }
        // The probe asks for the whole file. init reads probe.totalLength and contentType right
        // after the constructor returns, so it depends on them being filled by then.
        ProxyPart probe = new ProxyPart(0, Long.MAX_VALUE);
        new HttpProxyThread(url, probe, null);
        if (probe.totalLength <= 0) {
            VLog.w(TAG, "probe failed: " + url);
            return false;
        }
        try {
            raf = new RandomAccessFile(filePath, "rw");
            // Sizing the file to the remote length lets every remote offset be written at the same
            // local offset, in any order.
            raf.setLength(probe.totalLength);
        } catch (IOException e) {
            VLog.e(TAG, "cache file " + filePath, e);
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
                raf = null;
            }
            return false;
        }
        fileinfo = new FileInfo(probe.totalLength, probe.contentType);
        VLog.v(TAG, "init " + url + " length=" + probe.totalLength);
        return true;
    }

    /**
     * 远端文件信息，init 成功前为null
     */
    public synchronized FileInfo getFileinfo() {
        return fileinfo;
    }

    public synchronized boolean isBlockDone(int block) {
        return doneBlocks.get(block);
    }

    synchronized boolean isAllDone() {
        return fileinfo != null && doneBlocks.cardinality() >= fileinfo.getTotal();
    }

    synchronized ArrayList<ProxyPart> getRunningParts() {
        return new ArrayList<ProxyPart>(runningParts);
    }

    /**
     * 从 pos 所在块开始，若数据未下载也没有段正在下载，则开一段下载到下一个已下载块（或文件末尾）为止，
     * 最长 maxLength 字节（不大于0时不限）。返回新开的段，不需要时为null。
     */
    synchronized ProxyPart startPartAt(long pos, long maxLength) {
        if (fileinfo == null || closed || pos >= fileinfo.getLength()) {
            return null;
        }
        // Parts always begin on a block boundary. For example, pos 600000 gives block 2 and start
        // 524288.
        int block = (int) (pos / BLOCK_SIZE);
        if (doneBlocks.get(block)) {
            return null;
        }
        long start = (long) block * BLOCK_SIZE;
        for (ProxyPart p : runningParts) {
            if (p.startPos <= start && start <= p.endPos) {
                return null;
            }
        }
        // Stops before the next cached block. If block 5 is done, end is 5*262144-1=1310719. With
        // no later cached block, the part runs to the last byte of the file.
        int endBlock = doneBlocks.nextSetBit(block);
        long end = endBlock < 0 ? fileinfo.getLength() - 1 : (long) endBlock * BLOCK_SIZE - 1;
        // Also stops before any running part that starts later, so two parts never download the
        // same bytes.
        for (ProxyPart p : runningParts) {
            if (p.startPos > start && p.startPos - 1 < end) {
                end = p.startPos - 1;
            }
        }
        if (maxLength > 0 && end - start + 1 > maxLength) {
            // Whole blocks only, so the part ends on a block boundary.
            long blocks = Math.max(1, maxLength / BLOCK_SIZE);
            end = Math.min(end, start + blocks * BLOCK_SIZE - 1);
        }
        ProxyPart part = new ProxyPart(start, end);
        part.totalLength = fileinfo.getLength();
        part.contentType = fileinfo.getContentType();
        runningParts.add(part);
        new HttpProxyThread(url, part, writer);
        // A part counts as started if its thread marked it downloading or it already finished
        // during the constructor; otherwise it is removed and waiting readers are woken to
        // re-check.
        if (!part.downloading && !part.isFinish()) {
            // The request was not accepted; HttpProxyThread already reported any exception.
            runningParts.remove(part);
            notifyAll();
            return null;
        }
        return part;
    }

    /**
     * 第一个未下载且没有段在下载的块的起始位置，全部就绪时为 -1
     */
    synchronized long findMissingPos(long from) {
        if (fileinfo == null) {
            return -1;
        }
        // Walks clear blocks and jumps past running parts. With blocks 0 and 1 clear and a part
        // covering 0..524287, the scan moves to block 2 and returns its start if that block is
        // clear and uncovered.
        int block = doneBlocks.nextClearBit((int) (from / BLOCK_SIZE));
        while (block < fileinfo.getTotal()) {
            long start = (long) block * BLOCK_SIZE;
            boolean covered = false;
            for (ProxyPart p : runningParts) {
                if (p.startPos <= start && start <= p.endPos) {
                    covered = true;
                    block = (int) (p.endPos / BLOCK_SIZE) + 1;
                    break;
                }
            }
            if (!covered) {
                return start;
            }
            block = doneBlocks.nextClearBit(block);
        }
        return -1;
    }

    /**
     * 读取 pos 起的数据，所需的块未到时最多等待 waitMs 毫秒。返回读到的字节数；
     * 等待超时、出错或已关闭时返回 -1。
     */
    synchronized int read(long pos, byte[] buf, int off, int len, long waitMs) throws IOException {
        if (fileinfo == null || pos >= fileinfo.getLength()) {
            return -1;
        }
        int block = (int) (pos / BLOCK_SIZE);
        long deadline = System.currentTimeMillis() + waitMs;
        // Woken by notifyAll from onDown, onEnd, onError and close. Each wait is capped at 500 ms,
        // so the deadline and the closed flag are checked at least that often.
        while (!doneBlocks.get(block)) {
            long left = deadline - System.currentTimeMillis();
            if (closed || left <= 0) {
                return -1;
            }
            // A part that failed is gone from the running list, so it is tried once more here.
            if (!isCovered(pos) && startPartAt(pos, 0) == null && !doneBlocks.get(block)) {
                return -1;
            }
            try {
                wait(Math.min(left, 500));
            } catch (InterruptedException e) {
                return -1;
            }
        }
        if (closed) {
            return -1;
        }
        // Returns at most the rest of one block. On a 600000-byte file, pos 300000 in block 1 can
        // read up to 224288 bytes, and pos 590000 up to 10000.
        long blockEnd = Math.min((long) (block + 1) * BLOCK_SIZE, fileinfo.getLength());
        int n = (int) Math.min(len, blockEnd - pos);
        // Seek and read run under the same monitor as onDown's seek and write, so the two never
        // interleave on the shared file pointer.
        raf.seek(pos);
        raf.readFully(buf, off, n);
        return n;
    }

    private boolean isCovered(long pos) {
        for (ProxyPart p : runningParts) {
            if (p.startPos <= pos && pos <= p.endPos) {
                return true;
            }
        }
        return false;
    }

    /**
     * 停止所有段并关闭缓存文件
     */
    synchronized void close() {
        closed = true;
        // Clearing the list makes isStop return true for every part, so their threads stop feeding
        // data.
        runningParts.clear();
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                VLog.w(TAG, "close " + filePath + ": " + e);
            }
            raf = null;
        }
        notifyAll();
    }

    private final DownCallback writer = new DownCallback() {
        @Override
        public void onStart(ProxyPart part) {
            VLog.v(TAG, "part start " + part);
        }

        @Override
        public void onDown(ProxyPart part, byte[] data, int length) {
            boolean newBlock;
            synchronized (ProxyFile.this) {
                // Data for a part that was closed, removed or failed is dropped, even if its
                // thread still sends it.
                if (closed || !runningParts.contains(part)) {
                    return;
                }
                long pos = part.getCurrentPos();
                // Caps the write at the part's last byte, so a server sending extra data cannot
                // overwrite the range that follows.
                int n = (int) Math.min(length, part.endPos - pos + 1);
                if (n <= 0) {
                    return;
                }
                try {
                    raf.seek(pos);
                    raf.write(data, 0, n);
                } catch (IOException e) {
                    // onError removes the part and reports it as failed; the lock is reentrant, so
                    // calling it here is allowed.
                    onError(part, e);
                    return;
                }
                int before = doneBlocks.cardinality();
                // downloadedSize moves the part's current position, which markDone uses to decide
                // which blocks are complete.
                part.downloadedSize += n;
                markDone(part);
                newBlock = doneBlocks.cardinality() != before;
                if (newBlock) {
                    ProxyFile.this.notifyAll();
                }
            }
            if (newBlock) {
                // The task is told only when a block became complete, and outside the lock, so
                // callback code cannot stall readers or writers.
                task.onPartProgress(part);
            }
        }

        @Override
        public void onEnd(ProxyPart part) {
            synchronized (ProxyFile.this) {
                markDone(part);
                runningParts.remove(part);
                ProxyFile.this.notifyAll();
            }
            VLog.v(TAG, "part end " + part);
            // Reported as an error when the part stopped before its last byte while the file was
            // still open. A close during the download is not an error.
            task.onPartEnd(part, !part.isFinish() && !closed);
        }

        @Override
        public void onError(ProxyPart part, Throwable e) {
            VLog.w(TAG, "part error " + part + ": " + e);
            synchronized (ProxyFile.this) {
                runningParts.remove(part);
                ProxyFile.this.notifyAll();
            }
            task.onPartEnd(part, true);
        }

        @Override
        public boolean isStop(ProxyPart part) {
            synchronized (ProxyFile.this) {
                if (!runningParts.contains(part)) {
                    return true;
                }
            }
            // The thread also stops once its range is full or the task has been made inactive.
            return closed || part.isFinish() || !task.isActive();
        }
    };

    /**
     * 标记段内已写满的块：块的全部字节都在 [startPos, 当前位置) 内
     */
    private void markDone(ProxyPart part) {
        // Parts always start on a block boundary.
        long writtenEnd = part.getCurrentPos();
        // For length 600000, a part from 0 written to 524288 marks blocks 0 and 1. Block 2 ends at
        // 600000 and is not marked yet. Each call rescans from the part's first block.
        for (int b = (int) (part.startPos / BLOCK_SIZE); b < fileinfo.getTotal(); b++) {
            long blockEnd = Math.min((long) (b + 1) * BLOCK_SIZE, fileinfo.getLength());
            if (blockEnd <= writtenEnd) {
                doneBlocks.set(b);
            } else {
                break;
            }
        }
    }
}
