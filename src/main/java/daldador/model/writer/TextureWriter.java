/*
 * Turns the texture maps of a model's materials into output texture files and points each map at
 * its new texture name. The private constructor parses the option string. The create method drops
 * filtered map types. It then resolves each named map to source files and builds one output entry
 * per distinct map name. An entry is a plain copy, a diffuse map merged with an opacity map, or a
 * processed (possibly cube) texture. When copying is asked for, a background task per entry writes
 * that entry's files. Callers run create first, then waitAsync to finish the copies and delete
 * temp files; getTextures lists the names and streams the entries produce. The name sets, the
 * entry list and the temp file list are shared by every entry built through one writer.
 */
package daldador.model.writer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import daldador.engine.BonzaiEngine;
import daldador.engine.IWorker;
import daldador.engine.Task;
import daldador.engine.TaskQueue;
import daldador.engine.WorkerQueue;
import daldador.io.Finder;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.math.Size;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.material.Map.MapType;
import daldador.model.material.Material;
import daldador.model.util.ModelUtil;
import daldador.texture.Dds;
import daldador.texture.ITexture;
import daldador.texture.TextureID;
import daldador.texture.TextureList;
import daldador.texture.TextureUtils;
import daldador.texture.TextureWriterParam;
import daldador.texture.format.TextureFloat;
import daldador.util.FastVector;

import thirdparty.NormalMapGenerator;

public class TextureWriter
{
	public final ModelWriterSettings settings;
	
	/**
	 * Resolves map file names to streams; it comes from the model's asset manager.
	 */
	private Finder finder;
	/**
	 * Limit on the length of a generated file name; Integer.MAX_VALUE means no limit, and then
	 * path prefixes are also applied.
	 */
	private int maxNameLength;

	final String format;
	final Size maxSize;
	private boolean useDefaultCompression;
	final boolean makePowerOfTwo;
	final boolean removeAlpha;
	private boolean mergeDiffuseAlpha;
	/**
	 * Map types removed from every material before any entry is built; empty unless "-filters=" is
	 * given.
	 */
	private MapType[] filters;
	private String prependPath;
	private boolean rename;
	/**
	 * Output stream name without its extension, used as the name stem when "-rename" is set.
	 */
	private String baseName;

	private boolean useLzmaCompression = false;
	private Object encryptionKey = null;
	
	/**
	 * True when textures can be copied byte for byte; it decides between plain TextureEntry copies
	 * and processed entries.
	 */
	final boolean passThrough;
	
	/**
	 * Every name returned by createOutputName, used to detect clashes and pick a new suffix.
	 */
	private HashSet<String> usedFileNames;
	/**
	 * Bare texture names handed out by registerTextureName; with a length limit, a repeat throws.
	 */
	private HashSet<String> usedTextureNames;
	/**
	 * Entries in the order maps were first seen; lookups by name scan this list in order.
	 */
	private FastVector<OutputEntry> entries;
	/**
	 * Temp files made for encoded textures, deleted by waitAsync.
	 */
	private FastVector<File> tempFiles;
	
	private final IWorker worker;
	private final TaskQueue taskQueue;

	
	/**
	 * Builds the writer, rewrites every material's maps to point at output texture names, and
	 * queues copy tasks when copyFiles is set. Maps whose files cannot all be found are removed
	 * from their material. Two maps with the same name (compared without case) share one entry.
	 */
	public static TextureWriter create(final ModelWriterSettings settings, final Model model, final boolean copyFiles, final int maxNameLength) throws IOException
	{
		final TextureWriter writer = new TextureWriter(settings, model.assets.getTextureFinder(), maxNameLength, settings.textureWriterOptions);
		// The "tex" output format alone takes LZMA compression and the key from the settings;
		// other formats keep the defaults.
		if(writer.format != null && writer.format.equals("tex"))
		{
			writer.useLzmaCompression = settings.useLzmaCompression;
			writer.encryptionKey = settings.key;
		}

		final AssetManager assets = model.assets;
		final HashSet<Material> materials = ModelUtil.listMaterials(model, true);

		// Filtered map types are dropped before any texture is processed
		for (final Material material : materials)
		{
			outerLoop2: for (final Iterator<Map> it = material.maps.iterator(); it.hasNext();)
			{
				final MapType type = it.next().type;
				for (final MapType filtered : writer.filters)
					if (type == filtered)
					{
						it.remove();
						continue outerLoop2;
					}
			}
		}

		for (final Material material : materials)
		{
			// Pass-through keeps each map's files as they are and only renames them through
			// TextureEntry.
			if (writer.passThrough)
			{
				for (final Iterator<Map> it = material.maps.iterator(); it.hasNext();)
				{
					final Map map = it.next();

					TextureEntry entry = null;
					final String mapName = map.getName();
					if (mapName != null)
					{
						// getEntry matches the exact class, so a pass-through lookup never returns
						// a CubemapEntry.
						if ((entry = writer.getEntry(TextureEntry.class, mapName)) == null)
						{
							MapSource mapOrigin = writer.new MapSource(writer.finder, map);
							if (mapOrigin.sources.length > 0)
							{
								entry = writer.new TextureEntry(mapOrigin);
								writer.entries.add(entry);
								map.texture = assets.textures.getTexture(entry.outputName);
							}
						}
						else
						{
							map.texture = assets.textures.getTexture(entry.outputName);
						}
					}

					// A map with no name, or with no resolvable source files, is dropped from the
					// material.
					if (entry == null)
						it.remove();
				}
			}
			else
			{
				MergedAlphaEntry mergedAlpha = null;
				if (writer.mergeDiffuseAlpha)
				{
					final Map diffuse = material.maps.get(MapType.Diffuse);
					final Map opacity = material.maps.get(MapType.Opacity);
					// Merging needs both a diffuse and an opacity map, and each must have a name.
					if (!(diffuse == null || diffuse.getName() == null || opacity == null || opacity.getName() == null))
					{
						final String colorMapName = diffuse.getName();
						final String alphaMapName = opacity.getName();

						if ((mergedAlpha = writer.getMergedAlpha_(colorMapName, alphaMapName)) == null)
						{
							final MapSource diffuse_ = writer.new MapSource(writer.finder, diffuse);
							final MapSource alpha_ = writer.new MapSource(writer.finder, opacity);
							// Each side must resolve to exactly one file, so cube maps (six files)
							// and missing files are never merged.
							if (!(diffuse_.sources.length != 1 || alpha_.sources.length != 1))
							{
								mergedAlpha = writer.new MergedAlphaEntry(diffuse_, alpha_);
								writer.entries.add(mergedAlpha);
								diffuse.texture = assets.textures.getTexture(mergedAlpha.outputName);
							}
						}
						else
						{
							diffuse.texture = assets.textures.getTexture(mergedAlpha.outputName);
						}
					}
				}

				// After a merge, the diffuse texture carries the opacity, so the separate opacity
				// map is removed before the loop below.
				if (mergedAlpha != null)
				{
					material.useDiffuseAlpha = true;
					// An alpha-test flag already set is kept; otherwise the opacity source decides
					// it.
					if (!material.forceAlphaTest)
						material.forceAlphaTest = needsAlphaTest(mergedAlpha.opacitySource.sources[0]);
					material.maps.remove(MapType.Opacity);
				}

				for (final Iterator<Map> it = material.maps.iterator(); it.hasNext();)
				{
					final Map map = it.next();

					if (mergedAlpha != null)
					{
						final MapType type = map.type;
						// The diffuse map already points at the merged texture, so it gets no
						// entry of its own.
						if(type == MapType.Diffuse) continue;
					}

					CubemapEntry cubemap = null;
					final String mapName = map.getName();
					if (mapName != null)
					{
						// In processed mode every map goes through CubemapEntry, whether it is a
						// cube map or a single texture.
						if ((cubemap = writer.getEntry(CubemapEntry.class, mapName)) == null)
						{
							MapSource mapSource = writer.new MapSource(writer.finder, map);
							if (mapSource.sources.length > 0)
							{
								cubemap = writer.new CubemapEntry(mapSource);
								writer.entries.add(cubemap);
								map.texture = assets.textures.getTexture(cubemap.outputName);
							}
						}
						else
						{
							map.texture = assets.textures.getTexture(cubemap.outputName);
						}
					}

					if (cubemap != null)
					{
						// Only an opacity map can set alpha testing here, judged from its first
						// source file.
						if (map.type == MapType.Opacity)
						{
							if (!material.forceAlphaTest)
								material.forceAlphaTest = needsAlphaTest(cubemap.source.sources[0]);
						}
					}
					else
						it.remove();
				}
			}
		}

		if (copyFiles)
		{
			// Files go to the folder of the model's output stream, under each output file's name.
			final String outputLocation = settings.stream.getLocation();
			// Held in a separate local so the anonymous tasks can reach the writer's settings and
			// queue.
			TextureWriter owner = writer;
			for (final OutputEntry entry : writer.entries)
			{
				Task task = new Task()
				{
					@Override
					public final Object process() throws Throwable
					{
						// For merged and processed entries, getOutputFiles encodes textures into
						// temp files at this point, so the work runs on the worker.
						for (OutputFile file : entry.getOutputFiles())
						{
							final String name = file.name;
							final Stream source = file.stream;
							final Stream target = new Stream(outputLocation, name);
							// A file whose source already equals its target is not copied; copy
							// failures are logged and the loop goes on to the next file.
							if (!source.equals(target))
								try
								{
									final OutputStream out = target.openOut();
									owner.settings.fireStreamAccess_(target);
									try
									{
										source.copyTo(out);
									}
									finally
									{
										out.close();
									}
								}
								catch (Throwable e)
								{
									Log.printStack(e);
								}

							// Temp files are removed after their copy, whether or not the copy
							// succeeded.
							if (file.deleteAfterCopy)
							{
								File tmp = new File(source.getPath());
								if (tmp.exists()) tmp.delete();
							}
						}
						
						return Boolean.TRUE;
					}
				};
				// Tasks run asynchronously; waitAsync must be called before the output is relied
				// on.
				owner.taskQueue.queue(task, owner.worker);
			}
		}

		return writer;
	}

	/**
	 * Reads the space-separated option string. For example "-maxSize=512x256 -format=dds
	 * -filters=Normal|Height" gives a 512x256 limit, the dds format and two filtered types. A
	 * parse failure in any option becomes an IOException, and unknown tokens are ignored.
	 */
	private TextureWriter(ModelWriterSettings settings, Finder finder, int maxNameLength, String format) throws IOException
	{
		this.settings = settings;
		this.finder = finder;
		// Zero or a negative value means no limit on name length.
		this.maxNameLength = (maxNameLength > 0 ? maxNameLength : Integer.MAX_VALUE);
		
		
		final IWorker internalWorker = BonzaiEngine.get().getInternalWorker();
		// Uses the engine's internal worker when there is one, otherwise a new WorkerQueue.
		this.worker = (internalWorker != null ? internalWorker : new WorkerQueue());
		this.taskQueue = new TaskQueue();

		Size size = null;
		MapType[] filters = new MapType[0];
		String tformat = null;
		boolean defaultCompression = false, removeAlpha = false, mergeDiffuseAlpha = false, makePowerOfTwo = false;
		String prependPath = null;
		boolean rename = false;
		
		if (format != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(format);
			while (tokenizer.hasMoreTokens())
			{
				final String s = tokenizer.nextToken();
				try
				{
					if (s.startsWith("-maxSize="))
					{
						// The text after the 9-character "-maxSize=" prefix must hold two integers
						// split by 'x'; a missing height throws, and the error is reported as an
						// unrecognized argument.
						final String temp = s.substring(9);
						StringTokenizer t = new StringTokenizer(temp, "x");
						int xx = Integer.parseInt(t.nextToken());
						int yy = Integer.parseInt(t.nextToken());
						size = new Size(xx, yy);
					}
					else if (s.equals("-defaultCompression"))
					{
						defaultCompression = true;
					}
					else if (s.equals("-maxPowTwo"))
					{
						makePowerOfTwo = true;
					}
					else if (s.startsWith("-filters="))
					{
						final String temp = s.substring(9);
						StringTokenizer t = new StringTokenizer(temp, "|");
						FastVector<MapType> list = new FastVector<MapType>();
						while (t.hasMoreTokens())
						{
							final String ts = t.nextToken();
							// MapType is an enum, so an unknown name makes valueOf throw, and the
							// catch below turns that into an IOException.
							final MapType type = MapType.valueOf(ts);
							if (type != null) list.add(type);
						}
						filters = new MapType[list.size()];
						list.toArray(filters);
					}
					else if (s.startsWith("-format="))
					{
						final String temp = s.substring(8);
						tformat = temp;
					}
					else if (s.startsWith("-removeAlpha="))
					{
						// Any value other than "off", including an empty one, turns the option on;
						// "-mergeDiffuseAlpha=" works the same way.
						final String temp = s.substring(13);
						removeAlpha = !temp.equals("off");
					}
					else if (s.startsWith("-mergeDiffuseAlpha="))
					{
						final String temp = s.substring(19);
						mergeDiffuseAlpha = !temp.equals("off");
					}
					else if (s.startsWith("-prependPath="))
					{
						final String temp = s.substring(13);
						prependPath = temp;
					}
					else if (s.startsWith("-rename"))
					{
						// Matched by prefix, so any token that starts with "-rename" sets it.
						rename = true;
					}
				}
				catch (Throwable e)
				{
					throw ParserUtils.toIOException("Unrecognized argument", e);
				}
			}
		}

		String name = settings.stream.getName();
		String ext = settings.stream.getExtension();
		// Strips the extension and its dot, for example "car.obj" becomes "car".
		if (ext.length() > 0) name = name.substring(0, name.length() - ext.length() - 1);
		
		this.makePowerOfTwo = makePowerOfTwo;
		this.maxSize = (size != null ? size.clone() : null);
		this.format = tformat;
		this.removeAlpha = removeAlpha;
		this.mergeDiffuseAlpha = mergeDiffuseAlpha;
		this.filters = filters;
		this.useDefaultCompression = defaultCompression;
		this.prependPath = prependPath;
		this.rename = rename;
		this.baseName = name;
		
		this.usedFileNames = new HashSet<String>();
		this.usedTextureNames = new HashSet<String>();
		this.entries = new FastVector<OutputEntry>();
		this.tempFiles = new FastVector<File>();
		
		// Textures are copied unchanged only when nothing would alter them. makePowerOfTwo alone
		// also turns pass-through off.
		this.passThrough = (this.format == null && this.maxSize == null && !removeAlpha && !mergeDiffuseAlpha && !makePowerOfTwo);
		
	}

	/**
	 * Blocks until every queued copy task has finished, then deletes all temp files made so far.
	 * This includes temp files made by getTextures calls.
	 */
	public final void waitAsync()
	{
		this.taskQueue.waitQueueEmpty();
		
		for(int i = 0; i<this.tempFiles.size(); i++)
		{
			this.tempFiles.get(i).delete();
		}
		this.tempFiles.clear();
	}
	
	/**
	 * Maps each output file name to its stream, so a later file with the same name replaces an
	 * earlier one. Merged and processed entries encode their textures again on every call.
	 */
	public final Iterable<java.util.Map.Entry<String, Stream>> getTextures()
	{
		final HashMap<String, Stream> map = new HashMap<String, Stream>();
		for (final OutputEntry entry : this.entries)
		{
			for (final OutputFile file : entry.getOutputFiles())
				map.put(file.name, file.stream);
		}
		return map.entrySet();
	}

	/**
	 * Finds the first entry of exactly the given class whose map name equals the given name,
	 * ignoring case; returns null if none.
	 */
	@SuppressWarnings("unchecked")
	private <T extends TextureEntry> T getEntry(final Class<T> cls, final String name)
	{
		for (final OutputEntry entry : this.entries)
			if (entry.getClass() == cls)
			{
				final T t = (T) entry;
				if (t.name.equalsIgnoreCase(name)) return t;
			}
		return null;
	}

	/**
	 * Reads the texture through the full processing path, so resizing and alpha removal apply. An
	 * unreadable texture gives false; any alpha mode other than AlphaBlend gives true.
	 */
	private static boolean needsAlphaTest(final TextureSource source)
	{
		ITexture texture = source.getTexture();
		if (texture == null)
			return false;
		else
		{
			if (texture.getAlphaChannelMode(5) != TextureID.AlphaChannelMode.AlphaBlend)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Finds a merged entry only when both the diffuse and the opacity names match, ignoring case.
	 */
	private MergedAlphaEntry getMergedAlpha_(final String name, final String alphaName)
	{
		for (final OutputEntry existingEntry : this.entries)
			if (existingEntry.getClass() == MergedAlphaEntry.class)
			{
				final MergedAlphaEntry entry = (MergedAlphaEntry) existingEntry;
				if (entry.name.equalsIgnoreCase(name) && entry.alphaName.equalsIgnoreCase(alphaName)) return entry;
			}
		return null;
	}

	/**
	 * The source files behind one material map, with flags taken from the map type and name
	 * markers. An empty sources array means the map could not be resolved.
	 */
	final class MapSource
	{
		final String name;
		final boolean isAlphaMap, isHeightMap, isCubemap, isNormalMap;
		final MapType type;
		final TextureSource[] sources;
		String cubemapOutputName;
		
		public MapSource(final Finder finder, final Map map)
		{
			this.type = map.type;
			this.name = map.getName();
			// Diffuse and opacity maps keep their alpha channel when "-removeAlpha" is set.
			this.isAlphaMap = map.type == MapType.Diffuse || map.type == MapType.Opacity;
			this.isHeightMap = map.type == MapType.Height;
			this.isCubemap = this.name.endsWith("#CUBE#");
			this.isNormalMap = map.type == MapType.Normal;
			// A "#DOT3#" marker, not the map type, decides whether the sources are converted to
			// dot3.
			final boolean dot3 = this.name.endsWith("#DOT3#");

			FastVector<TextureSource> list = new FastVector<TextureSource>();
			// A cube map name yields six file names; other names yield one.
			for (final String fileName : TextureList.mapNameToFileName(this.name))
			{
				Stream in = null;
				if ((in = finder.find(fileName)) != null)
					list.add(new TextureSource(this, in, dot3));
				else
				{
					Log.println("Map does not exists: " + fileName);
					// One missing file discards every source already found, so the map is either
					// fully resolved or empty.
					list.clear();
					break;
				}
			}

			this.sources = new TextureSource[list.size()];
			list.toArray(this.sources);
			this.cubemapOutputName = null;
		}
	}

	/**
	 * One source file of a map, plus the output path that TextureEntry assigns to it.
	 */
	final class TextureSource
	{
		final Stream stream;
		String outputPath;
		private MapSource owner;
		private boolean isNormalMap;
		private TextureWriter writer;

		public TextureSource(final MapSource owner, final Stream stream, final boolean isNormalMap)
		{
			this.writer = TextureWriter.this;
			this.owner = owner;
			this.stream = stream;
			this.isNormalMap = isNormalMap;
		}

		/**
		 * Reads the file and applies the writer's processing in a fixed order: size clamp,
		 * power-of-two resize, height-map channel reduction, alpha removal, then dot3 conversion.
		 * Each axis is clamped on its own, so a 1024x300 texture with a 512x512 limit becomes
		 * 512x300. Returns null when the file cannot be read.
		 */
		public final ITexture getTexture()
		{
			ITexture td = readTexture(this.stream);
			if (td == null) return null;
			if (this.writer.maxSize != null)
				if ((td.getWidth() > this.writer.maxSize.getWidth() || td.getHeight() > this.writer.maxSize.getHeight()))
					td = TextureUtils.resize(td, MathFunc.min(td.getWidth(), this.writer.maxSize.getWidth()), MathFunc.min(td.getHeight(), this.writer.maxSize.getHeight()));

			if (this.writer.makePowerOfTwo)
			{
				final int newWidth = MathFunc.nearestPowerOfTwo(td.getWidth());
				final int newHeight = MathFunc.nearestPowerOfTwo(td.getHeight());
				if (newWidth != td.getWidth() || newHeight != td.getHeight())
					td = TextureUtils.resize(td, newWidth, newHeight);
			}

			// Height maps keep one channel from three, or two from four.
			if (this.owner.isHeightMap && td.getNumChannels() > 2)
				switch (td.getNumChannels())
				{
					case 3:
					{
						td = TextureUtils.reduce(td, 1);
						break;
					}
					case 4:
					{
						td = TextureUtils.reduce(td, 2);
						break;
					}
				}

			// Two channels reduce to one and four reduce to three; float textures with four
			// channels keep their alpha.
			if (this.writer.removeAlpha && !this.owner.isAlphaMap && td.hasAlpha())
			{
				final boolean isFloat = (td instanceof TextureFloat);
				switch (td.getNumChannels())
				{
					case 2:
					{
						td = TextureUtils.reduce(td, 1);
						break;
					}
					case 4:
					{
						if (!isFloat) td = TextureUtils.reduce(td, 3);
						break;
					}
				}
			}

			if (this.isNormalMap)
			{
				td = NormalMapGenerator.convertToDot3(td, 0, false);
			}

			return td;
		}
	}

	/**
	 * A name plus the stream holding its data; deleteAfterCopy marks temp files that the copy task
	 * removes.
	 */
	public static final class OutputFile
	{
		public final String name;
		public final Stream stream;
		public final boolean deleteAfterCopy;
		
		public OutputFile(final String name, final Stream stream, final boolean deleteAfterCopy)
		{
			this.name = name;
			this.stream = stream;
			this.deleteAfterCopy = deleteAfterCopy;
		}
	}

	/**
	 * Produces the files one entry contributes; implementations may read and encode textures on
	 * each call.
	 */
	public interface OutputEntry
	{
		FastVector<OutputFile> getOutputFiles();
	}

	/**
	 * Output for one map. Used directly, it copies the source files unchanged under a generated
	 * name; as CubemapEntry, it encodes them.
	 */
	class TextureEntry implements OutputEntry
	{
		protected final String name;
		protected final String outputName;
		protected final MapSource source;

		/**
		 * Builds the output name, then gives every source file its registered name. A cube map
		 * must have exactly six sources and anything else exactly one, otherwise
		 * IllegalStateException is thrown.
		 */
		public TextureEntry(final MapSource source)
		{
			this.name = source.name;
			this.source = source;

			String s = this.name;
			// In pass-through, the name takes the extension of the stream the source actually
			// resolves to, so a map named "wood.tga" backed by a ".png" file is written as
			// "wood.png". Errors are logged and leave the name unchanged.
			if (TextureWriter.this.passThrough)
			{
				final Stream in = source.sources[0].stream;
				try
				{
					in.open(true);
					final Stream from = in.getRealStream();
					if(from != null)
					{
						final String fromExt = in.getExtension();
						final String toExt = from.getExtension();
						if (!fromExt.equalsIgnoreCase(toExt)) s = new Stream(s).withExtension(toExt).getPath();
					}
				}
				catch (Throwable e)
				{
					Log.printStack(e);
				}
				finally
				{
					in.close();
				}
			}

			// Only "dds" and "tex" output (any case) can hold a whole cube map in one file.
			final boolean isDds = (TextureWriter.this.format != null && (TextureWriter.this.format.equalsIgnoreCase("dds") || TextureWriter.this.format.equalsIgnoreCase("tex")));
			this.outputName = TextureWriter.createOutputName(TextureWriter.this, s, source.type, false, !TextureWriter.this.passThrough && source.isCubemap && isDds, !TextureWriter.this.passThrough);
			
			
			if (source.isCubemap)
			{
				if (source.sources.length != 6)
					throw new IllegalStateException();
				
				// For a single-file cube map only cubemapOutputName is set; the per-face output
				// paths stay null.
				if (isDds)
				{
					source.cubemapOutputName = TextureWriter.registerTextureName(TextureWriter.this, this.outputName);
					return;
				}
				
				// Cuts the six-character "#CUBE#" marker, for example "sky.png#CUBE#" becomes
				// "sky.png", which then gets a face suffix per index.
				final String baseName = this.outputName.substring(0, this.outputName.length() - 6);
				for (int j = 0; j < 6; j++)
				{
					final String cubemapName = cubemapFileName(baseName, j);
					final String name_ = TextureWriter.registerTextureName(TextureWriter.this, cubemapName);
					source.sources[j].outputPath = name_;
				}
			}
			else
			{
				if (source.sources.length != 1)
					throw new IllegalStateException();
				source.sources[0].outputPath = TextureWriter.registerTextureName(TextureWriter.this, this.outputName);
			}
		}
		
		@Override
		public FastVector<OutputFile> getOutputFiles()
		{
			FastVector<OutputFile> out = new FastVector<OutputFile>();
			for (int i = 0; i < this.source.sources.length; i++)
			{
				final TextureSource tsource = this.source.sources[i];
				out.add(new OutputFile(tsource.outputPath, tsource.stream, false));
			}
			
			return out;
		}
	}

	/**
	 * A diffuse texture whose alpha channel is built from an opacity texture, written as one file
	 * named after the diffuse map with a "_da" suffix, for example "wood_da.dds" in dds format.
	 */
	class MergedAlphaEntry implements OutputEntry
	{
		final String name, alphaName, outputName;
		private String outputPath;
		private MapSource diffuseSource;
		final MapSource opacitySource;
		private TextureWriter writer;

		public MergedAlphaEntry(final MapSource diffuseSource, final MapSource opacitySource)
		{
			this.writer = TextureWriter.this;
			this.name = diffuseSource.name;
			this.alphaName = opacitySource.name;
			this.diffuseSource = diffuseSource;
			this.opacitySource = opacitySource;
			this.outputName = TextureWriter.createOutputName(this.writer, diffuseSource.name, MapType.Diffuse, true, false,
					!this.writer.passThrough);
			
			this.outputPath = TextureWriter.registerTextureName(this.writer, this.outputName);
		}

		/**
		 * Reads both textures, gives the color texture an alpha channel, clamps and resizes it
		 * like TextureSource does, and scales the alpha texture to the same size. It then passes
		 * both to TextureUtils.copyRToA and encodes the result into a temp file. Any read,
		 * temp-file or write failure returns an empty list.
		 */
		@Override
		public final FastVector<OutputFile> getOutputFiles()
		{
			FastVector<OutputFile> out = new FastVector<OutputFile>();
			
			ITexture color = TextureWriter.readTexture(this.diffuseSource.sources[0].stream);
			ITexture alpha = TextureWriter.readTexture(this.opacitySource.sources[0].stream);
			if (color == null || alpha == null)
			{
				return out;
			}

			color = TextureWriter.ensureAlphaChannel(color);
			if (this.writer.maxSize != null)
				if ((color.getWidth() > this.writer.maxSize.getWidth() || color.getHeight() > this.writer.maxSize.getHeight()))
					color = TextureUtils.resize(color, MathFunc.min(color.getWidth(), this.writer.maxSize.getWidth()), MathFunc.min(color.getHeight(), this.writer.maxSize.getHeight()));

			if (this.writer.makePowerOfTwo)
			{
				final int newWidth = MathFunc.nearestPowerOfTwo(color.getWidth());
				final int newHeight = MathFunc.nearestPowerOfTwo(color.getHeight());
				if (newWidth != color.getWidth() || newHeight != color.getHeight()) color = TextureUtils.resize(color, newWidth, newHeight);
			}

			// The alpha texture is always scaled to match the color texture, which has already
			// been resized.
			alpha = TextureUtils.resize(alpha, color.getWidth(), color.getHeight());

			TextureUtils.copyRToA(color, alpha);
			
			File temp = this.writer.createTempTextureFile(this.outputPath);
			if(temp == null)
				return out;

			final Stream stream = new Stream(temp.getAbsolutePath());
			TextureWriterParam param = createWriterParam(this.writer, stream);

			try
			{
				BonzaiEngine.get().getTextureIO().writeTexture(param, color);
			}
			catch (IOException e)
			{
				Log.printStack(e);
				
				return out;
			}
			
			// Marked for deletion because the stream is a temp file owned by this writer.
			out.add(new OutputFile(this.outputPath, stream, true));
			return out;
		}
	}

	/**
	 * Processed output for a map. A cube map in dds or tex format is encoded as one file; anything
	 * else is encoded one file per source.
	 */
	class CubemapEntry extends TextureEntry
	{
		private TextureWriter writer;

		public CubemapEntry(final MapSource source)
		{
			super(source);
			this.writer = TextureWriter.this;
		}

		@Override
		public final FastVector<OutputFile> getOutputFiles()
		{
			FastVector<OutputFile> out = new FastVector<OutputFile>();
			
			// A non-null cubemapOutputName is set only for dds or tex cube maps.
			if (this.source.cubemapOutputName != null)
			{
				// Any face that cannot be read gives an empty list, so a partial cube map is never
				// written.
				ITexture[] tds = new ITexture[6];
				for (int i = 0; i < this.source.sources.length; i++)
					if ((tds[i] = this.source.sources[i].getTexture()) == null)
						return out;
				final ITexture td = TextureUtils.cubemap(tds);
				// The faces were read bottom-first; a .dds cube map keeps them top-first.
				td.flip(false, true);

				File temp = this.writer.createTempTextureFile(this.source.cubemapOutputName);
				if(temp == null)
					return out;

				final Stream stream = new Stream(temp.getAbsolutePath());
				TextureWriterParam param = createWriterParam(this.writer, stream);
				// Maps of the Normal type are written in ATI2 dds format.
				if (this.source.isNormalMap) param.ddsFormat = Dds.DdsFormat.ATI2;

				try
				{
					BonzaiEngine.get().getTextureIO().writeTexture(param, td);
				}
				catch (IOException e)
				{
					Log.printStack(e);
					return out;
				}

				out.add(new OutputFile(this.source.cubemapOutputName, stream, true));
				
				return out;
			}

			for (int i = 0; i < this.source.sources.length; i++)
			{
				final TextureSource tsource = this.source.sources[i];
				final ITexture td = tsource.getTexture();

				File temp = (td == null ? null : this.writer.createTempTextureFile(tsource.outputPath));
				// A face that cannot be read, or whose temp file or encoding fails, is skipped, and
				// the other faces are still returned.
				if(temp == null)
					continue;
				
				final Stream stream = new Stream(temp.getAbsolutePath());
				TextureWriterParam param = createWriterParam(this.writer, stream);
				if (this.source.isNormalMap) param.ddsFormat = Dds.DdsFormat.ATI2;
				
				try
				{
					BonzaiEngine.get().getTextureIO().writeTexture(param, td);
				}
				catch (IOException e)
				{
					Log.printStack(e);
					continue;
				}

				out.add(new OutputFile(tsource.outputPath, stream, true));
			}
			
			return out;
		}
	}

	/**
	 * Inserts the face suffix for index j before the extension, for example "sky.png" becomes
	 * "sky" + CUBEMAP_SUFFIXE[j] + ".png".
	 */
	private static String cubemapFileName(final String name, final int j)
	{
		final Stream stream = new Stream(name);
		final String ext = stream.getExtension();
		return name.substring(0, name.length() - ext.length() - 1) + TextureList.CUBEMAP_SUFFIXE[j] + "." + ext;
	}

	/**
	 * Copies the writer's compression flags and key onto new write parameters for the given
	 * stream.
	 */
	private static TextureWriterParam createWriterParam(final TextureWriter writer, final Stream stream)
	{
		TextureWriterParam param = new TextureWriterParam(stream);
		param.useDefaultCompression = writer.useDefaultCompression;
		param.useLzmaCompression = writer.useLzmaCompression;
		param.encryptionKey = (byte[]) writer.encryptionKey;
		
		return param;
	}
	
	/**
	 * Returns the texture unchanged if it already has alpha, otherwise a copy with an alpha
	 * channel added.
	 */
	private static ITexture ensureAlphaChannel(final ITexture td)
	{
		if (td.hasAlpha()) return td;
		return TextureUtils.addAlphaChannel(td);
	}

	/**
	 * Makes a temp file named after the output file and records it for deletion by waitAsync;
	 * returns null after logging if creation fails.
	 */
	private final File createTempTextureFile(String fileName)
	{
		final Stream stream = new Stream(fileName);
		String ext = "." + stream.getExtension();
		// File.createTempFile rejects prefixes shorter than three characters, so short names such
		// as "d" get random digits from 0 to 8 appended.
		String fName = stream.getName().substring(0, stream.getName().length() - ext.length());
		// Pad prefix and suffix with random digits so they are at least three characters long
		while (fName.length() < 3)
			fName += (int)(Math.random()*9);
		while (ext.length() < 3)
			ext += (int)(Math.random()*9);
		
		try
		{
			final File file = File.createTempFile(fName, ext);
			this.tempFiles.add(file);
			return file;
			
		}
		catch (Exception e)
		{
			Log.printStack(e);
		}
		
		return null;
	}
	
	private static ITexture readTexture(final Stream stream)
	{
		return BonzaiEngine.get().getTextureIO().readTexture(stream);
	}

	/**
	 * Builds a unique output name. For example, "tex/wood.png" with format "dds" and no renaming
	 * or limit gives "wood" joined to the location "tex", plus ".dds". Marker suffixes decide the
	 * extra text: "#CUBE#" becomes "_c3" when merged_cubemap is set, and "#DOT3#" becomes "_n"
	 * when merged_normalmap is set. Otherwise the marker stays on the extension. merged adds "da".
	 */
	private static String createOutputName(final TextureWriter writer, String s, final MapType type, final boolean merged,
			final boolean merged_cubemap, final boolean merged_normalmap)
	{
		String path = null;
		
		Stream stream = new Stream(s);
		
		String sPath = null;
		// A source name with a folder keeps that folder apart, and it is re-applied only when
		// names are unlimited.
		if ((sPath = stream.getLocation()).length() > 0)
		{
			path = sPath;
			s = stream.getName();
		}

		String suffix1 = null, suffix2 = null;
		if (s.endsWith("#CUBE#"))
		{
			s = s.substring(0, s.length() - 6);
			if (merged_cubemap)
				suffix1 = "_c3";
			else
				suffix2 = "#CUBE#";
		}
		if (s.endsWith("#DOT3#"))
		{
			s = s.substring(0, s.length() - 6);
			if (merged_normalmap)
				suffix1 = "_n";
			else
				suffix2 = "#DOT3#";
		}
		
		if (merged)
		{
			if (suffix1 != null)
				suffix1 += "da";
			else
				suffix1 = "_da";
		}

		// The original extension is used only when no output format is set.
		final String ext1 = new Stream(s).getExtension();
		String ext = ".";
		if (writer.format != null)
			ext += writer.format;
		else
			ext += ext1;
		if (suffix2 != null) ext += suffix2;

		// Room left for the stem once the extension is counted, for example 12 - ".dds".length() =
		// 8.
		final int maxNameLength2 = writer.maxNameLength - ext.length();
		String name2Split = null;
		int i = 0;
		int j = 0;
		boolean hasIncrease = false;
		// Without renaming, the stem is the source name minus its extension, plus any suffix. A
		// suffix enables the collision counter below.
		if (writer.rename == false)
		{
			name2Split = s.substring(0, s.length() - ext1.length() - 1);
			if (suffix1 != null)
			{
				name2Split += suffix1;
				hasIncrease = true;
			}
		}
		else
		{
			// With renaming, the stem is the model's base name, a type letter and a counter. For
			// example a Normal map of "car" gives "car-n-0"; a type not listed throws.
			name2Split = writer.baseName;
			String tmpName;
			switch (type)
			{
			case Diffuse:
			case Diffuse2: tmpName = "d"; break;
			case Normal: tmpName = "n"; break;
			case Height: tmpName = "h"; break;
			case Opacity: tmpName = "a"; break;
			case Reflect:
			case Refract: tmpName = "env"; break;
			case Specular: tmpName = "s"; break;
			case Shininess: tmpName = "shine"; break;
			case Glossiness: tmpName = "gloss"; break;
			default: throw new RuntimeException();
			}
			name2Split += "-" + tmpName + "-";
			i++;
			name2Split += 0;
			hasIncrease = true;
		}
		
		
		// Under a length limit the stem is cut to fit and no folder is prefixed; a stem that
		// needed cutting can also take a counter.
		if (writer.maxNameLength != Integer.MAX_VALUE)
		{
			hasIncrease = hasIncrease || (name2Split.length() > maxNameLength2);
			name2Split = writer.truncateName(name2Split, maxNameLength2);
		}
		else
		{
			if (path != null)
				name2Split = new Stream(path, name2Split).getPath();
			if (writer.prependPath != null)
				name2Split = new Stream(writer.prependPath, name2Split).getPath();
		}
		
		// On a clash, renamed stems count up after the last '-' ("car-n-0" becomes "car-n-1", then
		// "car-n-2"). Other stems that allow a counter replace their last character ("wood_da"
		// becomes "wood_d0", then "wood_d1"). Any other clash keeps the duplicate name.
		while (writer.usedFileNames.contains(name2Split))
		{
			if (writer.rename)
			{
				name2Split = name2Split.substring(0, name2Split.lastIndexOf("-") + 1) + i;
				name2Split = writer.truncateName(name2Split, maxNameLength2);
				i++;
			}
			else if (hasIncrease)
				name2Split = name2Split.substring(0, name2Split.length() - 1) + (j++);
			else
				break;
		}

		writer.usedFileNames.add(name2Split);
		s = name2Split+ext;
		
		return s;
	}

	/**
	 * Strips any marker and folder to get the bare texture name and records it. Under a length
	 * limit a repeated name throws IllegalStateException; without one, repeats are allowed.
	 */
	private static String registerTextureName(final TextureWriter writer, String name)
	{
		if (name.endsWith("#CUBE#"))
			name = name.substring(0, name.length() - 6);
		if (name.endsWith("#DOT3#"))
			name = name.substring(0, name.length() - 6);
		name = new Stream(name).getName();
		
		if (writer.maxNameLength != Integer.MAX_VALUE && writer.usedTextureNames.contains(name)) throw new IllegalStateException();
		writer.usedTextureNames.add(name);
		return name;
	}

	/**
	 * Shortens a name by the overflow only when a limit is set. Without renaming, the tail is cut.
	 * With renaming, characters are taken from just before the first '-': "longmodel-d-0" with a
	 * length of 8 loses 5 and becomes "long-d-0".
	 */
	private final String truncateName(String name, final int nameLength)
	{
		if (this.maxNameLength != Integer.MAX_VALUE)
		{
			final int diff = name.length() - nameLength;
			if (diff > 0)
			{
				if (this.rename == false)
					name = name.substring(0, nameLength);
				else
				{
					int index = name.indexOf("-");
					name = name.substring(0, index - diff) + name.substring(index, name.length());
				}
			}
		}
		return name;
	}

}
