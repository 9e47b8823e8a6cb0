/*
 * Runs each intercepted call and, in a finally block, writes one line to the "audit" logger from
 * the method's Audit values, whether the call returns or throws. A throwing call is logged at
 * ERROR only when exceptionConvertsToError is set, and the throwable is rethrown as is.
 */
package com.pb.spectrum.api.audit.log;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one audit line for each call of an {@link Audit} method that it intercepts.
 */
public class AuditLogger implements MethodInterceptor {
	private static final Logger logger = LoggerFactory.getLogger("audit");

	public enum Level {
		INFO,
		ERROR
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Audit audit = invocation.getMethod().getAnnotation(Audit.class);
		Level level = audit.level();
		try {
			return invocation.proceed();
		} catch (Throwable e) {
			if (audit.exceptionConvertsToError()) {
				level = Level.ERROR;
			}
			throw e;
		} finally {
			String line = String.format("module=%s event=%s objectType=%s objectId=%s",
				audit.module(), audit.event(), audit.objectType(), audit.objectId());
			if (level == Level.ERROR) {
				logger.error(line);
			} else {
				logger.info(line);
			}
		}
	}
}
