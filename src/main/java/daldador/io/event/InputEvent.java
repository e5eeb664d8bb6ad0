/*
 * Base event holding a fixed source, event id, timestamp and extended modifier bit mask, all set
 * once in the constructor. Each is...Down predicate tests one bit of the mask with a bitwise AND,
 * so several modifiers can be reported together.
 */
package daldador.io.event;

/**
 * Simplified base class for input events.
 */
public class InputEvent
{
	public static final int SHIFT_DOWN_MASK = 64;
	public static final int CTRL_DOWN_MASK = 128;
	public static final int META_DOWN_MASK = 256;
	public static final int ALT_DOWN_MASK = 512;
	/**
	 * ALT_GRAPH uses 8192, above the three button bits (1024, 2048, 4096), so no two masks share a
	 * bit.
	 */
	public static final int ALT_GRAPH_DOWN_MASK = 8192;
	public static final int BUTTON1_DOWN_MASK = 1024;
	public static final int BUTTON2_DOWN_MASK = 2048;
	public static final int BUTTON3_DOWN_MASK = 4096;

	//ATTRIBUTES---------------------------------------------------------------------
	private final Object _source;
	private final int _id;
	private final long _when;
	private final int _modifiers; //bit mask of all extended modifiers
	//-------------------------------------------------------------------------------

	public InputEvent(Object source, int id, long when, int modifiers)
	{
		_source = source;
		_id = id;
		_when = when;
		_modifiers = modifiers;
	}
	

	//PROPRIETIES-------------------------------------------------------------------
	public Object getSource(){return _source;}
	public final int getID(){return _id;}
	
	public final long getWhen(){return _when;}

	public final int getModifiersEx(){return _modifiers;}
		
	public final boolean isShiftDown()
	{
		 // Example: modifiers 64 | 128 = 192; 192 & 64 = 64, which is nonzero, so shift reads as
		 // down, and isControlDown is true as well.
		 if((_modifiers & SHIFT_DOWN_MASK) != 0) return true;
		return false;
	}
	
	public final boolean isControlDown()
	{
		if((_modifiers & CTRL_DOWN_MASK) != 0) return true;
		return false;
	}
	
	public final boolean isMetaDown()
	{
		if((_modifiers & InputEvent.META_DOWN_MASK) != 0) return true;
		return false;
	}
	
	public final boolean isAltDown()
	{
		if((_modifiers & ALT_DOWN_MASK) != 0) return true;
		return false;
	}

	public final boolean isAltGraphDown()
	{
		if((_modifiers & ALT_GRAPH_DOWN_MASK) != 0) return true;
		return false;
	}
	
	//------------------------------------------------------------------------------
	
}
