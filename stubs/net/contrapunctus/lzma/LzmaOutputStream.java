// Stand-in for net.contrapunctus.lzma.LzmaOutputStream of the lzmajio library, which no registry
// serves. JmfWriter.wrapOS (JMF/JAF/JLF/TEX) loads it by name and builds it on an OutputStream;
// it hands the data on to org.tukaani.xz.LZMAOutputStream, writing a .lzma stream of unknown size
// with an end marker, so that LZMA.LzmaInputStream reads it back.
package net.contrapunctus.lzma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaOutputStream extends FilterOutputStream
{
	public LzmaOutputStream(OutputStream out) throws IOException
	{
		super(new LZMAOutputStream(out, new LZMA2Options(), -1));
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}
	
	/** A .lzma stream cannot be flushed midway; the data is written out on close. */
	@Override
	public void flush() throws IOException
	{
	}
}
