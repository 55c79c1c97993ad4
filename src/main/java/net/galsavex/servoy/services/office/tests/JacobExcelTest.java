/*
 * Converts an Excel workbook to PDF by driving Excel through Jacob COM automation. The constructor
 * joins the calling thread to the COM multithreaded apartment. open starts a hidden Excel instance
 * and keeps the workbook and its active sheet, which saveAs then exports. close and then
 * safeRelease shut Excel down and drop the references. main runs this once on a sample file, with
 * cleanup and ComThread.Release in finally.
 */
package net.galsavex.servoy.services.office.tests;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public class JacobExcelTest {
	private ActiveXComponent appExcel;
	private Dispatch workbook;
	private Dispatch excelObject;
	private Dispatch activeSheet;

	public JacobExcelTest() {
		ComThread.InitMTA();
	}

	
	public void open(String filename) throws Exception {
	    appExcel = new ActiveXComponent("Excel.Application");
	    // Turned off before any workbook opens, so Excel raises no prompts during the unattended
	    // conversion.
	    appExcel.setProperty("DisplayAlerts", false);
	    excelObject = appExcel.getObject();
		Dispatch.put(excelObject, "Visible", new Variant(false));
		Dispatch documents = appExcel.getProperty("Workbooks").toDispatch();
		workbook = Dispatch.call(documents, "Open", filename).toDispatch();
		activeSheet = Dispatch.get(workbook, "ActiveSheet").toDispatch();
	}
	
	public void close() {
		// Each call is guarded because open may fail before that field is set; the workbook closes
		// before Excel quits.
		if (workbook != null) Dispatch.call(workbook, "Close");
		if (excelObject != null) Dispatch.call(excelObject, "Quit");
	}

	public void saveAs(File f) throws Exception {
		// 57 = PDF file format
		Dispatch.call(activeSheet,"SaveAs", f.getAbsolutePath(), 57);
	}

	public void safeRelease() {
		if (activeSheet != null) activeSheet.safeRelease();
		if (workbook != null) workbook.safeRelease();
		if (excelObject != null) excelObject.safeRelease();
		if (appExcel != null) appExcel.safeRelease();
	}


	public static void main(String[] args) throws Exception {
		JacobExcelTest jacTest = new JacobExcelTest();
		try {
			File doc = new File("C:/eclipse/Eclipse/workspace/OfficeService/samples/Vaporisation.xlsx");
			jacTest.open(doc.getAbsolutePath());
			File f = new File("C:/eclipse/Eclipse/workspace/OfficeService/samples/Vaporisation.pdf");
			jacTest.saveAs(f);
			// This only proves the PDF file exists, not that its content is valid.
			if (f.exists()) {
				System.out.println("OK");
			} else {
				System.out.println("Not OK");
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			jacTest.close();
			jacTest.safeRelease();
			ComThread.Release();
		}
	}

}
