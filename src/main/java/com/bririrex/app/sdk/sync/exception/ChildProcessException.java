package com.bririrex.app.sdk.sync.exception;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * An uncaught exception of a child process, sent to the main process in a broadcast
 * (ProcessConstant.ACTION_CHILD_PROCESS_EXCEPTION) so it can be logged there.
 */
public class ChildProcessException implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The name of the process that died. */
    public String processName;
    /** The thread that threw. */
    public String threadName;
    private final String traces;

    public ChildProcessException(String processName, Thread thread, Throwable ex) {
        this.processName = processName;
        this.threadName = thread == null ? null : thread.getName();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (ex != null) {
            ex.printStackTrace(pw);
        }
        pw.flush();
        this.traces = sw.toString();
    }

    /** The process, thread and stack trace as text. */
    public String getTraces() {
        return "process: " + processName + ", thread: " + threadName + "\n" + traces;
    }
}
