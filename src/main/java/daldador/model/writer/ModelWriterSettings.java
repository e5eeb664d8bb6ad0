/*
 * Holds the options for writing a model: compression, an optional Optimizer, texture writer
 * options as one argument string, and where extracted motions go, plus which motion streams were
 * written. Writers call preProcessBeforeTexture, then create their textures, then call
 * preProcessAfterTexture. Writers report each output stream they open to the registered listeners
 * through fireStreamAccess_.
 */
package daldador.model.writer;

import daldador.io.IStreamAccessListener;
import daldador.io.Stream;
import daldador.math.Size;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.util.Optimizer;
import daldador.util.FastVector;

public class ModelWriterSettings extends WriterSettings
{
	// format=<ext>
	// maxPowTwo
	// maxSize=<w>x<h>
	// removeAlpha=on|off
	// mergeDiffuseAlpha=on|off
	// filters=<MapType>|<MapType>|..
	// prependPath=<chemin à rajouter sur les textures>
	// rename
	// defaultCompression
	public static final String ARG_FORMAT="-format=";
	public static final String ARG_DEFAULT_COMPRESSION="-defaultCompression";
	public static final String ARG_SIZE_POW_TWO="-maxPowTwo";
	public static final String ARG_MAX_SIZE="-maxSize=";
	public static final String ARG_FILTERS="-filters=";
	public static final String ARG_REMOVE_ALPHA="-removeAlpha=";
	public static final String ARG_MERGE_DIFFUSE_ALPHA="-mergeDiffuseAlpha=";
	public static final String ARG_PREPEND_PATH="-prependPath=";
	public static final String ARG_RENAME_FILE="-rename";
	
	/**
	 * Read by the archive writer: when true and lzma is off, the model entry is deflated; textures
	 * are deflated whenever this is true.
	 */
	public boolean compressed=true;
	public Optimizer optimizer=null;
	public String textureWriterOptions=null;
	/**
	 * When set, the model file writer saves each extractable animation as a motion file in this
	 * directory, and motionsOut collects the streams that were written.
	 */
	public Stream motionsDir=null;
	public final FastVector<Stream> motionsOut=new FastVector<Stream>();
	
	private final FastVector<IStreamAccessListener> streamListeners=new FastVector<IStreamAccessListener>(0);
	
	@Override
	public ModelWriterSettings clone()
	{
		// The copy shares the listener objects and the key array, clones the stream, optimizer and
		// motions directory, and starts with an empty motionsOut.
		ModelWriterSettings clone=new ModelWriterSettings();
		clone.stream=this.stream==null?null:this.stream.clone();
		clone.compressed=this.compressed;
		clone.useLzmaCompression=this.useLzmaCompression;
		clone.key=this.key;
		clone.streamListeners.addAll(streamListeners);
		clone.optimizer=this.optimizer==null?null:this.optimizer.clone();
		clone.textureWriterOptions=this.textureWriterOptions;
		clone.motionsDir=this.motionsDir==null?null:this.motionsDir.clone();
		return clone;
	}
	
	public final void addStreamListener(IStreamAccessListener listener)
	{
		this.streamListeners.add(listener);
	}
	
	public final void fireStreamAccess_(Stream stream)
	{
		for(IStreamAccessListener listener : streamListeners)
			listener.onStreamAccess(stream);
	}
	
	public final void setTextureWriterOptions(
			String format,
			boolean defaultCompression,
			boolean maxPowTwo,
			Size maxSize,
			boolean removeAlpha,
			boolean mergeDiffuseAlpha,
			Map.MapType[] filters,
			String prependPath,
			boolean rename
		)
	{
		// Each option is prefixed with a space, so the result starts with one, and removeAlpha and
		// mergeDiffuseAlpha are always written. Example: format png with only maxPowTwo set gives
		// " -format=png -maxPowTwo -removeAlpha=off -mergeDiffuseAlpha=off".
		String options="";
		
		if(format!=null)
			options+=" "+ARG_FORMAT+format;
		
		if(defaultCompression)
			options+=" "+ARG_DEFAULT_COMPRESSION;
		
		if(maxPowTwo)
			options+=" "+ARG_SIZE_POW_TWO;
		
		if(maxSize!=null)
			options+=" "+ARG_MAX_SIZE+""+maxSize.getWidth()+"x"+maxSize.getHeight();
		
		options+=" "+ARG_REMOVE_ALPHA+ (removeAlpha?"on":"off") ;
		options+=" "+ARG_MERGE_DIFFUSE_ALPHA+ (mergeDiffuseAlpha?"on":"off") ;
		
		if(filters!=null && filters.length>0)
		{
			options+=" "+ARG_FILTERS;
			// Each map type is followed by a bar, so two filters give -filters=<type1>|<type2>|
			// with a trailing bar.
			for(Map.MapType filter : filters)
				options+=""+filter+"|";
		}
		
		if(prependPath!=null)
			options+=" "+ARG_PREPEND_PATH+prependPath;
		
		if(rename)
			options+=" "+ARG_RENAME_FILE;
		
		this.textureWriterOptions=options;
	}
	
	public final void preProcessBeforeTexture(Model model)
	{
		if(optimizer==null)return;
		
		// Only the removal of unloaded maps runs here, on a fresh Optimizer, so no other
		// optimization happens before texture creation.
		if(this.optimizer.isRemoveMapNotLoaded())
		{
			Optimizer clone=new Optimizer();
			clone.setRemoveMapNotLoaded(true);
			clone.optimize(model);
		}
	}
	
	public final void preProcessAfterTexture(Model model)
	{
		if(optimizer==null)return;
		
		boolean value=this.optimizer.isRemoveMapNotLoaded();
		// The map removal already ran before the textures, so it is switched off for this pass,
		// and the caller's setting is put back afterwards.
		this.optimizer.setRemoveMapNotLoaded(false);
		this.optimizer.optimize(model);
		this.optimizer.setRemoveMapNotLoaded(value);
	}
}
