// Stand-in for the host's API: a script method that a plug-in keeps to call back later.
package com.servoy.j2db.scripting;

import com.servoy.j2db.plugins.ClientPluginAccessProvider;
import com.servoy.j2db.plugins.IClientPluginAccess;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeFunction;

public class FunctionDefinition
{
	private final Function function;
	private final String formName;
	private final String methodName;

	public FunctionDefinition(Function function)
	{
		this.function = function;
		this.formName = null;
		this.methodName = function instanceof NativeFunction ? ((NativeFunction)function).getFunctionName() : null;
	}

	public FunctionDefinition(String formName, String methodName)
	{
		this.function = null;
		this.formName = formName;
		this.methodName = methodName;
	}

	public String getFormName()
	{
		return formName;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public Function getFunction()
	{
		return function;
	}

	public Object execute(IClientPluginAccess access, Object[] arguments, boolean async)
	{
		try
		{
			if (function != null && access instanceof ClientPluginAccessProvider)
				return ((ClientPluginAccessProvider)access).executeFunction(function, arguments, async);
			return access.executeMethod(formName, methodName, arguments, async);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Object executeSync(IClientPluginAccess access, Object[] arguments)
	{
		return execute(access, arguments, false);
	}

	public String toMethodString()
	{
		return (formName == null ? "globals." : "forms." + formName + ".") + methodName;
	}
}
