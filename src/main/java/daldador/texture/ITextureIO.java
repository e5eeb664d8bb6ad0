/*
 * Declares a texture reader and writer; each direction pairs a support check on a Stream with its
 * operation, and getExtensions reports extensions per direction.
 */
package daldador.texture;

import java.io.IOException;

import daldador.io.Stream;

public interface ITextureIO
{
	boolean isReadSupported(Stream stream);
	ITexture readTexture(Stream stream) throws IOException;
	
	boolean isWriteSupported(Stream stream);
	void writeTexture(TextureWriterParam writerParam, ITexture texture) throws IOException;
	
	String[] getExtensions(boolean read);
}
