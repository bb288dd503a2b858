/*
 * Drives UXManager's update screens under Robolectric. Each test gives UXManager an init event,
 * waits for the activity it starts and builds that activity from the started intent. It then feeds
 * start, progress, error and complete events while pressing buttons. The callback given to
 * UXManager records every call as a string in mCalls, so the tests judge what the screens asked of
 * the host by that list's contents and order. Waiting is done by pumping the main looper through
 * HostConnection, since the screens change only after queued work runs.
 */
package com.amazon.device.blepa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.blepa.uxmanager.BluetoothDFUActivity;
import com.amazon.device.blepa.uxmanager.BluetoothDFUActivity2;
import com.amazon.device.blepa.uxmanager.UXManager;
import com.amazon.device.rdmframework.DfuPAJob;
import com.amazon.device.rdmframework.PAJob;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The update screens, moved by UXManager's own broadcasts as the service's events reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuScreensTest {
    /**
     * Filled by the UXManager callback on whatever thread calls it; the copy-on-write list lets
     * waitFor read it from the test thread while entries are added.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    private final RemoteDeviceData mDevice = new RemoteDeviceData("AA:BB:CC:DD:EE:01", 4097, 4660);
    private Application mApp;
    private UXManager mUx;
    /**
     * Kept by open so a test can drive the screen's later lifecycle, as
     * cancelOnTheInstructionsEndsTheUpdate does with pause, stop and destroy.
     */
    private ActivityController<? extends Activity> mScreen;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        RemoteDeviceConfig config = new RemoteDeviceConfig(mApp);
        // Fills the config from the raw device_types resource before UXManager is built with it.
        config.init(R.raw.device_types);
        // Each callback only records a tag, and stopDFU adds its reason, so an interrupt is
        // recorded as "stop ux_interrupted".
        mUx = new UXManager(mApp, config, new UXManager.DfuUXCallback() {
            @Override
            public void initiateDFU(Intent intent, RemoteDeviceData device, PAJob dfuJob) {
                mCalls.add("initiate");
            }

            @Override
            public void onDFUCompleted(RemoteDeviceData device) {
                mCalls.add("completed");
            }

            @Override
            public void onDFUCancelled(RemoteDeviceData device) {
                mCalls.add("cancelled");
            }

            @Override
            public void stopDFU(RemoteDeviceData device, String reason) {
                mCalls.add("stop " + reason);
            }
        });
    }

    @After
    public void tearDown() {
        // Lets the service's loopers finish and drops the process-wide local broadcast manager, so
        // receivers registered in this test do not get the next test's broadcasts.
        HostConnection.endTest();
    }

    /**
     * Pumps at most 300 times, each moving the main looper's clock 100 ms and sleeping 10 ms, then
     * asserts with the given message; a condition that never holds fails after about 30 s of
     * looper time.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            HostConnection.pump();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private <T extends Activity> T open(Class<T> screen, int eventType) throws Exception {
        // manual_dfu is true only for the manual init event, so the silent test opens with it
        // false.
        Intent dfu = new Intent("START_DFU").putExtra("manual_dfu", eventType == UXManager.DFU_MANUAL_INIT_EVENT);
        mUx.handleUXEvent(dfu, mDevice, new DfuPAJob(dfu, mDevice, 0, false), eventType, 0f);
        // UXManager starts the screen through the application, so the test waits for Robolectric
        // to record that start and then checks it named the expected activity class.
        waitFor("screen started", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the very intent
        // UXManager built, as a launch would.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        mScreen = controller;
        return controller.get();
    }

    private static void press(Activity screen, int button) throws Exception {
        // Pages appear only after the main looper runs, so the button is awaited first; clicking
        // before it exists would fail on a null view.
        waitFor("button shown", () -> screen.findViewById(button) != null);
        screen.findViewById(button).performClick();
    }

    private static void showsPage(Activity screen, int view) throws Exception {
        // A page counts as shown once a view that only it has is found.
        waitFor("page with view " + view, () -> screen.findViewById(view) != null);
    }

    @Test
    public void manualScreensFollowTheUpdate() throws Exception {
        BluetoothDFUActivity screen = open(BluetoothDFUActivity.class, UXManager.DFU_MANUAL_INIT_EVENT);
        showsPage(screen, R.id.update_instructions_continue_button);
        assertEquals("Update Remote software", ((TextView) screen.findViewById(R.id.update_remote_software_text)).getText());
        assertEquals("Keep your remote control close to your TV device while it updates. This takes a few minutes.",
                ((TextView) screen.findViewById(R.id.proximity_instructions_text)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.update_instructions_remote_image)).getDrawable());

        // Continue on the instructions page makes the screen ask the host to start, which the
        // callback records as "initiate".
        press(screen, R.id.update_instructions_continue_button);
        waitFor("update started", () -> mCalls.contains("initiate"));
        mUx.handleUXEvent(mDevice, UXManager.DFU_START_EVENT);
        // A fraction of 0.25 shows on the bar as a progress of 250.
        mUx.handleUXEvent(mDevice, UXManager.DFU_PROGRESS_EVENT, 0.25f);
        showsPage(screen, R.id.dfu_progress_bar);
        waitFor("progress shown", () -> ((ProgressBar) screen.findViewById(R.id.dfu_progress_bar)).getProgress() == 250);

        // Back during the update shows the interrupted page; Resume returns to progress without
        // any callback, as the final list shows.
        screen.onBackPressed();
        press(screen, R.id.update_interrupted_resume_button);
        showsPage(screen, R.id.dfu_progress_bar);

        // An error moves to the failed page; Try again goes back to the instructions, and Continue
        // there asks for a second start, making the list's size two.
        mUx.handleUXEvent(mDevice, UXManager.DFU_ERROR_EVENT, 0f);
        showsPage(screen, R.id.update_failed_title_message);
        assertEquals("Update failed for your remote control",
                ((TextView) screen.findViewById(R.id.update_failed_title_message)).getText().toString());
        press(screen, R.id.update_failed_try_again_button);
        press(screen, R.id.update_instructions_continue_button);
        waitFor("update started again", () -> mCalls.size() == 2);

        mUx.handleUXEvent(mDevice, UXManager.DFU_START_EVENT);
        // Completion shows the success page, whose Continue closes the screen and reports
        // "completed" as the third and last call.
        mUx.handleUXEvent(mDevice, UXManager.DFU_COMPLETE_EVENT);
        press(screen, R.id.update_successful_continue_button);
        waitFor("screen closed", screen::isFinishing);
        waitFor("update completed", () -> mCalls.size() == 3);
        assertEquals("[initiate, initiate, completed]", mCalls.toString());
    }

    @Test
    public void cancelOnTheInstructionsEndsTheUpdate() throws Exception {
        BluetoothDFUActivity screen = open(BluetoothDFUActivity.class, UXManager.DFU_MANUAL_INIT_EVENT);
        // Read before the screen closes so the thread can still be checked after destroy: joining
        // it for up to a second must find it ended.
        HandlerThread thread = ReflectionHelpers.getField(screen, "mHandlerThread");
        press(screen, R.id.update_instructions_cancel_button);
        waitFor("screen closed", screen::isFinishing);
        waitFor("update cancelled", () -> mCalls.contains("cancelled"));
        // The controller finishes the lifecycle that isFinishing only began, which is what should
        // end the handler thread.
        mScreen.pause().stop().destroy();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void interruptOnTheInterruptedPageStopsTheUpdate() throws Exception {
        BluetoothDFUActivity screen = open(BluetoothDFUActivity.class, UXManager.DFU_MANUAL_INIT_EVENT);
        press(screen, R.id.update_instructions_continue_button);
        showsPage(screen, R.id.dfu_progress_bar);
        // Back during the update shows the interrupted page, whose Interrupt button asks the host
        // to stop with the reason ux_interrupted.
        screen.onBackPressed();
        press(screen, R.id.update_interrupted_interrupt_button);
        waitFor("update stopped", () -> mCalls.contains("stop ux_interrupted"));
    }

    @Test
    public void silentScreenShowsProgressAndClosesOnSuccess() throws Exception {
        // No button is pressed here: after the silent init the progress page shows as soon as
        // events arrive.
        BluetoothDFUActivity2 screen = open(BluetoothDFUActivity2.class, UXManager.DFU_SILENT_INIT_EVENT);
        mUx.handleUXEvent(mDevice, UXManager.DFU_START_EVENT);
        // A fraction of 0.5 shows on the bar as 500.
        mUx.handleUXEvent(mDevice, UXManager.DFU_PROGRESS_EVENT, 0.5f);
        showsPage(screen, R.id.dfu_progress_bar);
        waitFor("progress shown", () -> ((ProgressBar) screen.findViewById(R.id.dfu_progress_bar)).getProgress() == 500);
        assertEquals("Your remote control is updating. Do not turn off your TV device.",
                ((TextView) screen.findViewById(R.id.remote_update_warning_text_view)).getText().toString());

        // On completion this screen closes by itself, an alert dialog is shown instead of a
        // success page, and the callback reports completion.
        mUx.handleUXEvent(mDevice, UXManager.DFU_COMPLETE_EVENT);
        waitFor("screen closed", screen::isFinishing);
        waitFor("success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        waitFor("session ended", () -> mCalls.contains("completed"));
    }
}
