/*
 * Tags a data class with its API content type, kept at runtime for reflection.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionedAPIData {
	/**
	 * Applies when no contentType is given, as on AdRequestRedirect.
	 */
	String contentType() default "application/json";
}
