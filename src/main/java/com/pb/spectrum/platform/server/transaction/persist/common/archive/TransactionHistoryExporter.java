package com.pb.spectrum.platform.server.transaction.persist.common.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes transaction history items into .xls reports in a folder.
 */
public class TransactionHistoryExporter {

	private static final String[] HEADER = {"ID", "Number", "Name", "User", "Type", "Started", "Finished", "Status",
		"Records Processed", "Records Succeeded", "Records Failed", "Records Malformed", "Comments", "Reports"};

	private final File directory;

	public TransactionHistoryExporter(String directory) {
		this.directory = new File(directory);
	}

	/**
	 * Writes a new report, named after the kind, into the folder, creating it: a header row, a row
	 * per item and under it a row per child (label, state, return code, started, finished, comment).
	 */
	public void createReportXLS(List<TransactionHistoryItem> items, String kind) throws IOException {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet(kind);
			addRow(sheet, dateFormat, (Object[]) HEADER);
			for (TransactionHistoryItem item : items) {
				addRow(sheet, dateFormat, item.id, item.num, item.name, item.user, item.type, item.started, item.finished,
					item.status, item.recordsProcessed, item.recordsSucceeded, item.recordsFailed, item.recordsMalformed,
					item.comments == null ? "" : String.join("; ", item.comments), item.reports);
				for (TransactionHistoryItemChild child : item.children) {
					addRow(sheet, dateFormat, "", child.label(), child.state(), child.returnCode(), child.started(),
						child.finished(), child.comment());
				}
			}
			directory.mkdirs();
			// A later batch gets the next free number, so no report is overwritten.
			File file;
			int number = 0;
			do {
				file = new File(directory, kind + "_" + ++number + ".xls");
			} while (file.exists());
			try (OutputStream outputStream = new FileOutputStream(file)) {
				workbook.write(outputStream);
			}
		}
	}

	private static void addRow(HSSFSheet sheet, DateFormat dateFormat, Object... values) {
		HSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number number) {
				row.createCell(i).setCellValue(number.doubleValue());
			} else if (values[i] instanceof Date date) {
				row.createCell(i).setCellValue(dateFormat.format(date));
			} else {
				row.createCell(i).setCellValue(values[i] == null ? "" : values[i].toString());
			}
		}
	}

	/**
	 * Zips the files of the folder; a folder that does not exist gives an empty zip.
	 */
	public static void zipDir(String zipFile, String directory) throws IOException {
		Path zipPath = Path.of(zipFile).toAbsolutePath();
		Files.createDirectories(zipPath.getParent());
		File[] files = new File(directory).listFiles();
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(zipPath))) {
			for (File file : files == null ? new File[0] : files) {
				zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zipOutputStream);
				zipOutputStream.closeEntry();
			}
		}
	}
}
