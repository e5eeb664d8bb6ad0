package daldador.ui.io;

import java.io.IOException;

import daldador.io.JsonTagParser;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.model.asset.AssetManager;
import daldador.ui.Theme;

import app.render.UiXmlParser;

public final class ThemeIO {
	private ThemeIO() {}
	
	/**
	 * Uses the JSON parser only when the path ends in JSON_EXT, ignoring case; any other
	 * path is parsed as XML. The stream is closed even if parsing throws.
	 */
	public static void read(Stream stream, AssetManager assets, Theme theme) throws IOException {
		UiXmlParser theme_reader = new UiXmlParser(assets, theme);
		try {
            if(stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
                JsonTagParser.parse(theme_reader, stream.open());
            } else {	
                XmlTagParser.parse(theme_reader, stream.open());
            }
        } finally {
            stream.close();
        }
	}
	
	public static final String XML_EXT = "theme.xml";
    public static final String JSON_EXT = "theme.json";
}
