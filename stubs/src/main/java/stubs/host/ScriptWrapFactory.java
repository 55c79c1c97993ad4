// Stand-in for the host program: hands the plug-ins' script objects to Rhino as the host does.
package stubs.host;

import com.servoy.j2db.scripting.IScriptable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class ScriptWrapFactory extends WrapFactory
{
	public ScriptWrapFactory()
	{
		setJavaPrimitiveWrap(false);
	}

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class< ? > staticType)
	{
		if (javaObject instanceof IScriptable) return new ScriptObjectWrapper(scope, javaObject, staticType);
		return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
	}
}
