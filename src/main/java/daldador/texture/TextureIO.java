/*
 * Lazily created single instance that hands texture reading and writing to registered ITextureIO
 * classes. Every query builds a fresh instance of each registered class and uses the first one
 * that reports support; since the classes sit in a HashSet, which one wins when several match is
 * not fixed. Classes that fail to instantiate are skipped without notice. readTexture opens the
 * stream, prefers its real stream when that has a path, and closes the stream it was given before
 * returning.
 */
package daldador.texture;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.util.FastVector;

import app.render.ImageIOTextureIO;
import app.render.PsdTextureIO;

public class TextureIO implements ITextureIO
{
	/**
	 * Holds classes, not instances; adding the same class twice leaves one entry.
	 */
	private final HashSet<Class<? extends ITextureIO>> registeredIOClasses = new HashSet<Class<? extends ITextureIO>>();
	
	private static TextureIO instance = null;
	/**
	 * Creates the instance, and so registers the defaults, on the first call only.
	 */
	public static final TextureIO get()
	{
		if(instance == null)
			instance = new TextureIO();
		return instance;
	}
	private TextureIO()
	{
		this.registerDefaults();
	}
	
	private final void registerDefaults()
	{
		// Each default sits in its own try so one that cannot load, for example with a
		// NoClassDefFoundError, which a Throwable catch covers, leaves the others registered.
		try{
			this.register(daldador.texture.Dds.class);
		}catch(Throwable e){
		}
		try{
			this.register(PsdTextureIO.class);
		}catch(Throwable e){
		}
		try{
			this.register(ImageIOTextureIO.class);
		}catch (Throwable t) {
		}

		// Loaders looked up by class name
		String[] loaderNames = new String[] {
				"daldador.texture.Tga", //$NON-NLS-1$
		};

		Class loaderClass = null;
		for (String nextLoader : loaderNames) {
			try {
				// Looked up by name, so an absent class only raises ClassNotFoundException here,
				// which is ignored.
				loaderClass = Class.forName(nextLoader);
				if (loaderClass != null)
				{
					register(loaderClass);
				}
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Adds the specified class to the pool of classes that will be searched in the read and write process.
	 * Returns false if it was already registered, true otherwise.
	 * @see ITextureIO
	 */
	public final boolean register(Class<? extends ITextureIO> loaderClass)
	{
		return registeredIOClasses.add(loaderClass);
	}
	
	/**
	 * Removes the specified class from the pool of classes that will be searched in the read and write process.
	 * Returns false if the provided class wasn't registered, true otherwise.
	 * @see ITextureIO
	 */
	public final boolean unregister(Class<? extends ITextureIO> loaderClass)
	{
		return registeredIOClasses.remove(loaderClass);
	}
	public final boolean isReadSupported(Stream stream)
	{
		Class<? extends ITextureIO> loaderClass;
		ITextureIO loader;
		for(Iterator<Class<? extends ITextureIO>> i = registeredIOClasses.iterator(); i.hasNext();) {
			loaderClass = i.next();
			loader = null;
			try {
				// Needs an accessible no-arg constructor; if construction throws, loader stays
				// null and this class is skipped.
				loader = (ITextureIO) loaderClass.newInstance();
			} catch (Throwable e) {
			}
			if(loader != null && loader.isReadSupported(stream))
				return true;
		}
		return false;
	}
	
	public final ITexture readTexture(Stream stream)
	{
		Stream realStream = null;
		try {
			// If open or getRealStream throws, realStream stays null and the fallback below uses
			// the original stream.
			stream.open();
			realStream = stream.getRealStream();
		} catch (Throwable e) {
		}
		if(realStream == null || realStream.getPath() == null)
		{
			realStream = stream;
		}
		// Tries the real stream first; if no reader accepts it, retries the original stream and
		// reads from that instead.
		ITextureIO loader = findReader(realStream);
		if(loader == null)
		{
			loader = findReader(stream);
			realStream = stream;
		}
		ITexture texture = null;
		if(loader != null)
		{
			try {
				// Any reader failure is logged, and null is returned instead of propagating.
				texture = loader.readTexture(realStream);
			} catch (Throwable e) {
				Log.printStack(e);
			}
		}
		// Reached on every path, since all exceptions above are caught, even when open failed.
		stream.close();
		return texture;
	}
	private final ITextureIO findReader(Stream stream)
	{
		Class<? extends ITextureIO> loaderClass;
		ITextureIO loader;
		for(Iterator<Class<? extends ITextureIO>> i = registeredIOClasses.iterator(); i.hasNext();) {
			loaderClass = i.next();
			loader = null;
			try {
				loader = (ITextureIO) loaderClass.newInstance();
			} catch (Throwable e) {
			}
			if(loader != null && loader.isReadSupported(stream))
				return loader;
		}
		return null;
	}

	public final boolean isWriteSupported(Stream stream)
	{
		Class<? extends ITextureIO> loaderClass;
		ITextureIO loader;
		for(Iterator<Class<? extends ITextureIO>> i = registeredIOClasses.iterator(); i.hasNext();) {
			loaderClass = i.next();
			loader = null;
			try {
				loader = (ITextureIO) loaderClass.newInstance();
			} catch (Throwable e) {
			}
			if(loader != null && loader.isWriteSupported(stream))
				return true;
		}
		return false;
	}
	
	public final void writeTexture(TextureWriterParam writerParam, ITexture texture) throws IOException
	{
		ITextureIO writer = findWriter(writerParam.stream);
		if(writer != null)
		{
			writer.writeTexture(writerParam, texture);
		}else{
			// Unlike reading, a missing writer raises an IOException instead of returning quietly.
			throw new IOException("Not supported: "+writerParam.stream);
		}
	}
	private final ITextureIO findWriter(Stream stream)
	{
		Class<? extends ITextureIO> loaderClass;
		ITextureIO loader;
		for(Iterator<Class<? extends ITextureIO>> i = registeredIOClasses.iterator(); i.hasNext();) {
			loaderClass = i.next();
			loader = null;
			try {
				loader = (ITextureIO) loaderClass.newInstance();
			} catch (Throwable e) {
			}
			if(loader != null && loader.isWriteSupported(stream))
				return loader;
		}
		return null;
	}
	
	public String[] getExtensions(boolean read) {
		final FastVector textureExtensions = new FastVector();

		Class<? extends ITextureIO> loaderClass;
		for(Iterator<Class<? extends ITextureIO>> i = registeredIOClasses.iterator(); i.hasNext();) {
			loaderClass = i.next();
			try {
				ITextureIO loader = (ITextureIO) loaderClass.newInstance();
				// A loader whose construction or extension query throws contributes nothing, and
				// the scan goes on with the remaining classes.
				String[] extensions = loader.getExtensions(read);
				for (String ext : extensions)
				{
					textureExtensions.add(ext);
				}
			} catch (Throwable e) {
			}
		}
		// Sized to the number of extensions collected across all loaders; with none registered,
		// the result is an empty array.
		String[] extensions = new String[textureExtensions.size()];
		textureExtensions.toArray(extensions);
		return extensions;
	}
}
