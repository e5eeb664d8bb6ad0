/*
 * Writes a model as a zip archive: the model file bytes go into an entry named model.jmf, followed
 * by one entry per texture from TextureWriter under its reference name. The optimizer steps run
 * around texture creation in the order ModelWriterSettings expects. The archive stream is reported
 * to listeners once it is opened. A texture that fails to copy is logged and skipped, so the
 * archive is still finished with the remaining entries.
 */
package daldador.model.writer.be;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.Model;
import daldador.model.writer.IModelWriter;
import daldador.model.writer.ModelWriterSettings;
import daldador.model.writer.TextureWriter;

public final class JmaWriter implements IModelWriter
{
	public JmaWriter(){}
	
	@Override
	public final void write(Model model, ModelWriterSettings settings) throws IOException
	{
		settings.preProcessBeforeTexture(model);
		TextureWriter textureWriter=TextureWriter.create(settings, model, false, -1);
		settings.preProcessAfterTexture(model);
		Stream stream=settings.stream;
		
		ZipOutputStream zipOutputStream=new ZipOutputStream(stream.openOut());
		try
		{
			settings.fireStreamAccess_(stream);
			
			// With lzma on, the model entry is stored without deflate because its bytes are
			// already lzma-compressed; the level is set again for the textures below.
			if(settings.compressed && !settings.useLzmaCompression)
				zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
			else zipOutputStream.setLevel(Deflater.NO_COMPRESSION);
			
			zipOutputStream.putNextEntry(new ZipEntry("model.jmf"));
			// Written whole before the textures: only closing the model's stream ends its lzma data,
			// and closing it on the zip stream would close that too.
			ByteArrayOutputStream jmf=new ByteArrayOutputStream();
			JmfWriter.write(model, settings, jmf).close();
			jmf.writeTo(zipOutputStream);
			
			/*
			 * Écriture des textures compilées
			 */
			if(settings.compressed)
				zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
			else zipOutputStream.setLevel(Deflater.NO_COMPRESSION);
			
			for(Map.Entry<String, Stream> entry : textureWriter.getTextures())
			{
				String refName=entry.getKey();
				Stream texStream=entry.getValue();
				try
				{
					texStream.open();
					zipOutputStream.putNextEntry(new ZipEntry(refName));
					texStream.copyTo(zipOutputStream);
				}
				catch(Throwable e)
				{
					Log.printStack(e);
				}
				finally{try{texStream.close();}finally{texStream=null;}}
			}
		}
		finally
		{
			try
			{
				zipOutputStream.close();
			}
			finally
			{
				zipOutputStream=null;
				stream=null;
			}
		}
	}
}
