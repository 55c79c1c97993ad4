/*
 * A contract for converters that write the in file to the out path and report whether out was
 * produced.
 */
package net.galsavex.servoy.services.office;

import java.io.File;

public interface IConverter {
	boolean convert(File in, File out) throws Exception;
}
