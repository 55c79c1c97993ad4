/*
 * Converts a PowerPoint presentation to PDF through Jacob COM automation, with the same life cycle
 * as the Excel and Word variants. The constructor enters the COM multithreaded apartment. open
 * starts PowerPoint, tries to hide it and opens the presentation that saveAs exports. close quits
 * the application, and safeRelease then frees the COM references in order. main drives one sample
 * conversion and prints whether the PDF was written.
 */
package net.galsavex.servoy.services.office.tests;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public class JacobPowerPointTest {
	private ActiveXComponent ppApp;
	private Dispatch document;
	private Dispatch ppObject;

	/**
	 * COM booleans as PowerPoint's flag arguments take them: true is -1, not 1.
	 */
	public static final int msoTrue = -1;
	public static final int msoFalse = 0;

	public JacobPowerPointTest() {
		ComThread.InitMTA();
	}
		

	public void open(String filename) throws Exception {
	    ppApp = new ActiveXComponent("PowerPoint.Application");
	    ppApp.setProperty("DisplayAlerts", false);
	    ppObject = ppApp.getObject();
	    try {
	    	// If hiding the window fails, the exception is swallowed so the presentation still
	    	// opens.
	    	Dispatch.put(ppObject, "Visible", new Variant(msoFalse));
	    } catch (Exception e) {
	    	// ignore
	    }
	    
	    // open the presentation
	    ActiveXComponent presentations = ppApp.getPropertyAsComponent("Presentations");
	    // The flags open the file read-only, as untitled and without a window; the returned
	    // component is the document that saveAs and close act on.
	    document = presentations.invokeGetComponent(
				"Open", new Variant[] {new Variant(filename), 
									   new Variant(msoTrue),
									   new Variant(msoFalse),
									   new Variant(msoFalse)} );
	}
	
	public void close() {
		if (document != null) Dispatch.call(document, "Close");
		if (ppObject != null) Dispatch.call(ppObject, "Quit");
	}

	public void saveAs(File f) throws Exception {
		// 32 = PDF file format
		Dispatch.call(document,"SaveAs", f.getAbsolutePath(), 32);
	}

	/**
	 * Releases from the presentation outward to the application component, and is meant to run
	 * after close.
	 */
	public void safeRelease() {
		if (document != null) document.safeRelease();
		if (ppObject != null) ppObject.safeRelease();
		if (ppApp != null) ppApp.safeRelease();
	}


	public static void main(String[] args) throws Exception {
		JacobPowerPointTest jacTest = new JacobPowerPointTest();
		try {
			File doc = new File("C:/eclipse/Eclipse/workspace/OfficeService/samples/Velocity.pptx");
			jacTest.open(doc.getAbsolutePath());
			File f = new File("C:/eclipse/Eclipse/workspace/OfficeService/samples/Velocity.pdf");
			jacTest.saveAs(f);
			if (f.exists()) {
				System.out.println("OK");
			} else {
				System.out.println("Not OK");
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// Also when anything above throws, so PowerPoint quits before the references are released.
			jacTest.close();
			jacTest.safeRelease();
			ComThread.Release();
		}
	}

}
