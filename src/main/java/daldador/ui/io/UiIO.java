/*
 * Reads a UI description into a widget tree: read picks the JSON or XML tag parser from the
 * stream's path suffix, feeds it a UiTagHandler, and returns the root that handler built. The
 * nested enums turn tag, attribute and keyword strings into constants by exact, case-sensitive
 * name. Tag and Attribute give null for an unknown name, and Keyword gives None.
 */
package daldador.ui.io;

import java.io.IOException;

import daldador.io.JsonTagParser;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.io.log.Log;
import daldador.ui.widget.Widget;

import app.render.UiTagHandler;

public final class UiIO {
	/**
	 * Uses the JSON parser only when the path ends in JSON_EXT, ignoring case, and XML
	 * otherwise. The stream is closed even on failure, and the root is read from the handler after
	 * closing.
	 */
	public static Widget read(Stream stream) throws IOException {
		UiTagHandler readerUI = new UiTagHandler();
		try {
            if(stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
                JsonTagParser.parse(readerUI, stream.open());
            } else {
                XmlTagParser.parse(readerUI, stream.open());
            }
        } finally {
            stream.close();
        }
		// This line is reached only when parsing returned normally, so a parse error never yields
		// a partial root.
		return readerUI.getRootWidget();
	}
	
	
	public enum Tag {
		ui_xml,
		theme,
		widget,
		popup,
		menupopup,
		layout,
		font,
		sprite,
		style,
		field,
		method,
		constraint;
		
		/**
		 * Any failure, including a null or unknown name, is caught and becomes null instead of an
		 * exception.
		 */
		public static Tag parse(String string) {
			try {
				return valueOf(string);
			} catch(Throwable e) { return null; }
		}
	}
	
	public enum Attribute {
		classId,
		xml,
		name,
		type,
		value,
		with,
		url,
		sprite,
		scale9,
		size,
		area,
		spritePath;
		
		public static Attribute parse(String string) {
			try {
				return valueOf(string);
			} catch(Throwable e) { return null; }
		}
	}
	
	public enum Keyword {
	   None,
	   vertical,
	   horizontal,
	   transparent,
	   green,
	   red,
	   blue,
	   magenta,
	   cyan,
	   yellow,
	   black,
	   white;
	   
	   /**
	    * Unknown names fall back to None. The stack is logged only for null or for strings without
	    * a semicolon, so "purple" is logged while "red;blue" fails quietly.
	    */
	   public static Keyword parse(String string) {
            try {
                return valueOf(string);
            } catch(Throwable e) {
                if(string == null || !string.contains(";")) {
                    Log.printStack(e);
                }
                return None;
            }
        }
	}
	
	/**
	 * read lowercases the path before comparing it with JSON_EXT, so "Main.UI.JSON" goes to the
	 * JSON parser and any other path goes to XML.
	 */
	public static final String XML_EXT = "ui.xml";
	public static final String JSON_EXT = "ui.json";
}
