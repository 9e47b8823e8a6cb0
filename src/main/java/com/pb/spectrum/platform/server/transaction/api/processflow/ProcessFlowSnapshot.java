/*
 * Pairs an id with the DOM document of a process flow, as a ProcessFlowConfigurationProvider
 * parses it; the document is kept as given.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import org.w3c.dom.Document;

/**
 * The process flow as it was run.
 */
public class ProcessFlowSnapshot {

	private String id;
	private Document processFlow;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setProcessFlow(Document processFlow) {
		this.processFlow = processFlow;
	}
}
