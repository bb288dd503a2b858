/*
 * Checks the metric libraries one behaviour at a time under Robolectric, reading back what they
 * wrote through the shadow log. Each test drives one piece directly: the framework factory adapter
 * and its event kinds, the periodic reporter, the log-based metrics client, Timestamp, the KDM
 * recorder or the notification manager bridge. It then compares the messages captured for one tag
 * with an exact expected string. Robolectric resets the shadow log between tests, so each expected
 * list holds only the lines that test caused.
 */
package com.amazon.client.metrics.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManagerBridge;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.amazon.android.metrics.EngagementMetricsEvent;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.android.metrics.MetricsFactory;
import com.amazon.android.metrics.MetricsPriority;
import com.amazon.android.metrics.PeriodicMetricReporter;
import com.amazon.device.blepa.R;
import com.amazon.minerva.client.platform.AmazonMinervaLoggerClient;
import com.amazon.minerva.client.platform.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetricLibrariesTest {
    /**
     * Collects the messages logged under one tag in logging order; the tests compare its toString
     * form, so both order and exact text matter.
     */
    private static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Builds a log-client event with group g, schema s and the given sampling rate. It carries one
     * string pair and one long pair, which a record line writes as k=v;S,n=7;L.
     */
    private static com.amazon.minerva.client.platform.MetricEvent minervaEvent(int samplingRate) {
        com.amazon.minerva.client.platform.MetricEvent event =
                new com.amazon.minerva.client.platform.MetricEvent("g", "s", samplingRate);
        event.addString("k", "v");
        event.addLong("n", 7);
        return event;
    }

    /**
     * Each expected line reads program:name:entries:priority, and an entry reads
     * name=value;kind;count. The counter ends at 3.0 because 1 is added and then 2 more on top,
     * the timer keeps its given count of 3, and the appended string becomes ab. The concurrent
     * event, whose timer is still running, and the engagement event, which has no usage info, are
     * both logged as invalid instead of written.
     */
    @Test
    public void adapterRecordsEveryKindOfEvent() throws Exception {
        MetricsFactory factory = new FrameworkMetricsFactoryAdapter();
        MetricEvent plain = factory.createMetricEvent("P", "plain");
        plain.addCounter("c", 1);
        plain.incrementCounter("c", 2);
        plain.addTimer("t", 30, 3);
        plain.addString("s", "a");
        plain.appendString("s", "b");
        factory.record(plain);
        MetricEvent concurrent = factory.createConcurrentMetricEvent("P", "concurrent");
        concurrent.startTimer("running");
        factory.record(concurrent);
        MetricEvent click = factory.createClickStreamMetricEvent("P", "click");
        click.addCounter("c", 1);
        // Recording through waitForRecord with HIGH carries that priority into the line, where
        // plain record gives NORMAL.
        factory.waitForRecord(click, MetricsPriority.HIGH);
        factory.record(factory.createEngagementMetricEvent("P", "engagement"));
        assertEquals("[P:plain:c=3.0;CT;1,t=30.0;TI;3,s=ab;DV;1:NORMAL, "
                + "Invalid metric event P:concurrent, not recorded, P:click:c=1.0;CT;1:HIGH, "
                + "Invalid metric event EMP.P:engagement, not recorded]", lines("MetricsLogger").toString());
    }

    /**
     * An engagement event becomes valid only once usage info is set. Its data points then list
     * page type, hit type, team name and request id in that order, and the null fourth argument
     * adds no point. The program gets the EMP. prefix, and each event draws its own 20-character
     * uppercase hex request id.
     */
    @Test
    public void engagementEventIsRecordedOnlyWithUsageInfo() {
        BasicEngagementMetricEvent event = new BasicEngagementMetricEvent("P", "S");
        assertEquals("EMP.P", event.getProgram());
        assertTrue(event.getRequestId().matches("[0-9A-F]{20}"));
        assertFalse(event.validateMetricEvent());
        event.setUsageInfo(event.createFrameworkUsageInfo("page", "hit", "team", null));
        assertTrue(event.validateMetricEvent());
        List<String> points = new ArrayList<>();
        for (DataPoint dp : event.getAsDataPoints()) {
            points.add(dp.getName() + "=" + dp.getValue());
        }
        assertEquals("[pageType=page, hitType=hit, teamName=team, requestId=" + event.getRequestId() + "]", points.toString());
        assertNotEquals(event.getRequestId(), new BasicEngagementMetricEvent("P", "S").getRequestId());
    }

    /**
     * The null variant stays invalid whatever is set on it, so the adapter logs it as not
     * recorded, and its request id is blank.
     */
    @Test
    public void nullEngagementEventIsNeverRecorded() {
        NullEngagementMetricEvent event = new NullEngagementMetricEvent("P", "S");
        event.setUsageInfo(event.createFrameworkUsageInfo("page", "hit", "team", "site"));
        event.addCounter("c", 1);
        assertEquals("EMP.P", event.getProgram());
        assertFalse(event.validateMetricEvent());
        new FrameworkMetricsFactoryAdapter().record(event);
        assertEquals("[Invalid metric event EMP.P:S, not recorded]", lines("MetricsLogger").toString());
        assertTrue(((EngagementMetricsEvent) event).getRequestId().trim().isEmpty());
    }

    /**
     * Every framework event type must survive a round trip through the local enum, and every
     * framework priority must map to the local priority of the same name. A plain event reports
     * the DEFAULT framework type.
     */
    @Test
    public void frameworkTypesAndPrioritiesConvertBothWays() {
        for (com.amazon.android.metrics.MetricEventType type : com.amazon.android.metrics.MetricEventType.values()) {
            assertEquals(type, MetricEventType.convertFromFrameworkType(type).convertToFrameworkType());
        }
        for (MetricsPriority priority : MetricsPriority.values()) {
            assertEquals(priority.name(), Priority.convertFromFrameworkPriority(priority).name());
        }
        assertEquals(com.amazon.android.metrics.MetricEventType.DEFAULT,
                new FrameworkMetricsFactoryAdapter().createMetricEvent("P", "S").getFrameworkMetricEventType());
    }

    /**
     * One period records the reporter's own event and each event still tracked. stopped is
     * untracked before the first period, so it appears only because the factory records it after
     * shutdown. Untracking an event the reporter never created leaves the tracked ones as they
     * were. The wait polls every 10 ms for up to about a second, until two lines exist.
     */
    @Test
    public void reporterRecordsItsEventsUntilTrackingStops() throws Exception {
        MetricsFactory factory = new FrameworkMetricsFactoryAdapter();
        PeriodicMetricReporter reporter = factory.createPeriodicMetricReporter(
                "P", "main", com.amazon.android.metrics.MetricEventType.DEFAULT, MetricsPriority.NORMAL);
        MetricEvent kept = reporter.createTrackedMetricEvent("P", "kept");
        MetricEvent stopped = reporter.createTrackedMetricEvent("P", "stopped");
        reporter.stopTrackingMetricEvent(stopped);
        reporter.stopTrackingMetricEvent(new NullMetricEvent("P", "foreign", MetricEventType.DEFAULT));
        reporter.getMetricEvent().addCounter("c", 1);
        kept.addCounter("c", 2);
        stopped.addCounter("c", 3);
        reporter.startRecordingPeriodically(20, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 100 && lines("MetricsLogger").size() < 2; i++) {
            Thread.sleep(10);
        }
        reporter.shutdown();
        factory.record(stopped);
        assertEquals("[P:main:c=1.0;CT;1:NORMAL, P:kept:c=2.0;CT;1:NORMAL, P:stopped:c=3.0;CT;1:NORMAL]",
                lines("MetricsLogger").toString());
    }

    /**
     * A record line reads group:schema:rate:pairs:region. A rate of -1 leaves the rate field
     * empty, the constructor without a region leaves the region empty, and recording empties the
     * event's pairs.
     */
    @Test
    public void loggerClientWritesTheRecordFormat() {
        AmazonMinervaLoggerClient client = new AmazonMinervaLoggerClient("r");
        com.amazon.minerva.client.platform.MetricEvent event = minervaEvent(50);
        client.record(event);
        assertTrue(event.getKeyValuePairsAsDataPoints().isEmpty());
        client.record(minervaEvent(-1));
        new AmazonMinervaLoggerClient().record(new com.amazon.minerva.client.platform.MetricEvent("g", "s", 0));
        assertEquals("[g:s:50:k=v;S,n=7;L:r, g:s::k=v;S,n=7;L:r, g:s:0::]", lines("AmazonMinervaLoggerClient").toString());
    }

    /**
     * A key holding a colon, sampling rates of 101 and -2, and a null event must each be refused.
     * Every line the client logs here must begin with "record : ", so none of them is a record
     * line, and the bad key counts as one invalid pair.
     */
    @Test
    public void loggerClientDropsInvalidEvents() {
        AmazonMinervaLoggerClient client = new AmazonMinervaLoggerClient("r");
        com.amazon.minerva.client.platform.MetricEvent badPair = minervaEvent(50);
        badPair.addString("k:2", "v");
        client.record(badPair);
        client.record(minervaEvent(101));
        client.record(minervaEvent(-2));
        client.record(null);
        for (String line : lines("AmazonMinervaLoggerClient")) {
            assertTrue(line, line.startsWith("record : "));
        }
        assertEquals(1, badPair.getNumInvalidKeyValuePairs());
    }

    /**
     * Timestamp keeps its own copy of the zone, so changing the caller's zone or the one its
     * getter returns leaves the offset at 7200000 ms, the two hours of GMT+02:00. Equality
     * compares both instant and zone, and toString writes millis@zoneID.
     */
    @Test
    public void timestampKeepsItsZoneApartFromTheCallers() {
        TimeZone zone = TimeZone.getTimeZone("GMT+02:00");
        Timestamp timestamp = Timestamp.of(1000, zone);
        zone.setRawOffset(0);
        timestamp.getTimeZone().setRawOffset(0);
        assertEquals(7200000, timestamp.getTimeZoneOffset());
        assertEquals(Timestamp.of(1000, TimeZone.getTimeZone("GMT+02:00")), timestamp);
        assertNotEquals(Timestamp.of(1000, TimeZone.getTimeZone("UTC")), timestamp);
        assertEquals("1000@UTC", Timestamp.of(1000, TimeZone.getTimeZone("UTC")).toString());
    }

    /**
     * The limit allows five distinct dimensions, and setting d0 again replaces it without taking a
     * slot. Each of the following throws IllegalArgumentException: a sixth name, a semicolon in an
     * annotation value, an empty operation name, or a null schema in the grouped form.
     */
    @Test
    public void kdmEventTakesFiveDimensionsAndNoReservedCharacters() {
        KdmEvent event = KdmRecorder.createEvent("P", "op", 1, "unit");
        for (int i = 0; i < KdmEvent.DIMENSIONS_LIMIT; i++) {
            event.setDimension("d" + i, "v");
        }
        event.setDimension("d0", "again");
        assertThrows(IllegalArgumentException.class, () -> event.setDimension("d5", "v"));
        assertThrows(IllegalArgumentException.class, () -> event.setAnnotation("a", "x;y"));
        assertThrows(IllegalArgumentException.class, () -> KdmRecorder.createEvent("P", "", 1, "unit"));
        assertThrows(IllegalArgumentException.class, () -> KdmRecorder.createEvent("g", null, "P", "op", 1, "unit"));
        assertEquals(5, event.getDimensions().size());
    }

    /**
     * An event made with group and schema is logged with them as its first two fields, followed by
     * program, operation, key, value, unit and the annotations. The form without them starts at
     * program. The values 2.5 and 1 appear as 2.5 and 1.0.
     */
    @Test
    public void kdmRecorderWritesV2OnlyWithGroupAndSchema() {
        KdmEvent v2 = KdmRecorder.createEvent("G", "1", "P", "op", 2.5, "ms");
        v2.setKey("k");
        v2.setAnnotation("a", "b");
        v2.record();
        KdmRecorder.createEvent("P", "op", 1, "counter").record();
        assertEquals("[G:1:P:op:k:2.5:ms:::a=b, P:op::1.0:counter:::]", lines("Vlog").toString());
    }

    /**
     * The bridge's shadow must hold the posted notification under id 7 with its title intact.
     */
    @Test
    public void notificationManagerBridgePostsNotifications() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        NotificationManagerBridge bridge = new NotificationManagerBridge(
                new ContextThemeWrapper(app, android.R.style.Theme_Material), new Handler(Looper.getMainLooper()));
        bridge.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.ic_settings_controllers_default)
                .setContentTitle("T").build());
        assertEquals("T", shadowOf(bridge).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }
}
