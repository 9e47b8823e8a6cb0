/*
 * Turns a gzip-compressed stream of newline-separated JSON objects into ExecutionHistoryItem
 * records, hands each one to a BatchPersister, and returns the count the persister reports. The
 * package-private importHistoryItems unwraps the compressed stream and delegates to a private
 * overload that reads line by line. For each line it copies the scalar fields, parses the two
 * timestamps through the shared Jackson ObjectMapper, and fills comments, activity statuses and
 * report descriptors through three helper methods. A missing required key or an unparsable value
 * throws, which ends the whole import rather than skipping that line.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutionHistoryImporter implements HistoryImporterConstants {
	/**
	 * Static and shared by all instances; it is used only through readerFor(Date.class) to turn
	 * timestamp strings into Dates.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private static final int BATCH_SIZE = 500;

	/**
	 * Keys read from each top-level JSON line; the id and name keys are also read from each report
	 * entry, and the started and finished keys from each activity entry.
	 */
	private static final String ID_FIELD = "id";
	private static final String NAME_FIELD = "name";
	private static final String ITEM_ID_FIELD = "itemId";
	private static final String AGENT_RUNTIME_ID_FIELD = "agentRuntimeId";
	private static final String STARTED_FIELD = "started";
	private static final String FINISHED_FIELD = "finished";
	private static final String COMMENTS_FIELD = "comments";
	private static final String STATUS_FIELD = "status";
	private static final String TYPE_FIELD = "type";
	private static final String USER_FIELD = "user";
	private static final String RECORDS_PROCESSED_FIELD = "recordsProcessed";
	private static final String RECORDS_SUCCEEDED_FIELD = "recordsSucceeded";
	private static final String RECORDS_FAILED_FIELD = "recordsFailed";
	private static final String RECORDS_MALFORMED_FIELD = "recordsMalformed";
	private static final String ACTIVITY_STATUS_FIELD = "activitiesStatus";
	private static final String REPORT_FIELD = "reports";
	private static final String REPORT_OUTPUT_FORMAT_FIELD = "outputFormat";

	/**
	 * Keys read only inside activitiesStatus entries.
	 */
	private static final String ACTIVITY_ID_FIELD = "activityId";
	private static final String ACTIVITY_STATUS_ID_FIELD = "activityStatusId";
	private static final String ACTIVITY_TYPE_FIELD = "activityType";
	private static final String ACTIVITY_COMMENT_FIELD = "comment";
	private static final String LABEL_FIELD = "label";
	private static final String PROCESS_ID_FIELD = "processId";
	private static final String ACTIVITY_RETURN_CODE_FIELD = "returnCode";
	private static final String ACTIVITY_STATE_FIELD = "state";

	/**
	 * Entry point for the version strategy. It layers buffering, gzip decompression and character
	 * decoding over the caller's stream, and closing the reader also closes inputStream. A stream
	 * that is not gzip data fails in the GZIPInputStream constructor with an IOException.
	 */
	long importHistoryItems(IndexManager indexManager, InputStream inputStream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
			return importHistoryItems(indexManager, reader);
		}
	}

	/**
	 * Reads until readLine returns null, so an empty stream persists nothing. Each line must hold
	 * exactly one complete JSON object; a blank line or an object split over lines makes the
	 * JSONObject constructor throw. The persister is closed by try-with-resources whether the loop
	 * ends normally or by an exception.
	 */
	private long importHistoryItems(IndexManager indexManager, BufferedReader reader) throws IOException {
		try (BatchPersister<ExecutionHistoryItem> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

			String line = null;
			while ((line = reader.readLine()) != null) {
				JSONObject jsonObject = new JSONObject(line);
				ExecutionHistoryItem historyItem = new ExecutionHistoryItem();
				// From here through the comments array every key is required: getString, getInt
				// and getJSONArray throw JSONException when the key is absent.
				historyItem.setId(jsonObject.getString(ID_FIELD));
				historyItem.setName(jsonObject.getString(NAME_FIELD));
				historyItem.setItemID(jsonObject.getInt(ITEM_ID_FIELD));
				historyItem.setAgentRuntimeId(jsonObject.getString(AGENT_RUNTIME_ID_FIELD));
				// readValue treats the string as JSON text, so "1500000000000" yields a Date whose
				// getTime() is 1500000000000, while an unquoted text date fails to parse and
				// throws.
				historyItem.setStarted(objectMapper.readerFor(Date.class).readValue(jsonObject.getString(STARTED_FIELD)));
				historyItem.setFinished(objectMapper.readerFor(Date.class).readValue(jsonObject.getString(FINISHED_FIELD)));
				historyItem.setStatus(jsonObject.getString(STATUS_FIELD));
				historyItem.setType(jsonObject.getString(TYPE_FIELD));
				historyItem.setUser(jsonObject.getString(USER_FIELD));

				historyItem.setRecordsProcessed(jsonObject.getInt(RECORDS_PROCESSED_FIELD));
				historyItem.setRecordsSucceeded(jsonObject.getInt(RECORDS_SUCCEEDED_FIELD));
				historyItem.setRecordsFailed(jsonObject.getInt(RECORDS_FAILED_FIELD));
				historyItem.setRecordsMalformed(jsonObject.getInt(RECORDS_MALFORMED_FIELD));

				historyItem.setComments(getComments(jsonObject.getJSONArray(COMMENTS_FIELD)));

				// activitiesStatus and reports are optional; when a key is absent nothing is
				// added, and when it is present the entries are added in array order.
				if (jsonObject.has(ACTIVITY_STATUS_FIELD)) {
					for (ActivityStatus activity : getActivityStatus(jsonObject.getJSONArray(ACTIVITY_STATUS_FIELD))) {
						historyItem.addActivityStatus(activity);
					}
				}
				if (jsonObject.has(REPORT_FIELD)) {
					for (ReportDescriptor report : getReports(jsonObject.getJSONArray(REPORT_FIELD))) {
						historyItem.addReport(report);
					}
				}
				// Reached only after every field is filled, so a line that fails part-way is never
				// handed to the persister.
				persister.persist(historyItem);
			}
			return persister.getCount();
		}
	}

	/**
	 * Builds one ReportDescriptor per array element; id, name and outputFormat are all required,
	 * and an element that is not a JSON object makes getJSONObject throw.
	 */
	private List<ReportDescriptor> getReports(JSONArray reportArray) throws IOException {
		List<ReportDescriptor> reports = new ArrayList<>();
		for (int x = 0; x < reportArray.length(); x++) {
			JSONObject reportJson = reportArray.getJSONObject(x);
			ReportDescriptor report = new ReportDescriptor();
			report.setId(reportJson.getString(ID_FIELD));
			report.setName(reportJson.getString(NAME_FIELD));
			report.setOutputFormat(reportJson.getString(REPORT_OUTPUT_FORMAT_FIELD));

			reports.add(report);
		}

		return reports;
	}

	/**
	 * Unlike the top-level fields, every key of an activity entry is optional: a missing key
	 * leaves that setter uncalled, so {} yields an ActivityStatus with nothing set. returnCode is
	 * read as a long.
	 */
	private List<ActivityStatus> getActivityStatus(JSONArray activityArray) throws IOException {
		List<ActivityStatus> activities = new ArrayList<>();
		for (int x = 0; x < activityArray.length(); x++) {
			JSONObject statusJson = activityArray.getJSONObject(x);
			ActivityStatus activity = new ActivityStatus();
			if (statusJson.has(ACTIVITY_ID_FIELD)) {
				activity.setActivityId(statusJson.getString(ACTIVITY_ID_FIELD));
			}
			if (statusJson.has(STARTED_FIELD)) {
				activity.setStarted(objectMapper.readerFor(Date.class).readValue(statusJson.getString(STARTED_FIELD)));
			}
			if (statusJson.has(FINISHED_FIELD)) {
				activity.setFinished(objectMapper.readerFor(Date.class).readValue(statusJson.getString(FINISHED_FIELD)));
			}
			if (statusJson.has(LABEL_FIELD)) {
				activity.setLabel(statusJson.getString(LABEL_FIELD));
			}
			if (statusJson.has(PROCESS_ID_FIELD)) {
				activity.setProcessId(statusJson.getString(PROCESS_ID_FIELD));
			}
			if (statusJson.has(ACTIVITY_RETURN_CODE_FIELD)) {
				activity.setReturnCode(statusJson.getLong(ACTIVITY_RETURN_CODE_FIELD));
			}
			if (statusJson.has(ACTIVITY_STATE_FIELD)) {
				activity.setState(statusJson.getString(ACTIVITY_STATE_FIELD));
			}
			if (statusJson.has(ACTIVITY_TYPE_FIELD)) {
				activity.setActivityType(statusJson.getString(ACTIVITY_TYPE_FIELD));
			}
			if (statusJson.has(ACTIVITY_STATUS_ID_FIELD)) {
				activity.setActivityStatusId(statusJson.getString(ACTIVITY_STATUS_ID_FIELD));
			}
			if (statusJson.has(ACTIVITY_COMMENT_FIELD)) {
				activity.setComment(statusJson.getString(ACTIVITY_COMMENT_FIELD));
			}
			activities.add(activity);
		}
		return activities;
	}

	/**
	 * Copies the elements in array order, reading each with getString.
	 */
	private List<String> getComments(JSONArray commentsArray) {
		List<String> comments = new ArrayList<>();
		for (int x = 0; x < commentsArray.length(); x++) {
			comments.add(commentsArray.getString(x));
		}

		return comments;
	}

}
