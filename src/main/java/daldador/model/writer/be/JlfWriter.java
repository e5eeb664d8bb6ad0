/*
 * Writes a LightManager to the settings' stream as a file headed JLF, using the same header, key
 * and lzma wrapping as the model writer.
 */
package daldador.model.writer.be;

import java.io.IOException;
import java.io.OutputStream;

import daldador.io.ByteOutputStream;
import daldador.light.LightManager;
import daldador.model.writer.WriterSettings;

public final class JlfWriter
{
	public JlfWriter(){}
	
	public final void write(LightManager manager, WriterSettings settings) throws IOException
	{
		OutputStream os=settings.stream.openOut();
		try{write(manager, settings, os).close();}
		finally{try{os.close();}finally{os=null;}}
	}
	
	protected static final OutputStream write(LightManager manager, WriterSettings settings, OutputStream os) throws IOException
	{
		os=JmfWriter.wrapOS(os, "JLF", settings.useLzmaCompression, settings.key, (byte)0);
		// The caller must close the returned stream, since a flush alone may leave lzma data
		// unfinished.
		manager.write(new ByteOutputStream(os));
		
		os.flush();
		return os;
	}
}
