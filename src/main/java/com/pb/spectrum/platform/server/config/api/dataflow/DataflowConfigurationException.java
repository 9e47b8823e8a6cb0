/*
 * A checked exception whose cause is what made a dataflow XML parse fail.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowConfigurationException extends Exception {

	public DataflowConfigurationException(Throwable cause) {
		super(cause);
	}
}
