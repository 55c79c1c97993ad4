// Stand-in for the host's API: a bean that makes its form component for the running client.
package com.servoy.j2db;

import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.ui.IComponent;

public interface IServoyBeanFactory
{
	IComponent getBeanInstance(int appMode, IClientPluginAccess app, Object[] params);
}
