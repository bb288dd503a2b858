package com.amazon.minerva.client.platform;

import java.util.Objects;
import java.util.TimeZone;

/**
 * Objects of this class are used to associate {@code Long} epoch timestamps and a
 * time zone for datapoints storing a time instant. A time instant is an instant in time
 * represented by a long as returned by {@code Instant::toEpochMilli} or  {@code System.currentTimeMillis ()}.
 * Representing an instant in time via the epoch millis doesn't remember the time zone in which the
 * instant was generated. Hence, we must generate objects of this class to remember the time zone
 * information.
 */
public final class Timestamp {

    /**
     * The fields are never reassigned after construction, so a Timestamp never changes its
     * instant. The zone is cloned when it comes in through of() and when it goes out.
     */
    private long mEpochMillis;
    private TimeZone mTimeZone;

    /**
     * Private constructor does no validation of the time zone
     * and is invoked directly by the factory methods.
     *
     * @param epochMillis {@code long} timestamp in epoch milliseconds
     * @param timeZone {@code TimeZone} for the timestamp
     */
    private Timestamp(final long epochMillis, final TimeZone timeZone) {
        this.mEpochMillis = epochMillis;
        this.mTimeZone = timeZone;
    }

    /**
     * Factory method to return a {@code Timestamp} with the current
     * epoch milliseconds and system default time zone.
     * @return {@code Timestamp}
     */
    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis(), TimeZone.getDefault());
    }

    /**
     * Factory method to return a Timestamp with a specified {@code long}
     * epoch timestamp and time zone.
     *
     * @param epochMillis {@code long} timestamp in epoch milliseconds
     * @param timeZone {@code TimeZone} for the timestamp
     * @return {@code Timestamp}
     */
    public static Timestamp of(final long epochMillis, final TimeZone timeZone) {
        Objects.requireNonNull(timeZone, "Time zone cannot be null");
        // TimeZone is mutable, so the caller's object is cloned. Later changes the caller makes to
        // it cannot alter this Timestamp.
        return new Timestamp(epochMillis, (TimeZone) timeZone.clone());
    }

    /**
     * Method to return a {@code long} epoch timestamp stored in this Timestamp object.
     *
     * @return {@code long} epoch timestamp
     */
    public long getEpochMillis() {
        return mEpochMillis;
    }

    /**
     * Method to return the {@code TimeZone} stored in this object.
     *
     * @return {@code TimeZone}
     */
    public TimeZone getTimeZone() {
        // A copy is returned, so callers cannot change the stored zone and with it equals,
        // hashCode or the offset.
        return (TimeZone) mTimeZone.clone();
    }

    /**
     * Method to get the timezone offset of the {@code TimeZone}.
     *
     * @return {@code int} timezone offset
     */
    public int getTimeZoneOffset() {
        // Gives the offset in milliseconds at this instant, including daylight saving. A zone two
        // hours ahead of UTC gives 7200000.
        return mTimeZone.getOffset(mEpochMillis);
    }


    @Override
    public boolean equals(final Object obj) {

        // && binds tighter than ||, so this reads as: same object, or a non-null object of the
        // same class with equal millis and an equal zone. The same instant in two different zones
        // is not equal.
        return this == obj || obj != null && this.getClass() == obj.getClass()
                && mEpochMillis == ((Timestamp) obj).mEpochMillis
                && Objects.equals(mTimeZone, ((Timestamp) obj).mTimeZone);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(mEpochMillis, mTimeZone);
    }

    @Override
    public String toString() {
        // Millis 1000 in UTC print as "1000@UTC".
        return mEpochMillis + "@" + mTimeZone.getID();
    }
}
