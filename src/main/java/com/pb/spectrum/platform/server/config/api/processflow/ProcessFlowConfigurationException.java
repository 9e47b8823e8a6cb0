/*
 * A checked exception whose cause is what made a process flow XML parse fail.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

public class ProcessFlowConfigurationException extends Exception {

	public ProcessFlowConfigurationException(Throwable cause) {
		super(cause);
	}
}
