package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls through its bean are written to the audit log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {

	String module();

	AuditLogger.Level level();

	String event();

	/**
	 * When set, a call that throws is logged at ERROR.
	 */
	boolean exceptionConvertsToError() default false;

	String objectId();

	String objectType();
}
