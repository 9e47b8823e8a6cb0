/*
 * Names a report by id, name and output format; name is the only property with a getter, so it is
 * the only one a QueryBuilder field can read.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * A report named in an execution history item.
 */
public class ReportDescriptor {

	private String id;
	private String name;
	private String outputFormat;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}
}
