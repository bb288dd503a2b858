package com.amazon.android.metrics;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.util.Map;

/**
 * You may use the recorder to create and record {@link KdmEvent}. 
 */
public class KdmRecorder {

  /**
   * <p>
   * A KDM event is defined by a tuple consisting of program, operation, value, and unit.
   * </p><p>
   * E.g. Boot time is represented as System.BootInfo, boot time, 1, OK.
   * </p>
   * @param program A general description to indicate the context for the observed event.
   * @param operation An operation performed in the program.
   * @param value The value associated with the event. For counter, it is simply 1. For timer, it is duration.
   * @param unit Describe what the value represents.
   * @throws an IllegalArgumentException is thrown in case that program, operation or unit are set as null or empty or any of them contain reserved characters.
   * @return the KdmEvent constructed.
   */
  @FireOsSdk
  public static KdmEvent createEvent(String program, String operation, double value, String unit) throws IllegalArgumentException {
    // The KdmEvent constructors are package-private, so callers outside this package build events
    // through these methods.
    return new KdmEvent(program, operation, value, unit);
  }

  /**
   * <p>
   * A KDM v2 event is defined by a tuple consisting of groupId, schemaId, program, operation, value, and unit.
   * </p><p>
   * E.g. Boot time is represented as System BootInfo, 1, boot time, 1, OK.
   * </p>
   * @param groupId kdm event groupid
   * @param schemaId kdm v2 event schemaid
   * @param program A general description to indicate the context for the observed event.
   * @param operation An operation performed in the program.
   * @param value The value associated with the event. For counter, it is simply 1. For timer, it is duration.
   * @param unit Describe what the value represents.
   * @throws an IllegalArgumentException is thrown in case that any param is set as null or empty or contains reserved characters.
   * @return the KdmEvent constructed.
   */
  @FireOsSdk
  public static KdmEvent createEvent(String groupId, String schemaId, String program, String operation, double value, String unit) throws IllegalArgumentException {
    return new KdmEvent(groupId, schemaId, program, operation, value, unit);
  }

  /**
   * Recorder adds data from the {@link KdmEvent} to the VLog and log it.
   * @param event The {@link KdmEvent} to be recorded.
   */
  @FireOsSdk
  public static void record(KdmEvent event) {
    final Vlog.IProgram builder;
    // Both ids must be set to use the v2 builder. Events from the v1 constructor have both null
    // and fall back to Vlog.builder().
    if ((event.getGroupId() != null) && (event.getSchemaId() != null)) {
      builder = Vlog.builderV2().groupId(event.getGroupId()).schemaId(event.getSchemaId());
    } else {
      builder = Vlog.builder();
    }

    // The operation goes into source and the value into timer, even for counters. The key and
    // metadata may be null here.
    final Vlog.ILog vlogBuilder = builder.program(event.getProgram())
                                         .source(event.getOperation())
                                         .key(event.getKey())
                                         .timer(event.getValue())
                                         .unit(event.getUnit())
                                         .metadata(event.getMetadata());

    // Dimensions become values and annotations become details. Both are iterated in HashMap order,
    // so no ordering is guaranteed.
    for (Map.Entry<String, String> e: event.getDimensions().entrySet()) {
      vlogBuilder.addValue(e.getKey(), e.getValue());
    }

    for (Map.Entry<String, String> e: event.getAnnotations().entrySet()) {
      vlogBuilder.addDetail(e.getKey(), e.getValue());
    }

    // The event itself is not modified, so recording it again logs it again.
    vlogBuilder.log();
  }
}
