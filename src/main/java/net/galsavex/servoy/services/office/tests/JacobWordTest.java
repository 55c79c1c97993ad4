/*
 * Converts a Word document to PDF through Jacob COM automation. The constructor puts the calling
 * thread in the COM multithreaded apartment. open starts a hidden Word instance and opens the file
 * from its Documents collection, keeping the document for saveAs. close must come before
 * safeRelease, which frees the references. main converts one sample file, checks that the PDF
 * exists and always cleans up, ending with ComThread.Release.
 */
package net.galsavex.servoy.services.office.tests;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public class JacobWordTest {
	private ActiveXComponent objWord;
	private Dispatch document;
	private Dispatch wordObject;

	public JacobWordTest() {
		ComThread.InitMTA();
	}

	
	public void open(String filename) throws Exception {
		objWord = new ActiveXComponent("Word.Application");
		wordObject = objWord.getObject();
		// Hiding Word keeps the conversion from showing a window.
		Dispatch.put(wordObject, "Visible", new Variant(false));
		Dispatch documents = objWord.getProperty("Documents").toDispatch();
		document = Dispatch.call(documents, "Open", filename).toDispatch();
	}
	
	/**
	 * Closes the document before quitting Word. Either is skipped when open did not get that far.
	 */
	public void close() {
		if (document != null) Dispatch.call(document, "Close");
		if (wordObject != null) Dispatch.call(wordObject, "Quit");
	}

	public void saveAs(File f) throws Exception {
		// 17 = PDF file format
		Dispatch.call(document,"SaveAs", f.getAbsolutePath(), 17);
	}

	/**
	 * Frees the document, then the application object, then the component; null checks cover an
	 * open that failed partway.
	 */
	public void safeRelease() {
		if (document != null) document.safeRelease();
		if (wordObject != null) wordObject.safeRelease();
		if (objWord != null) objWord.safeRelease();
	}


	/**
	 * Any exception is printed rather than rethrown, so OK is printed only when the PDF file
	 * exists after saveAs.
	 */
	public static void main(String[] args) throws Exception {
		JacobWordTest jacTest = new JacobWordTest();
		try {
			File doc = new File("C:/eclipse/Eclipse/workspace/OfficeService/samples/FAQ.doc");
			jacTest.open(doc.getAbsolutePath());
			File f = new File("C:/eclipse/Eclipse/workspace/OfficeService/samples/FAQ.pdf");
			jacTest.saveAs(f);
			if (f.exists()) {
				System.out.println("OK");
			} else {
				System.out.println("Not OK");
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// Also when open or saveAs throws, so Word quits before the COM references are released.
			jacTest.close();
			jacTest.safeRelease();
			ComThread.Release();
		}
	}

}
