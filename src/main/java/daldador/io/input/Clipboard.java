/*
 * Keeps one shared object in a static volatile field, so a value copied on one thread is seen by a
 * later paste on another. copyOs and pasteOs go through AwtInterface instead and never touch this
 * field, so the two stores are independent.
 */
package daldador.io.input;

import daldador.util.awt.AwtInterface;

/**
 * Static clipboard containing an object.
 * Has an AWT optional counterpart.
 */
public final class Clipboard
{
	//ATTRIBUTES---------------------------------------------------------------------
	private volatile static Object _contents;
	//-------------------------------------------------------------------------------

	private Clipboard()
	{
	}

	
	//COPY/PASTE-------------------------------------------------------------------
	public static final void copy(Object contents)
	{
		// Stores the reference itself, so later changes to the object show up in paste.
		_contents = contents;
	}

	public static final Object paste()
	{
		// Returns null if nothing has been copied yet or after clear.
		return _contents;
	}
	
	public static final void clear()
	{
		_contents = null;
	}
	//-----------------------------------------------------------------------------
	
	
	//AWT CLIPBOARD-------------------------------------------------------------------
	public static final void copyOs(Object contents)
	{
		AwtInterface.copy(contents);
	}

	public static final Object pasteOs()
	{
		return AwtInterface.paste();
	}

	//-----------------------------------------------------------------------------

}
