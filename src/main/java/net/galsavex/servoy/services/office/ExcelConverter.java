/*
 * Converts one workbook through a hidden Excel instance driven over COM with Jacob. It opens the
 * input file, saves the active sheet to the output path, and counts the run as a success only if
 * that file now exists and is readable. The finally block closes the workbook and quits Excel, so
 * each call starts and ends its own Excel instance.
 */
package net.galsavex.servoy.services.office;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

/**
 * Excel file converter
 * 
 * 
 * Connects to Excel, opens the document, saves it as out
 */
public class ExcelConverter implements IConverter {

	public boolean convert(File in, File out) throws Exception {

	    // All com objects
		ActiveXComponent appExcel = null;
		Dispatch excelObject = null;
		Dispatch documents = null;
		Dispatch workbook = null;
		Dispatch activeSheet = null;

		try {
			appExcel = new ActiveXComponent("Excel.Application");
			// Turns off prompts that would stall an unattended run.
			appExcel.setProperty("DisplayAlerts", false);
			excelObject = appExcel.getObject();
			Dispatch.put(excelObject, "Visible", new Variant(false));
			documents = appExcel.getProperty("Workbooks").toDispatch();

			// Open the documents
			workbook = Dispatch.call(documents, "Open", new Object[]{in.getAbsolutePath()}).toDispatch();
			// Get the active sheet
			activeSheet = Dispatch.get(workbook, "ActiveSheet").toDispatch();

			// Save as PDF
			Dispatch.call(activeSheet, "SaveAs", new Object[]{out.getAbsolutePath(), 57});
			// SaveAs gives back nothing that is checked, so the file on disk is the only proof of
			// success.
			if (out.exists() && out.canRead()) {
				// good, it worked!!!
				return true;
			}
			else {
				return false;
			}
		}
		finally {
			if (activeSheet!=null) activeSheet.safeRelease();
			if (workbook!=null) {
				// Close has to run while the handle is still live, so it comes before the release.
				Dispatch.call(workbook, "Close");
				workbook.safeRelease();
			}
			if (excelObject!=null) {
				Dispatch.call(excelObject, "Quit");
				excelObject.safeRelease();
			}
			if (appExcel!=null) appExcel.safeRelease();
		}

	}

}
