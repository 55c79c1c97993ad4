package net.galsavex.servoy.util.velocity;

/**
 * An object that can write itself as JSON.
 */
public interface IWrappable {

	Object toJSON(boolean serializeNull);

	Object toJSON(boolean serializeNull, boolean convertDate);
}
