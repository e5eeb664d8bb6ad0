/*
 * Writes a model as a single JMF file and provides wrapOS, the header and wrapping shared by the
 * JAF, JLF and TEX writers. When a motions directory is set, each animation that yields a motion
 * is first saved as its own JAF file and removed from the model, and only then is the model
 * serialized. Textures are created through TextureWriter before the file is opened and are awaited
 * only after it is closed.
 */
package daldador.model.writer.be;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

import app.render.XorBitReverseOutputStream;
import app.render.XorKeyOutputStream;
import daldador.animation.Animation;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.Model;
import daldador.model.Motion;
import daldador.model.util.ModelUtil;
import daldador.model.writer.IModelWriter;
import daldador.model.writer.ModelWriterSettings;
import daldador.model.writer.TextureWriter;
import daldador.model.writer.WriterSettings;

public final class JmfWriter implements IModelWriter
{
	public JmfWriter(){}
	
	@Override
	public final void write(Model model, ModelWriterSettings settings) throws IOException
	{
		settings.preProcessBeforeTexture(model);
		TextureWriter textureWriter=TextureWriter.create(settings, model, true, -1);
		settings.preProcessAfterTexture(model);
		
		Stream stream=settings.stream;
		
		OutputStream os=stream.openOut();
		try
		{
			settings.fireStreamAccess_(stream);
			
			if(settings.motionsDir!=null)
			{
				// The model keeps its motions when a motion file could not be written.
				boolean motionsWritten=true;
				// Runs from the last index down, so removing animation i does not shift the
				// indices still to be visited.
				for(int i=model.getNumAnimations()-1; i>=0; --i)
				{
					Animation animation=model.getAnimation(i);
					Motion m;
					if((m=ModelUtil.extractMotion(model, animation))==null)continue;
					
					String name=new Stream(animation.name).getName();
					// The file is named from Stream.getName of the animation name, with .jaf
					// appended.
					Stream motionStream=new Stream(settings.motionsDir.getPath(), name+"."+"JAF".toLowerCase());
					
					WriterSettings motionSettings=new WriterSettings();
					motionSettings.stream=motionStream;
					motionSettings.useLzmaCompression=settings.useLzmaCompression;
					motionSettings.key=settings.key;
					
					try
					{
						JafWriter writer=new JafWriter();
						writer.write(m, motionSettings);
						settings.motionsOut.add(motionSettings.stream);
						// Only an animation whose motion file is written leaves the model.
						model.removeAnimation(i);
					}
					catch(Throwable e)
					{
						Log.printStack(e);
						motionsWritten=false;
					}
				}
				
				if(motionsWritten)ModelUtil.removeMotions(model);
			}
			
			write(model,  settings, os).close();
		}
		finally
		{
			try
			{
				os.close();
			}
			finally
			{
				os=null;
			}
		}
		
		// Waits, after the model file is closed, for any textures TextureWriter may still be
		// writing asynchronously.
		textureWriter.waitAsync();
	}
	
	protected static final OutputStream write(Model model,  ModelWriterSettings settings, OutputStream os) throws IOException
	{
		os=wrapOS(os, "JMF", settings.useLzmaCompression, settings.key, (byte)0);
		model.write(new ByteOutputStream(os));
		
		os.flush();
		return os;
	}
	
	protected static final OutputStream wrapOS(OutputStream os, String ext, boolean useLzmaCompression, byte[] key, byte compressionAlgo) throws IOException
	{
		// Data passes through the returned buffer, then lzma if enabled, then the key stream, then
		// this buffer into os; the header goes straight to os.
		OutputStream out=new BufferedOutputStream(os);
		
		// flags: 1 = lzma, 2 = key, 4 = key with reversed bits, bits 3..7 = compression algorithm
		int flags=0;
		if(key!=null)
		{
			if(key.length<=1024)
			{
				// si la clef n'est pas trop grande, on reverse les octets également
				flags|=4;
				out=new XorBitReverseOutputStream(out, key);
			}
			else{flags|=2;out=new XorKeyOutputStream(out, key);}
		}
		
		if(useLzmaCompression)
		{
			try
			{
				Class<?> cls=Class.forName("net.contrapunctus.lzma.LzmaOutputStream"); 
				Constructor<?> constructor=cls.getDeclaredConstructor(OutputStream.class);
				out=(OutputStream)constructor.newInstance(new Object[]{out});
				
				flags|=1;
			}
			catch(Throwable e)
			{
				// A missing lzma library on the classpath surfaces as an IOException.
				throw ParserUtils.toIOException("net.contrapunctus.lzma.LzmaOutputStream not available", e);
			}
		}
		
		// Only the low five bits of the algorithm are kept. Example: a 16-byte key, lzma on and
		// algorithm 1 give 4|1|8 = 13.
		flags|=(compressionAlgo&0x1F)<<3;
		
		// the header is written unencrypted and uncompressed
		os.write(ext.getBytes());
		os.write(flags&0xFF);
		return new BufferedOutputStream(out);
	}
}
