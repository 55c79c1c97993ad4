// Stand-in for the host's API: a component on a form.
package com.servoy.j2db.ui;

public interface IComponent
{
	String getId();

	void setComponentEnabled(boolean enabled);

	void setComponentVisible(boolean visible);
}
