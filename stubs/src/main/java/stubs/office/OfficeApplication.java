// Stand-in for MS Word, Excel and PowerPoint driven through COM: the application's file collection
// ("Documents", "Workbooks" or "Presentations") opens a file; the opened file (and Excel's "ActiveSheet") saves
// itself with "SaveAs" in the application's PDF format, which LibreOffice headless does. "Close" and "Quit" have
// nothing to free.
package stubs.office;

import java.io.File;

import stubs.com.ComObject;

public class OfficeApplication extends ComObject
{
	private final String collection;
	private final int pdfFormat;

	public OfficeApplication(String collection, int pdfFormat)
	{
		this.collection = collection;
		this.pdfFormat = pdfFormat;
	}

	@Override
	public Object get(String name)
	{
		if (collection.equals(name)) return new Files();
		return super.get(name);
	}

	@Override
	public Object call(String name, Object[] args)
	{
		if ("Quit".equals(name)) return null;
		return super.call(name, args);
	}

	private class Files extends ComObject
	{
		@Override
		public Object call(String name, Object[] args)
		{
			if (!"Open".equals(name)) return super.call(name, args);
			File file = new File(String.valueOf(arg(args, 0)));
			if (!file.isFile()) throw new RuntimeException("The file could not be found: " + file);
			return new OpenFile(file);
		}
	}

	private class OpenFile extends ComObject
	{
		private final File file;

		OpenFile(File file)
		{
			this.file = file;
		}

		@Override
		public Object get(String name)
		{
			if ("ActiveSheet".equals(name) && "Workbooks".equals(collection)) return this;
			return super.get(name);
		}

		@Override
		public Object call(String name, Object[] args)
		{
			if ("Close".equals(name)) return null;
			if (!"SaveAs".equals(name)) return super.call(name, args);
			Object format = arg(args, 1);
			if (!(format instanceof Number) || ((Number)format).intValue() != pdfFormat)
			{
				throw new RuntimeException("The stand-in saves only in the PDF format (" + pdfFormat + "), not " + format);
			}
			LibreOffice.convertToPdf(file, new File(String.valueOf(arg(args, 0))));
			return null;
		}
	}
}
