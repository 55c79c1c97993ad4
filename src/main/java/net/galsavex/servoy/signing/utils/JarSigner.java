/*
 * Runs the JDK jarsigner tool in the same process: it loads the tool's main class by reflection
 * and invokes that class's run(String[]) method with the given arguments.
 */
package net.galsavex.servoy.signing.utils;

import java.lang.reflect.Method;

/**
 * Code signer.
 *
 */
public class JarSigner {
    public void run(String args[]) throws Exception
    {
        String version = System.getProperty("java.version");
        String jarSignerClassName = "sun.security.tools.jarsigner.Main";
        // Java 6 and 7 keep the tool under a different class name, which is chosen here from the
        // prefix of java.version.
        if (version.startsWith("1.6") || version.startsWith("1.7"))
        {
        	jarSignerClassName = "sun.security.tools.JarSigner";
        }
    	try
    	{
	        Class klass = Class.forName(jarSignerClassName);
	        if (klass != null)
	        {
		        Object obj = klass.newInstance();
		        Method method = klass.getMethod("run", new Class[]{String[].class});
		        if (method != null)
		        {
		        	method.invoke(obj, new Object[] { args });
		        }
	        }
    	}
    	catch(Exception ex)
    	{
    		// The message is printed and the exception is rethrown, so the caller still sees the
    		// failure.
    		System.err.println(ex.getMessage());
    		throw ex;
    	}
    }
}
