/*
 * Holds the resources of one job run as a mutable bean, tied to the run by jobId. fileMap is kept
 * as given, not copied, and stays null until set. Only id, jobId and fileMap have getters, so only
 * they can be read by a QueryBuilder field.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle.impl;

import java.util.Map;

/**
 * The resources of a job run, with the map of their file names.
 */
public class ResourceBundleItem {

	private String id;
	private String jobId;
	private String name;
	private String source;
	private String type;
	private Map<String, String> fileMap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, String> getFileMap() {
		return fileMap;
	}

	public void setFileMap(Map<String, String> fileMap) {
		this.fileMap = fileMap;
	}
}
