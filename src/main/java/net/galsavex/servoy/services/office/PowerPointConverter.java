/*
 * Converts one presentation through PowerPoint over COM with Jacob. It opens the input file, saves
 * it to the output path, and reports success only if the output file then exists and is readable.
 * The finally block closes the presentation and quits PowerPoint, so every call runs its own
 * instance from start to end.
 */
package net.galsavex.servoy.services.office;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

/**
 * PowerPoint file converter
 */
public class PowerPointConverter implements IConverter {

	/**
	 * PowerPoint takes COM booleans as integers, with -1 for true and 0 for false.
	 */
	public static final int msoTrue = -1;
	public static final int msoFalse = 0;

	@Override
	public boolean convert(File in, File out) throws Exception {

		ActiveXComponent ppApp = null;
		Dispatch ppObject = null;
		ActiveXComponent presentations = null;
		Dispatch document = null;

		try {
			// Connect to PowerPoint
			ppApp = new ActiveXComponent("PowerPoint.Application");
			ppApp.setProperty("DisplayAlerts", false);
			ppObject = ppApp.getObject();

			// Hiding the window may be refused; ignore failures
			try {
				// If PowerPoint refuses to hide its window, the error is swallowed and the
				// conversion goes on with the window visible.
				Dispatch.put(ppObject, "Visible", new Variant(msoFalse));
			}
			catch(Exception ex) {
			}

			presentations = ppApp.getPropertyAsComponent("Presentations");
			// The path is followed by three flags passed as msoTrue, msoFalse and msoFalse.
			document = presentations.invokeGetComponent("Open", new Variant[]{new Variant(in.getAbsolutePath()), new Variant(msoTrue), new Variant(msoFalse), new Variant(msoFalse)});
			Dispatch.call(document, "SaveAs", new Object[]{out.getAbsolutePath(), 32});
			// Success is judged by the file on disk, not by a result from SaveAs.
			if (out.exists() && out.canRead()) {
				// good, it worked!!!
				return true;
			}
			else {
				return false;
			}
		}
		finally {
			if (document!=null) {
				// The presentation is closed before its handle is released, and PowerPoint is quit
				// only after that.
				Dispatch.call(document, "Close");
				document.safeRelease();
			}
			if (presentations!=null) presentations.safeRelease();
			if (ppObject!=null) {
				Dispatch.call(ppObject, "Quit");
				ppObject.safeRelease();
			}
			if (ppApp!=null) ppApp.safeRelease();
		}

	}

}
