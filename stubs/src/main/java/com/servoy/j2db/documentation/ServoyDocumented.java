// Stand-in for the host's API: documentation marker read by the host's tools.
package com.servoy.j2db.documentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServoyDocumented
{
	String publicName() default "";

	String scriptingName() default "";

	String category() default "";
}
