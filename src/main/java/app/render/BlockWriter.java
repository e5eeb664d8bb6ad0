/*
 * Writes tagged, size-prefixed blocks to a random-access file in little-endian byte order.
 * beginBlock writes a 2-byte kind and a 4-byte size placeholder, and each write method adds the
 * bytes it emits to the given block's size. endBlock seeks back, patches the placeholder with that
 * total and returns to where writing stopped. A nested block's total reaches its parent only
 * through addBlockSize.
 */
package app.render;

import java.io.IOException;
import java.io.RandomAccessFile;

final class BlockWriter
{
	static final class Block
	{
		int kind;
		int size;
		long offset;
		
		public Block(int kind)
		{
			this.size = 0;
			this.offset = 0;
			this.kind = (short)kind;
		}
	}
	
	RandomAccessFile file;
	
	public BlockWriter(RandomAccessFile file)
	{
		super();
		
		this.file = file;
	}
	
	// File stream helpers
	private void writeByte(int b) throws IOException
	{
		file.write(b & 0xFF);
	}
	
	private void writeByteCounted(Block block, byte b) throws IOException
	{
		writeByte(b & 0xFF);
		++block.size;
	}
	
	public final void writeShort(Block block, int i) throws IOException
	{
		writeByte((i >> 0) & 0xFF);
		writeByte((i >> 8) & 0xFF);
		block.size += 2;
	}
	
	public final void writeInt(Block block, int i) throws IOException
	{
		writeByte((i >> 0) & 0xFF);
		writeByte((i >> 8) & 0xFF);
		writeByte((i >> 16) & 0xFF);
		writeByte((i >> 24) & 0xFF);
		block.size += 4;
	}
	
	public final void writeFloat(Block block, float x) throws IOException
	{
		writeInt(block, Float.floatToIntBits(x));
	}
	
	public final void writeString(Block block, String s) throws IOException
	{
		byte[] data = s.getBytes();
		for(int i=0;i<data.length;++i)
			writeByteCounted(block, data[i]);
		writeByteCounted(block, (byte)0x00); // NULL terminator
	}
	
	// Blocks
	public final void beginBlock(Block block) throws IOException
	{
		// The stored size counts the 6 header bytes too, so a block holding one int ends with size
		// 6 + 4 = 10.
		block.size = 0;
		writeShort(block, block.kind);
		block.offset = file.getFilePointer(); // Save block size offset
		writeInt(block, block.size); // Initial size filler
	}
	
	public static void addBlockSize(Block block, Block subBlock)
	{
		block.size += subBlock.size;
	}
	
	/**
	 * Must follow beginBlock on the same block, since block.offset is only set there; the file
	 * pointer is restored so later writes continue after the block's content.
	 */
	public final void endBlock(Block block) throws IOException
	{
		// Update block size data
		final long offPrev = file.getFilePointer();
		file.seek(block.offset);
		// The bytes are written before the null block's size update throws
		try	{ writeInt(null, block.size); }	catch (NullPointerException e) { }
		file.seek(offPrev);
	}
}
