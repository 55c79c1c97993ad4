// Stand-in for the host's API: a form of the running client.
package com.servoy.j2db;

public interface IForm
{
	String getName();
}
