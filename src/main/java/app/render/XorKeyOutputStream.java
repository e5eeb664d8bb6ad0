package app.render;

import java.io.IOException;
import java.io.OutputStream;

public final class XorKeyOutputStream extends OutputStream
{
	private final OutputStream out;
	
	private final byte[] outBuffer;
	private final byte[] key;
	private int keyPos;
	
	/**
	 * Creates a stream that XORs data with a repeating key and writes it
	 * to the given stream.
	 *
	 * @param  out   the underlying output stream.
	 * @param  key   the repeating key.
	 */
	public XorKeyOutputStream(OutputStream out, byte[] key)
	{
		super();
		
		this.out = out;
		this.key = key;
		this.keyPos = 0;
		
		outBuffer = new byte[1024];
	}
	
	private final byte xorByte(byte b)
	{
		b = (byte)(b ^ key[keyPos]);
		keyPos = (keyPos + 1) % key.length;
		return b;
	}

	@Override
	public final void write(int b) throws IOException
	{
		out.write(xorByte((byte)b) & 0xFF);
	}
	
	@Override
    public final void write(byte b[], int off, int len) throws IOException
	{
		int amount;
		int n;
		while(len > 0)
		{	
			amount = (len > outBuffer.length) ? outBuffer.length : len;
			
	        for (n=0; n < amount; n++)
	            outBuffer[n] = xorByte(b[off + n]);
	        
	        out.write(outBuffer, 0, amount);
	        
			len -= amount;
			off += amount;
		}
    }
	
    @Override
	public final void flush() throws IOException { out.flush(); }
    
    @Override
	public final void close() throws IOException
    {
    	out.flush();
		out.close();
    }
}
