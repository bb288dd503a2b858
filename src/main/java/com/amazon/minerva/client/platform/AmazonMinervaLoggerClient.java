package com.amazon.minerva.client.platform;

import android.util.Log;

import java.util.List;

/**
 * Records metric events by writing them to the log. This client will always
 * log using severity INFO (level 4).
 */
public class AmazonMinervaLoggerClient  implements AmazonMinerva {

    private static final String TAG = "AmazonMinervaLoggerClient";
    private String mRegion = "";

    public AmazonMinervaLoggerClient(final String region) {
    	  mRegion = region;
    }

    public AmazonMinervaLoggerClient() {
    }

    /**
     * refer to {@link AmazonMinerva#record(MetricEvent)}.
     */
	@Override
	public void record(MetricEvent metricEvent) {
		if (metricEvent == null) {
            Log.i(TAG, "record : Null metric event, not recorded");
    		return;
        }

		// Events with any invalid key-value pair are dropped as a whole, not written in part.
		if (metricEvent.getNumInvalidKeyValuePairs() > 0) {
            Log.w(TAG, "record : Metric Event has invalid key value pairs, not recorded");
    		return;
        }

		int samplingRate = metricEvent.getSamplingRate();
	    // Sampling rates from 0 to 100 are accepted, and so is -1. For example, 50 and -1 pass,
	    // while -2 and 101 are rejected.
	    if (samplingRate < 0 || samplingRate > 100) {
	        if (samplingRate != -1) {
	        	Log.w(TAG, "record : Metric Event has invalid sampling rate, not recorded");
	        	return;
	        }
	    }

	    // The data points are read before clear(), because after clearing the event they would no
	    // longer be available to log.
	    List<DataPoint> dataPoints = metricEvent.getKeyValuePairsAsDataPoints();
	    metricEvent.clear();
	    log(metricEvent, TAG, dataPoints, Log.INFO);
	}

	/**
     * Refer to {@link AmazonMinerva#shutdown() shutdown}.
     */
	@Override
    public void shutdown() {

	}

	/**
     * Creates a string of metricEvent key-value pairs in the order of {@link #record record} 
     * in the format mentioned below:
     * <pre> {@code 
     * METRICGROUP_ID:SCHEMA_ID:SAMPLING_RATE:
     * KEY1=VALUE1;TRUNCATED_PRIMITIVE_TYPE_NAME,
     * KEY2=VALUE2;TRUNCATED_PRIMITIVE_TYPE_NAME,.....,
     * KEYN=VALUEN;TRUNCATED_PRIMITIVE_TYPE_NAME:REGION
     * }<pre>
     * SAMPLING_RATE would be left empty if its set to -1.
     * Sends this message to log buffer 6 using the imported android.util.Log 
     * library with the specified level and returns.
     * @param metricEvent is the metric event to record
     * @param tag will be used to identify events in logcat based on the message context
     * @param datapoints the data points of the metric event to write
     * @param logLevel will be used to give priority for message, mentioned in {@code android.util.Log}
     * @return the number of bytes written.
     */
    private int log(MetricEvent metricEvent, String tag, List<DataPoint> datapoints, int logLevel) {
        StringBuilder message = new StringBuilder();
        message.append(metricEvent.getMetricGroupId());
        message.append(":");
        message.append(metricEvent.getSchemaId());
        message.append(":");
        // With a rate of -1 the field stays empty but both colons are still written. Group "g",
        // schema "s" and region "r" with no data points give "g:s:::r".
        if (metricEvent.getSamplingRate() != -1) {
        	message.append(metricEvent.getSamplingRate());
        }
        message.append(":");

        for (int i = 0 ; i < datapoints.size(); i++) {
        	if ( i != 0 ) {
        		message.append(",");
        	}
        	// One point with rate 50 gives "g:s:50:k=v;X:r", where X is the point type's truncated
        	// name.
        	message.append(datapoints.get(i).getName()).append("=").append(datapoints.get(i).getValue()).append(";");
            ValueType valueType = datapoints.get(i).getType();
            message.append(valueType.getTruncatedName());
        }

        message.append(":");
        // With the no-argument constructor the region stays empty, so the message ends with a
        // colon.
        message.append(mRegion);

		return Log.println_native(6, logLevel, tag, message.toString());
	}

}
