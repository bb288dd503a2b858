/*
 * Stand-in for the platform SDK's marker annotation, which is not part of this project: it marks
 * members that the platform offers to other apps.
 */
package com.amazon.fireos.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface FireOsSdk {
}
