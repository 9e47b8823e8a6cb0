package com.pb.spectrum.platform.server.transaction.core.job.impl;

import org.w3c.dom.Document;

/**
 * The dataflow of a job as it was run, under the job's id.
 */
public class JobSnapshot {

	private String id;
	private Document dataflow;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Document getDataflow() {
		return dataflow;
	}

	public void setDataflow(Document dataflow) {
		this.dataflow = dataflow;
	}
}
