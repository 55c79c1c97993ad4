// Stand-in for the host program: a script object as scripts see it. js_name methods are called as name,
// js_getName / js_setName are also the property name, the classes of getAllReturnedTypes stand under their
// simple names, and every other public member (such as @JSFunction methods) keeps its own name.
package stubs.host;

import com.servoy.j2db.scripting.IReturnedTypesProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A name is looked up in this order: js_NAME methods as a function, then a no-argument js_getNAME
 * (or js_isNAME) called at once for its value, then a returned type's simple name as a class, then
 * Rhino's own lookup; a write goes to js_setNAME when one exists. Among overloads with the right
 * argument count, the lowest total cost wins, so (5, "a") picks (int, String) at 1 over (Object,
 * Object) at 6.
 */
public class ScriptObjectWrapper extends NativeJavaObject
{
	public ScriptObjectWrapper(Scriptable scope, Object javaObject, Class< ? > staticType)
	{
		super(scope, javaObject, staticType);
	}

	private List<Method> methods(String name)
	{
		List<Method> list = new ArrayList<Method>();
		for (Method m : javaObject.getClass().getMethods())
			if (m.getName().equals(name)) list.add(m);
		return list;
	}

	private static String cap(String name)
	{
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private Class< ? > returnedType(String name)
	{
		if (javaObject instanceof IReturnedTypesProvider)
		{
			Class< ? >[] types = ((IReturnedTypesProvider)javaObject).getAllReturnedTypes();
			if (types != null) for (Class< ? > c : types)
				if (c != null && c.getSimpleName().equals(name)) return c;
		}
		return null;
	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		return !methods("js_" + name).isEmpty() || (name.length() > 0 && !methods("js_get" + cap(name)).isEmpty()) || returnedType(name) != null ||
			super.has(name, start);
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		List<Method> js = methods("js_" + name);
		if (!js.isEmpty()) return new JsMethod(getParentScope(), javaObject, js);
		if (name.length() > 0)
		{
			List<Method> getter = methods("js_get" + cap(name));
			if (getter.isEmpty()) getter = methods("js_is" + cap(name));
			for (Method m : getter)
				if (m.getParameterCount() == 0) return new JsMethod(getParentScope(), javaObject, getter).call(Context.getCurrentContext(), getParentScope(), this, new Object[0]);
		}
		Class< ? > type = returnedType(name);
		if (type != null) return new NativeJavaClass(getParentScope(), type);
		return super.get(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		List<Method> setter = name.length() > 0 ? methods("js_set" + cap(name)) : new ArrayList<Method>();
		if (!setter.isEmpty()) new JsMethod(getParentScope(), javaObject, setter).call(Context.getCurrentContext(), getParentScope(), this, new Object[] { value });
		else super.put(name, start, value);
	}

	/** Calls the overload whose parameters fit the script's arguments best. */
	static class JsMethod extends BaseFunction
	{
		private final Object target;
		private final List<Method> overloads;

		JsMethod(Scriptable scope, Object target, List<Method> overloads)
		{
			super(scope, getFunctionPrototype(scope));
			this.target = target;
			this.overloads = overloads;
		}

		private static int cost(Object arg, Class< ? > type)
		{
			Object v = arg instanceof Wrapper ? ((Wrapper)arg).unwrap() : arg;
			if (v == null || v == Undefined.instance) return type.isPrimitive() ? -1 : 1;
			if (type.isInstance(v)) return type == Object.class ? 3 : 0;
			if (v instanceof CharSequence && type == String.class) return 0;
			if (v instanceof Number && (type.isPrimitive() && type != boolean.class && type != char.class || Number.class.isAssignableFrom(type))) return 1;
			if (v instanceof Boolean && (type == boolean.class || type == Boolean.class)) return 0;
			return NativeJavaObject.canConvert(arg, type) ? 4 : -1;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
		{
			Method best = null;
			int bestCost = Integer.MAX_VALUE;
			for (Method m : overloads)
			{
				Class< ? >[] types = m.getParameterTypes();
				if (types.length != args.length) continue;
				int total = 0;
				for (int i = 0; i < types.length && total >= 0; i++)
				{
					int c = cost(args[i], types[i]);
					total = c < 0 ? -1 : total + c;
				}
				if (total >= 0 && total < bestCost)
				{
					best = m;
					bestCost = total;
				}
			}
			if (best == null) throw Context.reportRuntimeError("No " + overloads.get(0).getName() + " takes these " + args.length + " arguments");
			Class< ? >[] types = best.getParameterTypes();
			Object[] javaArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++)
				javaArgs[i] = args[i] == Undefined.instance ? null : Context.jsToJava(args[i], types[i]);
			try
			{
				Object result = best.invoke(target, javaArgs);
				if (best.getReturnType() == void.class) return Undefined.instance;
				return cx.getWrapFactory().wrap(cx, scope, result, best.getReturnType());
			}
			catch (InvocationTargetException e)
			{
				throw Context.throwAsScriptRuntimeEx(e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw Context.throwAsScriptRuntimeEx(e);
			}
		}
	}
}
