package thirdparty;

import java.io.EOFException;
import java.io.IOException;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;

/**
 * Reads a TGA image of type 1, 2, 3 (palette, colour, mono) or 9, 10, 11 (the same with RLE).
 * The ID field is skipped and RLE data is expanded. Colour texels are stored R, G, B(, A): 24 and
 * 32-bit data keeps 3 or 4 bytes per texel, and 15/16-bit data becomes 3 bytes. Mono keeps 1 or 2
 * bytes per texel and palette images 1 index byte. The colour map becomes 3 bytes (RGB) per entry,
 * placed so that an index addresses it directly. Rows stay in file order.
 */
public class TgaRead
{
	protected TgaHeader header;
	protected byte[] colorMap;
	protected byte[] texels;

	public int getWidth()
	{
		return header.width;
	}

	public int getHeight()
	{
		return header.height;
	}

	public void read(ByteInputStream in) throws IOException
	{
		byte[] b = new byte[18];
		readFully(in, b, 0, b.length);
		TgaHeader h = new TgaHeader();
		h.idLength = b[0] & 0xFF;
		h.colorMapType = b[1] & 0xFF;
		h.imageType = b[2] & 0xFF;
		h.colorMapFirstEntry = u16(b, 3);
		h.colormapLength = u16(b, 5);
		h.colorMapSize = b[7] & 0xFF;
		h.xOrigin = u16(b, 8);
		h.yOrigin = u16(b, 10);
		h.width = u16(b, 12);
		h.height = u16(b, 14);
		h.pixelDepth = b[16] & 0xFF;
		h.imageDescriptor = b[17] & 0xFF;
		header = h;
		colorMap = null;
		texels = null;

		in.skip(h.idLength);

		if(h.colorMapType != 0)
		{
			if(!isColorDepth(h.colorMapSize)) throw new IOException("Unsupported TGA color map entry size: " + h.colorMapSize);
			byte[] entries = new byte[h.colormapLength * ((h.colorMapSize + 7) >> 3)];
			readFully(in, entries, 0, entries.length);
			entries = toRgb(entries, h.colorMapSize, h.colormapLength);
			int stride = (h.colorMapSize == 32 ? 4 : 3);
			int first = h.colorMapFirstEntry;
			colorMap = new byte[(first + h.colormapLength) * 3];
			for(int i = 0; i < h.colormapLength; i++) System.arraycopy(entries, i * stride, colorMap, (first + i) * 3, 3);
			// The header now describes the map as it is held: RGB entries from index 0.
			h.colorMapFirstEntry = 0;
			h.colormapLength += first;
			h.colorMapSize = 24;
		}

		if(h.imageType == 0) return;
		int type = h.imageType & ~8;
		int depth = h.pixelDepth;
		if(!((type == 1 && depth == 8) || (type == 2 && isColorDepth(depth)) || (type == 3 && (depth == 8 || depth == 16))))
			throw new IOException(String.format("Unsupported TGA image: type %d, %d bits.", h.imageType, depth));
		if((long)h.width * h.height > (Integer.MAX_VALUE >> 2)) throw new IOException("Invalid TGA image size.");

		int n = h.width * h.height;
		int bpp = (depth + 7) >> 3;
		byte[] data = new byte[n * bpp];
		if(h.imageType < 8) readFully(in, data, 0, data.length);
		else
		{
			// Each packet starts with a byte whose low 7 bits hold the texel count less one. With
			// bit 7 set one texel follows and is repeated, otherwise that many raw texels follow.
			int pos = 0;
			while(pos < data.length)
			{
				int packet = in.readByte();
				if(packet < 0) throw new EOFException();
				int count = Math.min(((packet & 0x7F) + 1) * bpp, data.length - pos);
				if((packet & 0x80) != 0)
				{
					readFully(in, data, pos, bpp);
					for(int i = bpp; i < count; i++) data[pos + i] = data[pos + i - bpp];
				}
				else readFully(in, data, pos, count);
				pos += count;
			}
		}
		texels = (type == 2 ? toRgb(data, depth, n) : data);
	}

	private static boolean isColorDepth(int depth)
	{
		return depth == 15 || depth == 16 || depth == 24 || depth == 32;
	}

	private static int u16(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
	}

	/**
	 * Puts n file texels (blue first) in R, G, B(, A) order. 24 and 32-bit texels are swapped in
	 * place; 15/16-bit ones (x1R5G5B5, little-endian) become 3 bytes in a new array.
	 */
	private static byte[] toRgb(byte[] src, int depth, int n)
	{
		if(depth > 16)
		{
			int bpp = depth >> 3;
			for(int i = 0; i < src.length; i += bpp)
			{
				byte t = src[i];
				src[i] = src[i + 2];
				src[i + 2] = t;
			}
			return src;
		}
		byte[] dst = new byte[n * 3];
		for(int i = 0; i < n; i++)
		{
			int v = u16(src, i << 1);
			dst[i * 3] = expand5(v >> 10);
			dst[i * 3 + 1] = expand5(v >> 5);
			dst[i * 3 + 2] = expand5(v);
		}
		return dst;
	}

	private static byte expand5(int v)
	{
		v &= 0x1F;
		return (byte)((v << 3) | (v >> 2));
	}

	private static void readFully(ByteInputStream in, byte[] b, int off, int len) throws IOException
	{
		while(len > 0)
		{
			int read = in.readBytes(b, off, len);
			if(read <= 0) throw new EOFException();
			off += read;
			len -= read;
		}
	}

	/**
	 * The 18-byte TGA file header. colorMapSize and pixelDepth are in bits.
	 */
	public static class TgaHeader implements Cloneable
	{
		public int idLength;
		public int colorMapType;
		public int imageType;
		public int colorMapFirstEntry;
		public int colormapLength;
		public int colorMapSize;
		public int xOrigin;
		public int yOrigin;
		public int width;
		public int height;
		public int pixelDepth;
		public int imageDescriptor;

		@Override
		public TgaHeader clone()
		{
			try
			{
				return (TgaHeader)super.clone();
			}
			catch(CloneNotSupportedException e)
			{
				throw new InternalError(e);
			}
		}

		/**
		 * The 16-bit fields follow the stream's byte order, which TGA needs little-endian.
		 */
		public void write(ByteOutputStream out) throws IOException
		{
			out.writeByte((byte)idLength);
			out.writeByte((byte)colorMapType);
			out.writeByte((byte)imageType);
			out.writeShort((short)colorMapFirstEntry);
			out.writeShort((short)colormapLength);
			out.writeByte((byte)colorMapSize);
			out.writeShort((short)xOrigin);
			out.writeShort((short)yOrigin);
			out.writeShort((short)width);
			out.writeShort((short)height);
			out.writeByte((byte)pixelDepth);
			out.writeByte((byte)imageDescriptor);
		}
	}
}
