// Stand-in for the Windows registry of COM programs: a program id ("Word.Application", ...) gives a new
// application object. Each application registers its factory here.
package stubs.com;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import stubs.office.OfficeApplication;
import stubs.outlook.OutlookApplication;

public final class ComPrograms
{
	private static final Map<String, Supplier<ComObject>> programs = new ConcurrentHashMap<String, Supplier<ComObject>>();

	static
	{
		// Office: the collection each application opens its files from, and its PDF file format number
		programs.put("Word.Application", () -> new OfficeApplication("Documents", 17));
		programs.put("Excel.Application", () -> new OfficeApplication("Workbooks", 57));
		programs.put("PowerPoint.Application", () -> new OfficeApplication("Presentations", 32));
		// Outlook: the current selection is the .msg files of the folder named by -Doutlook.selection
		programs.put("Outlook.Application", OutlookApplication::new);
	}

	private ComPrograms()
	{
	}

	public static ComObject create(String programId)
	{
		Supplier<ComObject> factory = programs.get(programId);
		if (factory == null) throw new RuntimeException("Can't get object clsid from progid: " + programId);
		return factory.get();
	}
}
