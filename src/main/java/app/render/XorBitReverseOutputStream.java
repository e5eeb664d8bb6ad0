/*
 * Encodes bytes in blocks the length of the key before passing them on. Bytes collect in buffer,
 * and each full block except the first is XORed with the previous block's output. Its byte order
 * and the bits of each byte are then reversed into reversed, which is XORed with the key and
 * written, so reversed also holds the chain input for the next block. flush emits a partial block
 * without chaining and advances the block count, so each flush shifts where later blocks begin.
 */
package app.render;

import java.io.IOException;
import java.io.OutputStream;

public final class XorBitReverseOutputStream extends OutputStream
{
	private final OutputStream out;
	
	private final byte[] key;
	
	private final byte[] buffer;
	private final byte[] reversed;
	private int bufferPos;
	private int blockIndex;

	/**
	 * Creates a stream that encodes data in blocks of the key's length
	 * and writes them to the given stream.
	 *
	 * @param  out   the underlying output stream.
	 * @param  key   the key applied to each block.
	 */
	public XorBitReverseOutputStream(OutputStream out, byte[] key)
	{	
		super();
		
		this.out = out;
		this.key = key;
		this.buffer = new byte[key.length];
		this.reversed = new byte[key.length];
		this.bufferPos = 0;
		this.blockIndex = 0;
	}
	
	@Override
	public final void write(int b) throws IOException
	{
		buffer[bufferPos++] = (byte)b;
		flushIfFull();
	}
	
    @Override
	public final void write(byte b[], int off, int len) throws IOException
	{
		int amount;
		while(len > 0)
		{
			// Copies no more than the free room in buffer, so a full block is emitted before more
			// bytes are taken in.
			amount = (len > (buffer.length - bufferPos)) ? (buffer.length - bufferPos) : len;
			System.arraycopy(b, off, buffer, bufferPos, amount);
			bufferPos += amount;
			flushIfFull();
			len -= amount;
			off += amount;
		}
	}
    
    @Override
	public final void flush() throws IOException
    {
    	if(bufferPos > 0)
        	flushBlock();
        
        out.flush();
    }
    
    @Override
	public final void close() throws IOException
    {
    	flush();
		out.close();
    }

    private final void flushIfFull() throws IOException
    {
        if(bufferPos >= buffer.length)
        	flushBlock();
    }
    
    private final void flushBlock() throws IOException
    {
    	final int len = bufferPos;
    	
    	// Chain full blocks with the previous encoded block
        if(blockIndex != 0 && len >= buffer.length)
        	xorInto(buffer, reversed, buffer, len);

        // Reverse byte order and bits
        final byte[] dst = reversed;
        final byte[] src = buffer;
        // Swaps from both ends while reversing bits: [a, b, c] becomes [rb(c), rb(b), rb(a)], with
        // an odd middle byte handled after the loop.
        final int half = len / 2;
        for(int i=0;i<half;++i)
        {
        	final int j = len - 1 - i;
        	final byte x = reverseBits(src[i]);
        	final byte y = reverseBits(src[j]);
        	dst[i] = y;
        	dst[j] = x;
        }
        if((len % 2) == 1)
        	dst[half] = reverseBits(src[half]);

        // Only the first len key bytes are used, so a partial block is XORed with a prefix of the
        // key.
        xorInto(reversed, reversed, key, len);
    	
    	out.write(reversed, 0, len);
		bufferPos = 0;
		++blockIndex;
    }
    
    // Helpers ------------------
	private static byte reverseBits(byte b)
	{
		// Moves bit k to bit 7 - k, so 0x01 becomes 0x80 and 0x06 becomes 0x60; masking before
		// shifting keeps the sign extension of negative bytes out of the result.
		int r = 0;
		r |= (b & 0x01) << 7;
		r |= (b & 0x02) << 5;
		r |= (b & 0x04) << 3;
		r |= (b & 0x08) << 1;
		r |= (b & 0x10) >> 1;
		r |= (b & 0x20) >> 3;
		r |= (b & 0x40) >> 5;
		r |= (b & 0x80) >> 7;
		return (byte)r;
	}
	
	private static void xorInto(byte[] c, byte[] a, byte[] b, int length)
    {
		final int len = length;
        for(int i=0;i<len;++i)
           c[i] = (byte)(a[i] ^ b[i]);
    }
}
