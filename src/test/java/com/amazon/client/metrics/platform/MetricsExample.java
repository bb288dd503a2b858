/*
 * Runs once as a single Robolectric test with no assertions, so it passes whenever no call throws,
 * and its result is the console text. Each library writes through android.util.Log, which
 * Robolectric captures. The final loop replays only the three tags those libraries use, in the
 * order they were logged. The periodic section runs on real sleeps, so when its lines fall depends
 * on thread timing.
 */
package com.amazon.client.metrics.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManagerBridge;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.amazon.android.metrics.ClickStreamMetricsEvent;
import com.amazon.android.metrics.EngagementMetricsEvent;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.android.metrics.MetricEventType;
import com.amazon.android.metrics.MetricsFactory;
import com.amazon.android.metrics.MetricsPriority;
import com.amazon.android.metrics.PeriodicMetricReporter;
import com.amazon.device.blepa.R;
import com.amazon.minerva.client.platform.AmazonMinerva;
import com.amazon.minerva.client.platform.AmazonMinervaLoggerClient;
import com.amazon.minerva.client.platform.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The metric libraries as an app uses them: events of each kind through the factory adapter, a
 * periodic reporter, the log metrics client and a KDM event; then a notification through the
 * notification manager bridge. It prints the log lines that they wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsExample {
    @Test
    public void run() throws Exception {
        MetricsFactory factory = new FrameworkMetricsFactoryAdapter();
        System.out.println("session " + factory.getSessionID());

        MetricEvent plain = factory.createMetricEvent("ExampleApp", "plain");
        plain.addCounter("launches", 1);
        // The counter ends at 3: 1 is added, then 2 more on top.
        plain.incrementCounter("launches", 2);
        // A timer of 120 with a count of 2; the log line keeps both numbers, as
        // name=value;TI;count.
        plain.addTimer("startup", 120, 2);
        plain.addString("screen", "home");
        // Appending makes the value home/settings, just as a followed by b gives ab in
        // MetricLibrariesTest.
        plain.appendString("screen", "/settings");
        factory.record(plain);

        MetricEvent concurrent = factory.createConcurrentMetricEvent("ExampleApp", "concurrent", MetricEventType.DEFAULT, true);
        // This timer is never stopped, so it is still running when the event is recorded.
        concurrent.startTimer("open");
        concurrent.addCounter("threads", 2);
        factory.concurrentRecord(concurrent, MetricsPriority.HIGH);

        ClickStreamMetricsEvent click = factory.createClickStreamMetricEvent("ExampleApp", "click");
        click.addString("button", "ok");
        factory.record(click);

        EngagementMetricsEvent engagement = (EngagementMetricsEvent) factory.createEngagementMetricEvent("ExampleApp", "engagement");
        engagement.addCounter("views", 1);
        // This first record comes before usage info is set, so it is logged as an invalid
        // engagement event. The second record, after setUsageInfo, has what validation needs.
        factory.record(engagement);
        engagement.setUsageInfo(engagement.createFrameworkUsageInfo("home", "pageHit", "exampleTeam", "tv"));
        engagement.addCounter("views", 1);
        factory.record(engagement);

        PeriodicMetricReporter reporter = factory.createPeriodicMetricReporter("ExampleApp", "periodic",
                MetricEventType.DEFAULT, MetricsPriority.NORMAL);
        MetricEvent tracked = reporter.createTrackedMetricEvent("ExampleApp", "tracked");
        // Periods are 200 ms. Sleeping 100 ms first moves each change below to the middle of a
        // period, so each of the three passes lands in its own period.
        reporter.startRecordingPeriodically(200, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        for (int period = 1; period <= 3; period++) {
            // The reporter's own event gains one tick per pass, and tracked gets period 1, 2 and 3
            // added in turn.
            reporter.getMetricEvent().incrementCounter("ticks", 1);
            tracked.addCounter("period", period);
            Thread.sleep(200);
        }
        reporter.stopTrackingMetricEvent(tracked);
        reporter.shutdown();

        // The region string ends each record line this client writes.
        AmazonMinerva minerva = new AmazonMinervaLoggerClient("example-region");
        // A sampling rate of 50, which the record line writes after group and schema.
        com.amazon.minerva.client.platform.MetricEvent minervaEvent =
                new com.amazon.minerva.client.platform.MetricEvent("exampleGroup", "exampleSchema", 50);
        minervaEvent.addString("screen", "home");
        // The launch time goes in as a long pair, written with the L type code.
        minervaEvent.addLong("launchedAt", Timestamp.now().getEpochMillis());
        minervaEvent.addDouble("ratio", 0.5);
        minervaEvent.addBoolean("firstRun", true);
        minerva.record(minervaEvent);

        // Passing group and schema makes the recorder write the grouped line form, with
        // ExampleGroup and 1 as its first fields.
        KdmEvent kdm = KdmRecorder.createEvent("ExampleGroup", "1", "ExampleApp", "boot", 1.0, "OK");
        kdm.setDimension("MarketPlace", "US");
        kdm.setAnnotation("note", "example");
        kdm.record();

        Application app = RuntimeEnvironment.getApplication();
        NotificationManagerBridge bridge = new NotificationManagerBridge(
                new ContextThemeWrapper(app, android.R.style.Theme_Material), new Handler(Looper.getMainLooper()));
        bridge.notify(1, new Notification.Builder(app).setSmallIcon(R.drawable.ic_settings_controllers_default)
                .setContentTitle("Example notification").build());
        // Reads the posted notifications back through the bridge's shadow and prints their titles.
        for (Notification n : shadowOf(bridge).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }

        // Only these tags are printed: the factory adapter logs as MetricsLogger, the log client
        // as AmazonMinervaLoggerClient and the KDM recorder as Vlog.
        List<String> tags = Arrays.asList("MetricsLogger", "AmazonMinervaLoggerClient", "Vlog");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tags.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
