/*
 * Builds BlePAService under Robolectric, binds it in the same process and registers itself as its
 * event callback, so every response or error the service sends lands in a queue the caller drains.
 * The static helpers run the loopers: pump moves the main thread on, finishBackgroundWork idles
 * the service's other loopers, and endTest runs that work and then resets the local broadcast
 * manager before the next test.
 */
package com.amazon.device.blepa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's end of the binding to BlePAService, as the example and the tests use it: the
 * callback it registers queues every answer.
 */
class HostConnection implements IPAEventCallback {
    /**
     * One callback answer; error tells an onActionError from an onActionResponse.
     */
    static class Answer {
        final boolean error;
        final Intent action;
        final RemoteDeviceInfo info;

        Answer(boolean error, Intent action, RemoteDeviceInfo info) {
            this.error = error;
            this.action = action;
            this.info = info;
        }
    }

    final BlePAService service;
    final IProtocolAdapter adapter;
    /**
     * Filled on whatever thread the service calls back on and drained by the test thread, hence a
     * concurrent queue.
     */
    final ConcurrentLinkedQueue<Answer> answers = new ConcurrentLinkedQueue<>();

    HostConnection() {
        service = Robolectric.buildService(BlePAService.class).create().get();
        // Wraps the binder that the service's onBind returns in the adapter interface the host
        // calls.
        adapter = IProtocolAdapter.Stub.asInterface(service.onBind(new Intent("bind")));
    }

    @Override
    public void onActionResponse(Intent action, RemoteDeviceInfo info) {
        answers.add(new Answer(false, action, info));
    }

    @Override
    public void onActionError(Intent action, RemoteDeviceInfo info) {
        answers.add(new Answer(true, action, info));
    }

    /** Lets the main thread run, with the clock 100 ms on, while the service's threads work. */
    static void pump() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The real sleep gives the service's own threads time to run, since idling the main looper
        // does not run them.
        Thread.sleep(10);
    }

    /** Runs what the other threads have queued by now. */
    static void finishBackgroundWork() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips the main looper, which pump handles, and loopers whose threads have ended.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Ends a test: the other threads finish their work, and the next test gets a new local
     * broadcast manager, since the library keeps one for the process with its receivers.
     */
    static void endTest() {
        // Queued background work runs before the manager is dropped.
        finishBackgroundWork();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The next answer, waiting for it at most the given number of pumps; null if none came. */
    Answer next(int pumps) throws InterruptedException {
        // Returns at once if an answer is already queued; with zero pumps it only polls.
        for (int i = 0; i < pumps && answers.isEmpty(); i++) {
            pump();
        }
        return answers.poll();
    }

    boolean register() throws RemoteException {
        return adapter.registerEventCallback(this);
    }
}
