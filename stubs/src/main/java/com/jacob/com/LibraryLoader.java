// Stand-in for JACOB's LibraryLoader: names the native library JACOB would load for this JVM; the stand-in
// loads none.
package com.jacob.com;

public class LibraryLoader
{
	public static String getPreferredDLLName()
	{
		return System.getProperty("os.arch", "").contains("64") ? "jacob-1.18-x64" : "jacob-1.18-x86";
	}
}
