/*
 * Splits text from a Stream into tokens separated by spaces and tabs, reading it one line at a
 * time through a BufferedReader. hasMoreTokens skips blank lines and leading whitespace, and every
 * next method goes through it. A token always lies within one line, including quoted strings
 * joined by nextStringWithSpace. ignoreLine drops the rest of the current line, so the next token
 * comes from a fresh line.
 */
package daldador.model.reader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import daldador.io.ParserUtils;
import daldador.io.Stream;

public class FileTokenizer implements Closeable {
	private final Stream stream;
	private BufferedReader reader;
	private String line;
	private int lineLength;
	private int position;
	
	public FileTokenizer(Stream stream){
		this.stream = stream;
		createReader(stream.getStream());
		this.line = null;
		this.lineLength = 0;
		this.position = 0;
	}
	
	public final void open() throws IOException {
		// The old stream is closed first, so the reader is rebuilt on the stream that open
		// returns.
		close();
		createReader(this.stream.open());
	}
	
	public final boolean isOpened(){
		return (this.stream.getStream() != null);
	}
	
	@Override
	public final void close(){
		this.stream.close();
		createReader(null);
	}
	
	private final void createReader(InputStream stream){
		if(stream == null){
			this.reader = null;
			return;
		}
		this.reader = new BufferedReader(new InputStreamReader(stream));
	}
	
	public final boolean hasMoreTokens() throws IOException {
		String newLine;
		this.skipWhitespace();
		// Reads lines until one still has a non-blank character or readLine returns null at end of
		// input. This needs a non-null reader, which exists only while the stream is open.
		while(!this.hasLineRemaining() && (newLine = this.reader.readLine()) != null){
			this.line = newLine;
			this.lineLength = newLine.length();
			this.position = 0;
			this.skipWhitespace();
		}
		return this.hasLineRemaining();
	}
	
	private final boolean hasLineRemaining(){
		return (this.line != null && this.position < this.lineLength);
	}
	
	private void skipWhitespace(){
		while(this.hasLineRemaining()){
			final char c = this.line.charAt(this.position);
			if(c != ' ' && c != '\t') break;
			this.position++;
		}
	}
	
	public String nextString() throws IOException {
		if(!this.hasMoreTokens()) throw new IllegalStateException();
		final int tokenStart = this.position;
		int tokenLast = tokenStart;
		while(this.hasLineRemaining()){
			final char c = this.line.charAt(this.position);
			if(c == ' ' || c == '\t') break;
			tokenLast = this.position;
			this.position++;
		}
		// tokenLast is the last non-blank character. For "ab c" read from position 0, the
		// substring covers 0..1, giving "ab", and position is left on the space.
		return this.line.substring(tokenStart, tokenLast+1);
	}
	
	/**
	 * A null token makes this read a fresh token first.
	 */
	public final String nextStringWithSpace(String token) throws IOException {
		if(token == null) token = this.nextString();
		while(true){
			boolean hasStartQuote = token.startsWith("\"");
			// The length check stops a lone quote from counting as both the opening and the
			// closing quote.
			boolean hasEndQuote = token.length() > 1 && token.endsWith("\"");
			if(!hasStartQuote){
				return token;
			} else if(hasStartQuote && hasEndQuote){
				return token.substring(1, token.length()-1);
			} else {
				// Extends a quoted token one character at a time, spaces included, until it ends
				// with a quote. The token "\"my" followed by " file\"" gives "my file". The
				// closing quote must be on the same line, because charAt fails past the line's
				// end.
				final char c = this.line.charAt(this.position++);
				token = (token != null ? (token + c) : (Character.toString(c)));
			}
		}
	}
	
	public final int nextInt() throws IOException {
		return ParserUtils.parseInt(this.nextString());
	}
	
	public final float nextFloat() throws IOException {
		return ParserUtils.parseFloat(this.nextString());
	}
	
	public final void ignoreToken() throws IOException {
		this.nextString();
	}
	
	public final void ignoreLine(){
		// A null line makes hasLineRemaining false, so the next hasMoreTokens reads a new line.
		this.line = null;
	}
}
