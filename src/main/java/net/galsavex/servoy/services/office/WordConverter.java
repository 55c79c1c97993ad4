/*
 * Converts one document through a hidden Word instance over COM with Jacob. It opens the input
 * file, saves it to the output path, and returns true only if the output file exists and is
 * readable afterwards. The finally block closes the document, releases the Documents collection
 * and quits Word, in that order.
 */
package net.galsavex.servoy.services.office;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public class WordConverter implements IConverter {

	@Override
	public boolean convert(File in, File out) throws Exception {

		ActiveXComponent objWord = null;
		Dispatch wordObject = null;
		Dispatch documents = null;
		Dispatch document = null;

		try {

			// Create the word application
			objWord = new ActiveXComponent("Word.Application");

			// Get the object
			wordObject = objWord.getObject();

			// Keeps Word from showing a window while it runs unattended.
			Dispatch.put(wordObject, "Visible", new Variant(false));

			documents = objWord.getProperty("Documents").toDispatch();

			// Open the documents
			document = Dispatch.call(documents, "Open", new Object[]{in.getAbsolutePath()}).toDispatch();

			// Save the doc
			Dispatch.call(document, "SaveAs", new Object[]{out.getAbsolutePath(), 17});
			// The result comes only from whether the output file appeared and can be read.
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
				// Close needs the live handle, so it runs before safeRelease.
				Dispatch.call(document, "Close");
				document.safeRelease();
			}
			if (documents!=null) documents.safeRelease();
			if (wordObject!=null) {
				// Quit ends the Word process started for this call, so a new one is started next
				// time.
				Dispatch.call(wordObject, "Quit");
				wordObject.safeRelease();
			}
			if (objWord!=null) objWord.safeRelease();
		}

	}

}
