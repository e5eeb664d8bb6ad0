/*
 * Writes textures in a TEX format built on the DDS writer. Reading is not supported, and writing
 * applies only to streams whose extension is tex in any letter case. Each file gets the wrapOS
 * header with algorithm 1, then the channel modes and DDS header are written unwrapped, and the
 * pixel buffer goes through the wrapped stream.
 */
package daldador.model.writer.be;

import java.io.IOException;
import java.io.OutputStream;

import daldador.engine.BonzaiEngine;
import daldador.io.ByteOutputStream;
import daldador.io.Stream;
import daldador.texture.Dds;
import daldador.texture.ITexture;
import daldador.texture.TextureWriterParam;

public final class TexWriter extends Dds
{
	public static final String TEX_EXT="TEX";
	
	public TexWriter(){}
	
	// FROM DDS CLASS
	/** {@inheritDoc} */
	@Override
	public final boolean isReadSupported(Stream stream){return false;}

	/** {@inheritDoc} */
	@Override
	protected final byte[] read(Stream stream, DdsHeader header) throws IOException
	{
		throw new IOException();
	}
	// END PARENT
	
	// FROM DDS CLASS
	/** {@inheritDoc} */
	@Override
	public final boolean isWriteSupported(Stream stream) {return stream.getExtension().toUpperCase().equals(TEX_EXT);}

	/** {@inheritDoc} */
	@Override
	protected final void write(TextureWriterParam param, DdsHeader header, ITexture texture, byte[] buffer) throws IOException
	{
		OutputStream rawOs=param.stream.openOut();
		OutputStream os;
		try{os=JmfWriter.wrapOS(rawOs, TEX_EXT, param.useLzmaCompression, param.encryptionKey, (byte)1);}
		catch(Throwable t){try{rawOs.close();}catch(Throwable ignored){}throw t;}
		// The mode bytes and the DDS header go to the raw stream, so only the pixel buffer passes
		// through the key and lzma wrapping.
		ByteOutputStream out=new ByteOutputStream(rawOs);
		try
		{
			// internal texture information:
			// 	rgb channel mode (1 byte)
			//	alpha channel mode (1 byte)
			int alphaTreshold=BonzaiEngine.get().getTextureAlphaTestTreshold();
			// Modes are stored as enum ordinals, one byte each, so reordering those enums changes
			// the stored values.
			int val=texture.getRgbChannelMode(alphaTreshold).ordinal();
			out.writeByte((byte)(0xFF&val));
			val=texture.getAlphaChannelMode(alphaTreshold).ordinal();
			out.writeByte((byte)(0xFF&val));
			
			header.write(out);
			try
			{
				os.write(buffer);
			}
			finally{try{os.close();}finally{os=null;}}
		}
		finally{try{out.close();}finally{out=null;}}
	}
	// END PARENT
}
