// Stand-in for JACOB's ActiveXComponent: a COM application started by its program id (stubs.com.ComPrograms
// names the ones the stand-in has), with the property and call helpers the code uses.
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import stubs.com.ComPrograms;

public class ActiveXComponent extends Dispatch
{
	public ActiveXComponent(String programId)
	{
		super(new Variant(ComPrograms.create(programId)).toDispatch());
	}

	public ActiveXComponent(Dispatch dispatch)
	{
		super(dispatch);
	}

	public Dispatch getObject()
	{
		return this;
	}

	public Variant getProperty(String name)
	{
		return Dispatch.get(this, name);
	}

	public void setProperty(String name, boolean value)
	{
		Dispatch.put(this, name, Boolean.valueOf(value));
	}

	public ActiveXComponent getPropertyAsComponent(String name)
	{
		return new ActiveXComponent(getProperty(name).toDispatch());
	}

	public ActiveXComponent invokeGetComponent(String name, Variant... args)
	{
		return new ActiveXComponent(Dispatch.call(this, name, (Object[])args).toDispatch());
	}
}
