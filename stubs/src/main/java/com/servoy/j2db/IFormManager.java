// Stand-in for the host's API: the client's forms.
package com.servoy.j2db;

public interface IFormManager
{
	IForm getCurrentForm();
}
