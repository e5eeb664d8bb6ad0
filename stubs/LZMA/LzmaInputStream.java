// Stand-in for LZMA.LzmaInputStream of the LZMA SDK's Java stream library, which no registry
// serves. JmfReader (JMF/JAF/JLF/TEX) and the "lzma:" protocol load it by name and build it on an
// InputStream; it hands the .lzma stream on to org.tukaani.xz.LZMAInputStream.
package LZMA;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends PushbackInputStream
{
	public LzmaInputStream(InputStream in) throws IOException
	{
		super(new LZMAInputStream(in));
	}
	
	/**
	 * ByteInputStream.readFully reads while this is above zero. The decoder cannot tell how much
	 * is left, so one byte is decoded ahead: 0 means the end of the data.
	 */
	@Override
	public int available() throws IOException
	{
		int n = super.available();
		if(n > 0)
			return n;
		int b = read();
		if(b < 0)
			return 0;
		unread(b);
		return 1;
	}
}
