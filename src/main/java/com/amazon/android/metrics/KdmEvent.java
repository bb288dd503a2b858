package com.amazon.android.metrics;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * KdmEvent is used to construct custom KDM event based on customer needs. 
 * KdmEvent supports all optional kdm fields.
 * <p>
 * NOTE:
 * The characters listed in {@link KdmEvent#RESERVED_CHARACTERS} are not allowed in
 * program/operation/unit/dimension/annotation.
 */
public class KdmEvent {
  /**
   * Allowed maximum number of dimensions a plugin can add to each event.
   */
  @FireOsSdk
  public static final int DIMENSIONS_LIMIT = 5;

  /**
   * The list of reserved characters not allowed in each string.
   */
  @FireOsSdk
  public static final String[] RESERVED_CHARACTERS = {":", ",", "=", "$", "#", "!", ";"};

  /**
   * Static initializers run in textual order, so RESERVED_CHARACTERS must stay declared above
   * these two lines. Otherwise the loop and getReservedCharacters would read a null array.
   */
  private static final int RESERVED_CHARACTERS_LEN = RESERVED_CHARACTERS.length;
  private static final String RESERVED_CHARACTERS_STR = getReservedCharacters();

  /**
   * Both stay null for v1 events. KdmRecorder treats the event as v2 only when both are non-null.
   */
  private String mGroupId = null;
  private String mSchemaId = null;

  private final String mProgram;
  private final String mOperation;
  private final double mValue;
  private final String mUnit;

  private String mKey = null;
  private String mMetadata = null;
  /**
   * The capacity is only a sizing hint. setDimension enforces the real limit.
   */
  private final Map<String, String> mDimensions = new HashMap<>(DIMENSIONS_LIMIT);
  private final Map<String, String> mAnnotations = new HashMap<>();

  /**
   * <p>
   * Constructs a KdmEvent for v1 schema.
   * </p><p>
   * A KDM event is defined by a tuple consisting of program, operation, value, and unit.
   * </p><p>
   * E.g. Boot time is represented as System.BootInfo, boot time, 1, OK.
   * </p>
   * @param program A general description to indicate the context for the observed event.
   * @param operation An operation performed in the program.
   * @param value The value associated with the event. For counter, it is simply 1. For timer, it is duration.
   * @param unit Describe what the value represents.
   * @throws an IllegalArgumentException is thrown in case that any param is illegal.
   */
  KdmEvent(String program, String operation, double value, String unit)
      throws IllegalArgumentException {
    // Each string must be non-null, non-empty and free of reserved characters. The value is not
    // checked, so negative values and NaN are accepted.
    validateInput("program", program);
    validateInput("operation", operation);
    validateInput("unit", unit);

    mProgram = program;
    mOperation = operation;
    mValue = value;
    mUnit = unit;
  }

  /**
   * <p>
   * Constructs a KdmEvent for v2 schema.
   * </p><p>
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
   * @throws an IllegalArgumentException is thrown in case that any param is illegal.
   */
  KdmEvent(String groupId, String schemaId, String program, String operation, double value, String unit)
      throws IllegalArgumentException {
    // These are the same checks as v1, plus groupId and schemaId. Once these succeed, both ids are
    // non-null, which is what makes KdmRecorder pick the v2 builder.
    validateInput("groupId", groupId);
    validateInput("schemaId", schemaId);
    validateInput("program", program);
    validateInput("operation", operation);
    validateInput("unit", unit);

    mGroupId = groupId;
    mSchemaId = schemaId;
    mProgram = program;
    mOperation = operation;
    mValue = value;
    mUnit = unit;
  }

  /**
   * @return the groupId of the event, null when it's v1 schema
   */
  @FireOsSdk
  public String getGroupId() {
    return mGroupId;
  }

  /**
   * @return the schemaId of the event, null when it's v1 schema
   */
  @FireOsSdk
  public String getSchemaId() {
    return mSchemaId;
  }

  /**
   * @return the program of the event.
   */
  @FireOsSdk
  public String getProgram() {
    return mProgram;
  }

  /**
   * @return the operation of the event.
   */
  @FireOsSdk
  public String getOperation() {
    return mOperation;
  }

  /**
   * @return the value of the event.
   */
  @FireOsSdk
  public double getValue() {
    return mValue;
  }

  /**
   * @return the unit of the event.
   */
  @FireOsSdk
  public String getUnit() {
    return mUnit;
  }

  /**
   * <p>
   * Sets the optional key field for this event
   * <p><p>
   * Key is a value that is meant to "diff" two things that are the same program and operation, but not the same thing--e.g. signin.BC_AL : BC_AL / GL / .. etc
   * <p>
   *
   * @param key The key for this event.
   */
  @FireOsSdk
  public void setKey(String key) {
    // Unlike dimensions and annotations, the key is not validated. Null or reserved characters are
    // stored as given.
    mKey = key;
  }

  /**
   * @return The key string of the event.
   */
  @FireOsSdk
  public String getKey() {
    return mKey;
  }

  /**
   * <p>
   * Sets the metadata field for this event.
   * <p><p>
   * This can be used to set complex values e.g. a list of important errors that occurred.
   * <p>
   *
   * @param metadata The metadata for this event.
   */
  @FireOsSdk
  public void setMetadata(String metadata) {
    // Not validated either; any string, including null, is kept as is.
    mMetadata = metadata;
  }

  /**
   * @return The metadata string of the event.
   */
  @FireOsSdk
  public String getMetadata() {
    return mMetadata;
  }

  /**
   * <p>
   * Set up dimensions of the event.
   * Up to {@link KdmEvent#DIMENSIONS_LIMIT} dimensions are allowed.
   * </p><p>
   * A dimension is defined by a name,value pair. E.g. MarketPlace: US.
   * <p>
   * If the dimension already exists, the value will be overwritten.
   * </p>
   * @throws an IllegalArgumentException is thrown in case that number of dimensions exceeds limit, or the dimension name,value contain reserved characters.
   */
  @FireOsSdk
  public KdmEvent setDimension(String name, String value) throws IllegalArgumentException {
    validateInput("dimension name", name);
    validateInput("dimension value", value);

    // At the limit, overwriting an existing name still succeeds; only a new name is rejected. For
    // example, with 5 names set, setting "A" again works, but adding a sixth distinct name throws.
    if (!mDimensions.containsKey(name) && (mDimensions.size() >= DIMENSIONS_LIMIT)) {
      throw new IllegalArgumentException(String.format("Exceed limit for number of dimensions %d", DIMENSIONS_LIMIT));
    }

    mDimensions.put(name, value);
    return this;
  }

  /**
   * @return unmodifiable map of dimensions.
   */
  @FireOsSdk
  public Map<String, String> getDimensions() {
    // This is a read-only view, not a copy, so later setDimension calls show through it.
    return Collections.unmodifiableMap(mDimensions);
  }

  /**
   * Annotations are free-form key,value pairs.
   * @param name The annotation op field.
   * @param value The annotation value.
   *
   * @throws an IllegalArgumentException is thrown in case that the name,value contain reserved characters.
   */
  @FireOsSdk
  public KdmEvent setAnnotation(String name, String value) throws IllegalArgumentException {
    validateInput("annotation name", name);
    validateInput("annotation value", value);

    // There is no count limit here, unlike dimensions. A repeated name overwrites the earlier
    // value.
    mAnnotations.put(name, value);
    return this;
  }

  /**
   * @return unmodifiable map of annotations.
   */
  @FireOsSdk
  public Map<String, String> getAnnotations() {
    return Collections.unmodifiableMap(mAnnotations);
  }

  /**
   * Record the event through {@link KdmRecorder}.
   */
  @FireOsSdk
  public void record() {
    KdmRecorder.record(this);
  }

  /**
   * Joins the array into one string for error messages, e.g. ":,=$#!;".
   */
  private static String getReservedCharacters() {
    StringBuilder sb = new StringBuilder();
    for (String s : RESERVED_CHARACTERS) {
      sb.append(s);
    }

    return sb.toString();
  }

  /**
   * Rejects null, empty, or any string containing an entry of RESERVED_CHARACTERS. Whitespace-only
   * strings pass.
   */
  private static void validateInput(String inputName, String str) {
    if (str == null) {
      throw new IllegalArgumentException(String.format("Invalid %s: %s, can't be null", inputName, str));
    }

    if (str.isEmpty()) {
      throw new IllegalArgumentException(String.format("Invalid %s: %s, can't be empty", inputName, str));
    }

    // Each entry is checked as a substring. The first match throws, and the message lists the
    // whole reserved set rather than the offending character.
    for (int i = 0; i < RESERVED_CHARACTERS_LEN; i++) {
      if (str.contains(RESERVED_CHARACTERS[i])) {
        throw new IllegalArgumentException(
            String.format("Invalid %s: %s, can't contain reserved characters %s", inputName, str, RESERVED_CHARACTERS_STR));
      }
    }
  }
}
