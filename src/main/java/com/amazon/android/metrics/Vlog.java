/*
 * Builds one log line per call chain through a single mutable Builder that implements every stage
 * interface. Each stage method stores its field and returns the same object, typed as the next
 * stage. builder() starts at the program stage. builderV2() first demands a group id and then a
 * schema id, and only the V2 flag decides whether log() prints them. Nothing is written until
 * log(), which joins the fields with colons and prints absent fields as empty text.
 */
package com.amazon.android.metrics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds one metric event and writes it as one line to the log (tag "Vlog", level INFO):
 * <pre>[GROUP_ID:SCHEMA_ID:]PROGRAM:SOURCE:KEY:TIMER:UNIT:METADATA:VALUES:DETAILS</pre>
 * VALUES and DETAILS are name=value pairs joined by commas. A field that was not given is left
 * empty. The group and schema ids lead the line only for events built with {@link #builderV2()}.
 */
public final class Vlog {
    private static final String TAG = "Vlog";

    /**
     * The stage interfaces fix the call order at compile time: group id, then schema id, then
     * program, then any mix of the ILog setters before log().
     */
    public interface IGroupId {
        ISchemaId groupId(String groupId);
    }

    public interface ISchemaId {
        IProgram schemaId(String schemaId);
    }

    public interface IProgram {
        ILog program(String program);
    }

    public interface ILog {
        ILog source(String source);

        ILog key(String key);

        ILog timer(double timer);

        ILog unit(String unit);

        ILog metadata(String metadata);

        ILog addValue(String name, String value);

        ILog addDetail(String name, String value);

        void log();
    }

    public static IProgram builder() {
        return new Builder(false);
    }

    public static IGroupId builderV2() {
        return new Builder(true);
    }

    private static final class Builder implements IGroupId, ISchemaId, IProgram, ILog {
        private final boolean mV2;
        private String mGroupId;
        private String mSchemaId;
        private String mProgram;
        private String mSource;
        private String mKey;
        /**
         * Boxed so that a timer never set stays null and prints as an empty field, while timer(0)
         * prints as 0.0.
         */
        private Double mTimer;
        private String mUnit;
        private String mMetadata;
        /**
         * Insertion-ordered, so pairs print in the order they were first added. Adding an existing
         * name again replaces its value but keeps its place.
         */
        private final Map<String, String> mValues = new LinkedHashMap<>();
        private final Map<String, String> mDetails = new LinkedHashMap<>();

        Builder(boolean v2) {
            mV2 = v2;
        }

        @Override
        public ISchemaId groupId(String groupId) {
            mGroupId = groupId;
            return this;
        }

        @Override
        public IProgram schemaId(String schemaId) {
            mSchemaId = schemaId;
            return this;
        }

        @Override
        public ILog program(String program) {
            mProgram = program;
            return this;
        }

        @Override
        public ILog source(String source) {
            mSource = source;
            return this;
        }

        @Override
        public ILog key(String key) {
            mKey = key;
            return this;
        }

        @Override
        public ILog timer(double timer) {
            mTimer = timer;
            return this;
        }

        @Override
        public ILog unit(String unit) {
            mUnit = unit;
            return this;
        }

        @Override
        public ILog metadata(String metadata) {
            mMetadata = metadata;
            return this;
        }

        @Override
        public ILog addValue(String name, String value) {
            mValues.put(name, value);
            return this;
        }

        @Override
        public ILog addDetail(String name, String value) {
            mDetails.put(name, value);
            return this;
        }

        @Override
        public void log() {
            StringBuilder line = new StringBuilder();
            if (mV2) {
                line.append(text(mGroupId)).append(':').append(text(mSchemaId)).append(':');
            }
            // Example: builder().program("P").source("S").addValue("a", "1").addValue("b",
            // "2").log() writes P:S:::::a=1,b=2: with key, timer, unit, metadata and details left
            // empty.
            line.append(text(mProgram)).append(':').append(text(mSource)).append(':')
                    .append(text(mKey)).append(':').append(text(mTimer)).append(':')
                    .append(text(mUnit)).append(':').append(text(mMetadata)).append(':')
                    .append(pairs(mValues)).append(':').append(pairs(mDetails));
            Log.i(TAG, line.toString());
        }

        /**
         * Null becomes empty text, so every field keeps its place and the number of colons stays
         * fixed.
         */
        private static String text(Object field) {
            return field == null ? "" : field.toString();
        }

        private static String pairs(Map<String, String> map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : map.entrySet()) {
                // A comma goes before every pair but the first, so an empty map yields empty text.
                if (sb.length() > 0) sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }
}
