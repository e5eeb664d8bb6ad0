package app.render;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.Color4;
import daldador.math.Vec4i;
import daldador.ui.UI;
import daldador.ui.io.UiIO;
import daldador.ui.widget.Constraint;
import daldador.ui.widget.ILayout;
import daldador.ui.widget.Insets;
import daldador.ui.widget.Menu;
import daldador.ui.widget.MenuPopup;
import daldador.ui.widget.Panel;
import daldador.ui.widget.Widget;

/**
 * Reads a UI layout file into a widget tree. A widget tag creates its classId (with value as
 * constructor text, or the root of the xml file it includes) and adds it to the enclosing widget;
 * popup and menupopup attach it as that widget's popup or menu popup. layout sets the enclosing
 * panel's layout, constraint one public field of its constraint, field a setter and method any
 * public method, on the innermost widget or layout. Theme tags belong to theme files and are
 * skipped here.
 */
public final class UiTagHandler implements ITagParser<UiIO.Tag, UiIO.Attribute>
{
	/** Innermost last; null stands for a style, whose fields are not for a widget. */
	private final ArrayList<Object> objects = new ArrayList<Object>();
	private Widget rootWidget;

	public UiTagHandler()
	{
	}

	public Widget getRootWidget()
	{
		return rootWidget;
	}

	@Override
	public UiIO.Tag getTab(String name)
	{
		return UiIO.Tag.parse(name);
	}

	@Override
	public UiIO.Attribute getAttrib(String name)
	{
		return UiIO.Attribute.parse(name);
	}

	@Override
	public void parseTag(UiIO.Tag tag, TagAttributes<UiIO.Tag, UiIO.Attribute> attribs)
	{
		final Object top = objects.isEmpty() ? null : objects.get(objects.size() - 1);
		final String name = attribs.findAttrib(UiIO.Attribute.name);
		final String value = attribs.findAttrib(UiIO.Attribute.value);
		switch(tag)
		{
			case widget:
			case popup:
			case menupopup:
			{
				final Widget widget = createWidget(tag, attribs);
				if(name != null) widget.setName(name);
				if(tag == UiIO.Tag.popup) ((Widget)top).setPopup(widget);
				else if(tag == UiIO.Tag.menupopup) ((Widget)top).setMenuPopup((MenuPopup)widget);
				else if(top instanceof Menu) ((Menu)top).add(widget);
				else if(top instanceof Panel) ((Panel)top).add(widget);
				else if(rootWidget == null) rootWidget = widget;
				objects.add(widget);
				break;
			}
			case layout:
			{
				final ILayout layout = (ILayout)createObject(attribs.findAttrib(UiIO.Attribute.classId), null, value);
				((Panel)top).setLayout(layout);
				objects.add(layout);
				break;
			}
			case style:
				objects.add(null);
				break;
			case constraint:
				if(top instanceof Widget)
				{
					try
					{
						final Field field = Constraint.class.getField(name);
						field.set(((Widget)top).getConstraint(), convert(value, field.getType()));
					}
					catch(ReflectiveOperationException e)
					{
						throw new IllegalArgumentException("constraint " + name, e);
					}
				}
				break;
			case field:
				if(top != null) applyAttribute(top, name, value);
				break;
			case method:
				if(top != null) invoke(top, name, value);
				break;
			default:
				break;
		}
	}

	@Override
	public void parseTagContains(UiIO.Tag tag, TagContains<UiIO.Tag, UiIO.Attribute> contains)
	{
	}

	@Override
	public void parseTagEnd(UiIO.Tag tag, TagAttributes<UiIO.Tag, UiIO.Attribute> attribs)
	{
		switch(tag)
		{
			case widget:
			case popup:
			case menupopup:
			case layout:
			case style:
				objects.remove(objects.size() - 1);
				break;
			default:
				break;
		}
	}

	@Override
	public void parseEnd()
	{
	}

	private final Widget createWidget(UiIO.Tag tag, TagAttributes<UiIO.Tag, UiIO.Attribute> attribs)
	{
		final String xml = attribs.findAttrib(UiIO.Attribute.xml);
		if(xml != null)
		{
			try
			{
				return UiIO.read(new Stream(xml));
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		final String classId = attribs.findAttrib(UiIO.Attribute.classId);
		// A menu popup of a widget belongs to no menu: it is a context menu.
		if(tag == UiIO.Tag.menupopup && classId == null)
			return new MenuPopup(null);
		return (Widget)createObject(classId, null, attribs.findAttrib(UiIO.Attribute.value));
	}

	/**
	 * Creates className with the first public constructor found of (UI, Stream of param), (UI,
	 * param), (param) and, when these are missing or param is null, ().
	 */
	public static Object createObject(String className, UI ui, String param)
	{
		try
		{
			final Class<?> type = Class.forName(className);
			if(param != null)
			{
				for(Constructor<?> constructor : type.getConstructors())
				{
					final Class<?>[] params = constructor.getParameterTypes();
					if(params.length == 2 && params[0] == UI.class && params[1] == Stream.class)
						return constructor.newInstance(ui, new Stream(param));
				}
				for(Constructor<?> constructor : type.getConstructors())
				{
					final Class<?>[] params = constructor.getParameterTypes();
					if(params.length == 2 && params[0] == UI.class && params[1] == String.class)
						return constructor.newInstance(ui, param);
					if(params.length == 1 && params[0] == String.class)
						return constructor.newInstance(param);
				}
			}
			return type.getConstructor().newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(className, e);
		}
	}

	/**
	 * Calls set&lt;Name&gt; on the object. A value that is not a String (a Sprite, or null) is passed
	 * as it is; a String is converted to the setter's parameter types, a ';' list giving one
	 * parameter each. A missing method is logged.
	 */
	public static void applyAttribute(Object object, String name, Object value)
	{
		invoke(object, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), value);
	}

	private static void invoke(Object object, String methodName, Object value)
	{
		final String[] parts = (value instanceof String) ? ((String)value).split(";") : null;
		for(Method method : object.getClass().getMethods())
		{
			if(!method.getName().equals(methodName)) continue;
			final Class<?>[] types = method.getParameterTypes();
			Object[] args = null;
			if(value == null && types.length == 0)
				args = new Object[0];
			else if(parts == null)
			{
				if(types.length == 1 && (value == null ? !types[0].isPrimitive() : types[0].isInstance(value)))
					args = new Object[] { value };
			}
			else if(types.length == parts.length && parts.length > 1)
			{
				args = new Object[types.length];
				for(int i = 0; i < types.length && args != null; i++)
					if((args[i] = convert(parts[i], types[i])) == null) args = null;
			}
			else if(types.length == 1)
			{
				final Object arg = convert((String)value, types[0]);
				if(arg != null) args = new Object[] { arg };
			}
			if(args == null) continue;
			try
			{
				method.invoke(object, args);
				return;
			}
			catch(ReflectiveOperationException e)
			{
				throw new IllegalStateException(methodName + " " + value, e);
			}
		}
		Log.println("No method " + methodName + " in " + object.getClass().getName() + " for " + value);
	}

	/** The value as an object of the type, or null when it does not convert. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Class<?> type)
	{
		try
		{
			final String s = value.trim();
			if(type == String.class || type == Object.class) return value;
			if(type == int.class || type == Integer.class) return ParserUtils.parseInt(s);
			if(type == float.class || type == Float.class) return ParserUtils.parseFloat(s);
			if(type == boolean.class || type == Boolean.class)
				return (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) ? ParserUtils.parseBool(s) : null;
			if(type.isEnum()) return Enum.valueOf((Class<Enum>)type, s);
			if(type == Color4.class)
			{
				if(s.indexOf(';') >= 0) return ParserUtils.parseColor4(s);
				return Color4.class.getField(UiIO.Keyword.parse(s).name()).get(null);
			}
			if(type == Insets.class)
			{
				final Vec4i v = ParserUtils.parseVec4i(s);
				return (v == null) ? null : new Insets(v.getX(), v.getY(), v.getZ(), v.getW());
			}
			if(type.isArray() && type.getComponentType().isAssignableFrom(String.class)) return value.split(";");
		}
		catch(Exception e)
		{
		}
		return null;
	}
}
