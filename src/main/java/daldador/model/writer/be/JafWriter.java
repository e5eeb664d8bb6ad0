/*
 * Writes a Motion to the settings' stream as a file headed JAF, with the key and lzma options
 * applied by JmfWriter.wrapOS.
 */
package daldador.model.writer.be;

import java.io.IOException;
import java.io.OutputStream;

import daldador.io.ByteOutputStream;
import daldador.model.Motion;
import daldador.model.writer.WriterSettings;

public final class JafWriter
{
	public JafWriter(){}
	
	public final void write(Motion motion, WriterSettings settings) throws IOException
	{
		OutputStream os=settings.stream.openOut();
		// The wrapped stream is closed first so its buffered bytes are pushed to os before os
		// itself is closed.
		try{write(motion, settings, os).close();}
		finally{try{os.close();}finally{os=null;}}
	}
	
	protected static final OutputStream write(Motion motion, WriterSettings settings, OutputStream os) throws IOException
	{
		os=JmfWriter.wrapOS(os, "JAF", settings.useLzmaCompression, settings.key, (byte)0);
		motion.write(new ByteOutputStream(os));
		
		os.flush();
		return os;
	}
}
