// Stand-in for JACOB's ComThread: there is no COM apartment to join or leave, so the calls do nothing.
package com.jacob.com;

public class ComThread
{
	public static void InitMTA()
	{
	}

	public static void Release()
	{
	}
}
