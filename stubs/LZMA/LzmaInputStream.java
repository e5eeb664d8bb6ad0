// Stand-in for LZMA.LzmaInputStream of the LZMA SDK's Java stream library, which no registry
// serves. JmfReader (JMF/JAF/JLF/TEX) and the "lzma:" protocol load it by name and build it on an
// InputStream; it hands the .lzma stream on to org.tukaani.xz.LZMAInputStream.
package LZMA;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream
{
	public LzmaInputStream(InputStream in) throws IOException
	{
		super(new LZMAInputStream(in));
	}
}
