/*
 * Collects the error codes a print task reports through either onError overload into one list,
 * dropping the state argument; the other callbacks are ignored. The list is copy-on-write so a
 * test can read it while a task's threads are still adding to it.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A print task's callback for the task-level tests: it records the error codes the task reports.
 */
class ErrorRecorder implements PrintCallback {

    /** The errors the task reported. */
    final List<Integer> errors = new CopyOnWriteArrayList<>();

    @Override
    public void onBufferFree(int pageIndex, int queue) {
    }

    @Override
    public void onError(int code) {
        errors.add(code);
    }

    @Override
    public void onError(int code, int state) {
        errors.add(code);
    }

    @Override
    public void onProgress(int pageIndex, int printed, HashMap<String, Object> extra) {
    }

    @Override
    public void onCancelJob(boolean ok) {
    }
}
