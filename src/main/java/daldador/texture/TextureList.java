/*
 * Keeps textures by name as they move from image files or in-memory images, through a pending list
 * of CPU-side images, to GPU texture ids created by the TextureLoader. Callers first read a
 * texture, using readTexture or readAndLoadTexture. Reading resolves its parameters, converts or
 * compresses layers to suit the GL capabilities, and stores a PendingTexture. Later loadTextures
 * or loadTexture uploads it, moves the id into loadedTextures and sets it on the cached Texture
 * handle. Load listeners fire when a handle gains its first id. Names that fail are remembered and
 * skipped until resetFailures is called.
 */
package daldador.texture;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import daldador.engine.BonzaiEngine;
import daldador.io.Finder;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.asset.TextureLibrary;
import daldador.opengl.GLApiExt;
import daldador.opengl.IGL;
import daldador.texture.Dds.DdsFormat;
import daldador.texture.Dds.DdsSwizzling;
import daldador.texture.TextureID.AlphaChannelMode;
import daldador.texture.TextureID.RgbChannelMode;
import daldador.texture.format.TextureByte;
import daldador.util.OnLoadListener;
import daldador.util.SoftHashMap;

import thirdparty.NormalMapGenerator;

public class TextureList implements Iterable<Map.Entry<String, TextureID>>
{
	/**
	 * Name suffixes that select a derived texture: DOT3_EXT builds a normal map from a height map,
	 * CUBEMAP_EXT loads six face files. Both are 6 characters long, which is the length the
	 * substring calls strip.
	 */
	public static final String DOT3_EXT = "#DOT3#";
	public static final String CUBEMAP_EXT = "#CUBE#";
	/**
	 * Face file suffixes, in the order the six cube map layers are read and stored.
	 */
	public static final String[] CUBEMAP_SUFFIXE = { "_posx", "_negx", "_posy", "_negy", "_posz", "_negz" };

	/**
	 * Texture handles by name, handed out by getTexture and registerTexture; loads update these
	 * handles in place.
	 */
	private final SoftHashMap<String, Texture> textureCache = new SoftHashMap<String, Texture>(new ConcurrentHashMap());
	/**
	 * Images that have been read but not yet uploaded, keyed by texture name; an entry is removed
	 * once loadTextureId tries it, whether the upload succeeds or not.
	 */
	private final ConcurrentHashMap<String, PendingTexture> pendingTextures = new ConcurrentHashMap<String, TextureList.PendingTexture>();
	/**
	 * GPU ids of uploaded textures by name; the iterator and get read from here.
	 */
	private final ConcurrentHashMap<String, TextureID> loadedTextures = new ConcurrentHashMap<String, TextureID>();
	private final CopyOnWriteArrayList<OnLoadListener<Texture>> loadListeners = new CopyOnWriteArrayList<OnLoadListener<Texture>>();

	/**
	 * Names whose read or upload failed; readTexture returns false for them and loadTextures skips
	 * them until resetFailures.
	 */
	private final Set<String> failedNames = Collections.synchronizedSet(new HashSet<String>());

	private final TextureLoader textureLoader;
	/**
	 * Capability flags start true and are only refreshed by queryCapabilities, so reads done
	 * before any call that takes an IGL treat every format as supported.
	 */
	private volatile boolean s3tcSupported;
	private volatile boolean normalCompressionSupported;
	private volatile boolean floatSupported;
	private volatile boolean luminanceAlphaSupported;

	private TextureParam defaultTextureParam;
	private TextureLibrary textureLibrary;

	public TextureList(TextureLoader textureLoader)
	{
		this.textureLoader = textureLoader;
		this.s3tcSupported = true;
		this.normalCompressionSupported = true;
		this.floatSupported = true;
		this.luminanceAlphaSupported = true;
	}

	/**
	 * Cherche une {@link Texture} avec le nom spécifié
	 *
	 * @param name defines the name of the texture to search
	 * @return la {@link Texture} contenu dans le jeu de textures
	 */
	public final Texture getTexture(String name)
	{
		// The result is read back from the cache after the put, and the null check below also
		// covers that read.
		Texture texture = textureCache.get(name);
		if(texture == null)
		{
			textureCache.put(name, new Texture(name));
			texture = textureCache.get(name);
		}
		// Always refreshed so a handle created after its texture loaded still receives the current
		// id.
		if(texture != null) refreshTexture(texture);
		return texture;
	}

	/**
	 * Enregistre une {@link Texture texture} dans un jeu de texture
	 *
	 * @param texture defines the {@link Texture} for insert in this {@link TextureList texture slot}
	 */
	public final boolean registerTexture(Texture texture)
	{
		// When the name is already taken the given texture is not stored and false is returned,
		// but it is still refreshed, so it gets the loaded id for that name.
		boolean nameOK = (textureCache.get(texture.name) == null);
		if(nameOK) textureCache.put(texture.name, texture);
		refreshTexture(texture);
		return nameOK;
	}

	private final void refreshTexture(Texture texture)
	{
		// Listeners fire only when the handle goes from no id to an id, not when an existing id is
		// replaced or cleared.
		final TextureID newID = loadedTextures.get(texture.name);
		boolean onLoad = (texture.get() == null && newID != null);
		texture.set(newID);
		if(onLoad) notifyLoadListeners(texture);
	}

	public final boolean readTexture(Finder finder, Texture texture, TextureParam param)
	{
		String name;
		// Returns true at once for a name already pending or loaded, and false for a failed name,
		// so repeated calls never read files again.
		if(finder == null || (name = texture.name) == null) throw new IllegalArgumentException();
		if(pendingTextures.containsKey(name) || loadedTextures.containsKey(name)) return true;
		else if(failedNames.contains(name)) return false;

		ITexture[] swArray = null;
		String path = name;
		boolean dot3 = false;

		// On regarde si on veut une NMH à partir d'une height map
		if(path.endsWith(DOT3_EXT))
		{
			dot3 = true;
			// Drops "#DOT3#" and reads the height map file under the remaining path; the image is
			// converted after reading.
			path = path.substring(0, path.length()-6);
		}

		// On regarde si on veut une cube map
		boolean cubemap = false;
		// Tested on the full name, so a name ending in "#DOT3#" is never a cube map and the DOT3
		// conversion is applied to single images only.
		if(name.endsWith(CUBEMAP_EXT))
		{
			cubemap = true;
			path = path.substring(0, path.length()-6);
		}

		if(!cubemap)
		{
			swArray = new ITexture[1];
			swArray[0] = readImage(finder, path);
			if(swArray[0] == null) swArray = null;
			else
			{
				if(dot3) swArray[0] = NormalMapGenerator.convertToDot3(swArray[0], 0, false);
			}
		}
		else
		{
			// On charge les 6 images
			swArray = new ITexture[6];
			// Example: "sky.png#CUBE#" gives path "sky.png", ext "png", root "sky", and faces
			// "sky_posx.png" through "sky_negz.png".
			String ext = new Stream(path).getExtension();
			String root = path.substring(0, path.length()-ext.length() - 1);
			swArray[0] = readImage(finder, root + CUBEMAP_SUFFIXE[0] + "." + ext);
			// Each face is read only if the previous one was found; the first missing face makes
			// the whole cube map fail.
			if(swArray[0] == null) swArray = null;
			else
			{
				swArray[1] = readImage(finder, root + CUBEMAP_SUFFIXE[1] + "." + ext);
				if(swArray[1] == null) swArray = null;
				else
				{
					swArray[2] = readImage(finder, root + CUBEMAP_SUFFIXE[2] + "." + ext);
					if(swArray[2] == null) swArray = null;
					else
					{
						swArray[3] = readImage(finder, root + CUBEMAP_SUFFIXE[3] + "." + ext);
						if(swArray[3] == null) swArray = null;
						else
						{
							swArray[4] = readImage(finder, root + CUBEMAP_SUFFIXE[4] + "." + ext);
							if(swArray[4] == null) swArray = null;
							else
							{
								swArray[5] = readImage(finder, root + CUBEMAP_SUFFIXE[5] + "." + ext);
								if(swArray[5] == null) swArray = null;
							}
						}
					}
				}
			}
		}

		// The image readers give rows bottom-first; cube map faces go top-first, as a .dds cube map's.
		if(cubemap && swArray != null) for(ITexture face : swArray) face.flip(false, true);
		if(swArray != null) readTexture(texture, swArray, param);
		else
		{
			// A failed read is remembered so later calls with this name return false without
			// searching again.
			failedNames.add(name);
			Log.printf("Texture not read: %s\n", name);
		}

		return (swArray != null);
	}

	/**
	 * Lit une image déjà en mémoire, sous un nom dérivé de son hashCode.
	 *
	 * @param image defines the {@link ITexture image} to read
	 * @param param defines the {@link TextureParam texture parameters} to initialize the texture
	 */
	public final Texture readTexture(ITexture image, TextureParam param)
	{
		// The name is "0x" followed by the decimal hashCode, e.g. hashCode 255 gives "0x255"; an
		// image with the same hashCode as an earlier one is taken as already pending or loaded
		// only by the file-based overload, while this one reads it again.
		Texture texture = getTexture("0x" + image.hashCode());
		readTexture(texture, new ITexture[]{ image }, param);
		return texture;
	}

	/**
	 * Lit une texture sous forme de tableau d'images en mémoire, sous un nom dérivé du hashCode du tableau.
	 *
	 * @param param {@link TextureParam Les param to initialize the texture}
	 * @param images {@link ITexture Les images} for all the layers of the texture
	 */
	public final Texture readTexture(ITexture[] images, TextureParam param)
	{
		Texture texture = getTexture("0x" + images.hashCode());
		readTexture(texture, images, param);
		return texture;
	}

	/**
	 * Stores the layers as pending under the texture's name, replacing any earlier pending entry.
	 * The layers are converted first if the GL cannot use them and compressed if the parameters
	 * request it. textures must be non-empty with a non-null first layer, since the channel modes
	 * are taken from it.
	 */
	public final void readTexture(Texture texture, ITexture[] textures, TextureParam param)
	{
		boolean convert = false;
		// A first pass decides whether any layer needs converting, so the array is only copied
		// when needed.
		for(ITexture texture2 : textures)
		{
			if(texture2 != null && !isTextureUsable(texture2))
			{
				convert = true;
				break;
			}
		}
		if(convert)
		{
			ITexture[] array = new ITexture[textures.length];
			for(int i=0; i<array.length; i++)
			{
				ITexture texture2 = textures[i];
				if(texture2 != null)
				{
					if(isTextureUsable(texture2)) array[i] = texture2;
					else
					{
						// Uncompressed layers become byte textures with 3 channels, or 4 when the
						// image has alpha; e.g. a 2-channel image without luminance-alpha support
						// becomes 4-channel. Compressed or float layers go through
						// TextureUtils.copy.
						if(TextureUtils.getFormat(texture2) == DdsFormat.NoCompression)
						{
							boolean alpha = texture2.hasAlpha();
							int numChannel = (alpha ? 4 : 3);
							array[i] = new TextureByte(numChannel, texture2.getWidth(),texture2.getHeight(), alpha, texture2.getNumTextures());
							TextureUtils.copy((TextureByte)array[i], texture2);
						}
						else array[i] = TextureUtils.copy(texture2);
					}
				}
			}
			textures = array;
		}

		TextureParam realParam = param;
		String name = texture.name;
		// Parameters come from the argument, else the library entry for this name, else the
		// default, else a new TextureParam.
		if(realParam == null)
		{
			if(textureLibrary != null) realParam = textureLibrary.get(name);
			if(realParam == null)
			{
				if(defaultTextureParam != null) realParam = defaultTextureParam;
				else realParam = new TextureParam();
			}
		}

		RgbChannelMode rgbChannelMode = textures[0].getRgbChannelMode(realParam.getAlphaTestThreshold());
		AlphaChannelMode alphaChannelMode = textures[0].getAlphaChannelMode(realParam.getAlphaTestThreshold());

		// On compresse la texture si besoin
		boolean compress = false;
		// Cases 8 to 10 are DXT1, DXT3 and DXT5, and 11 is ATI1, as set in getFormatIndexMap. ATI2
		// and every other requested format leave the layers uncompressed.
		switch(getFormatIndexMap()[DdsFormat.get(realParam.getCompression()).ordinal()])
		{
			case 8: case 9: case 10:
				compress = s3tcSupported;
				break;

			case 11:
				compress = normalCompressionSupported;
				break;

			case 12:
				{
					compress = false;
					break;
				}
		}

		if(compress)
		{
			DdsFormat compressionMode = DdsFormat.get(realParam.getCompression());
			DdsSwizzling compressionSwizzling = DdsSwizzling.get(realParam.getCompressionSwizzling());
			ITexture[] array = new ITexture[textures.length];
			for(int i=0; i<array.length; i++)
			{
				ITexture texture2;
				ICompressedTexture texture3;
				// Layers that are already compressed are kept as they are, as is any layer that
				// Dds.compress returns null for.
				if(!((texture2=textures[i]) instanceof ICompressedTexture) && (texture3=Dds.compress(texture2, compressionMode, compressionSwizzling, false)) != null) array[i] = texture3;
				else array[i] = texture2;
			}
			textures = array;
		}

		PendingTexture pendingTexture = new PendingTexture(textures, realParam, rgbChannelMode, alphaChannelMode);
		pendingTextures.put(name, pendingTexture);
		Log.printf("Texture read: %s\n", name);
		// Records the resolved parameters for names not yet in the library; a clone is stored so
		// later changes to realParam do not reach the library entry.
		if(textureLibrary != null && !textureLibrary.contains(name))
		{
			textureLibrary.add(name, realParam.clone());
		}
	}

	private final boolean isTextureUsable(ITexture texture)
	{
		// Cases follow getFormatIndexMap: 1 is NoCompression, 2 to 7 are the float formats, 8 to
		// 10 DXT, 11 ATI1. ATI2, Unknown and unmapped formats are never usable and are always
		// copied.
		switch(getFormatIndexMap()[TextureUtils.getFormat(texture).ordinal()])
		{
			case 1:
				// Images with 3 or more channels are always usable; 1- or 2-channel images need
				// luminance-alpha support.
				return (luminanceAlphaSupported || texture.getNumChannels() > 2);

			case 2: case 3: case 4: case 5: case 6: case 7:
				return floatSupported;

			case 8: case 9: case 10:
				return s3tcSupported;

			case 11:
				return normalCompressionSupported;

			case 12:
				{
					return false;
				}

			case 13:
				return false;

			default:
				return false;
		}
	}

	private static ITexture readImage(Finder finder, String path)
	{
		Stream stream = finder.find(path);
		if(stream == null) return null;
		// Decoding goes through the engine's texture IO; a missing file gives null, which callers
		// treat as a failed read.
		return BonzaiEngine.get().getTextureIO().readTexture(stream);
	}

	private final void queryCapabilities(IGL gl)
	{
		this.s3tcSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
		// Any one of the 3DC, RGTC or LATC extensions counts as support for ATI1 compression.
		this.normalCompressionSupported = gl.isSupported(GLApiExt.textureCompressed3dc) || gl.isSupported(GLApiExt.textureCompressedRgtc) || gl.isSupported(GLApiExt.textureCompressedLatc);
		this.floatSupported = gl.isSupported(GLApiExt.textureFloat);
		this.luminanceAlphaSupported = gl.isSupported(GLApiExt.textureLuminanceAlpha);
	}

	/**
	 * Also refreshes the capability flags, so calling it before reading textures makes later reads
	 * match the GL.
	 */
	public final boolean hasPendingLoading(IGL gl)
	{
		queryCapabilities(gl);
		return (!pendingTextures.isEmpty() ? true : false);
	}

	/**
	 * Récupère les images en RAM d'une texture en attente de chargement, le TextureLoader n'est pas appelé
	 */
	public final ITexture[] getTextureSw(Texture texture)
	{
		// Only pending images are returned; once loadTextureId has tried the name the entry is
		// gone and this returns null.
		PendingTexture pendingTexture = pendingTextures.get(texture.name);
		return (pendingTexture != null ? pendingTexture.textures : null);
	}

	/**
	 * Load all pending textures
	 * @return le nombre de textures chargées
	 */
	public final int loadTextures(IGL gl)
	{
		// Each pass restarts the key enumeration after a successful load and returns when a full
		// pass loads nothing. Example: pending {a, b} where a fails to upload. a goes to
		// failedNames and leaves the pending map, b loads and count becomes 1. The next pass finds
		// the map empty and 1 is returned.
		queryCapabilities(gl);
		Enumeration<String> enumeration;
		String name;
		int count = 0;
		while(!pendingTextures.isEmpty())
		{
			enumeration = pendingTextures.keys();
			// Restart the enumeration after each successful load, stop when nothing more can be loaded
			do
			{
				if(!enumeration.hasMoreElements()) return count;
				name = enumeration.nextElement();
			}
			while(failedNames.contains(name) || loadTextureId(gl, name) == null);
			count++;
		}
		return count;
	}

	/**
	 * Load one pending texture
	 */
	public final void loadTexture(IGL gl, Texture texture)
	{
		String name = texture.name;
		// loadTextureId already set and notified a cached handle, so listeners are called here
		// only for a handle not in the cache.
		TextureID textureID = loadTextureId(gl, name);
		texture.set(textureID);
		if(!textureCache.containsKey(name)) notifyLoadListeners(texture);
	}

	/**
	 * Load a texture and return the id of the loaded texture
	 *
	 * @param name name of a texture
	 * @return l'id de la texture
	 */
	private final TextureID loadTextureId(IGL gl, String name)
	{
		TextureID textureID = loadedTextures.get(name);
		// A stored id of 0 is treated as not loaded, so the pending images are uploaded again.
		if(textureID != null && textureID.id==0) textureID = null;
		boolean pending = true;
		if(textureID == null)
		{
			PendingTexture pendingTexture = pendingTextures.get(name);
			if(pendingTexture != null)
			{
				textureID = createTextureId(gl, name, pendingTexture);
				if(textureID != null)
				{
					loadedTextures.put(name, textureID);
					Log.printf("Texture loaded: %s (%d)\n", textureID.getName(), textureID.id);
				}
				else
				{
					failedNames.add(name);
					Log.printf("Texture not loaded: %s\n", name);
				}
			}
			else pending = false;
		}
		// The pending entry is removed after any attempt, including a failed upload and the case
		// where an id was already loaded.
		if(pending) pendingTextures.remove(name);

		Texture texture = textureCache.get(name);
		if(texture != null)
		{
			texture.set(textureID);
			notifyLoadListeners(texture);
		}
		return textureID;
	}

	private final TextureID createTextureId(IGL gl, String name, PendingTexture pendingTexture)
	{
		TextureID textureID = textureLoader.loadTexture(gl, pendingTexture.textures, pendingTexture.param, pendingTexture.rgbChannelMode, pendingTexture.alphaChannelMode);
		// The loader's result is checked with isTexture; only a valid id gets this name and size
		// set on it.
		if(textureLoader.isTexture(gl, textureID))
		{
			textureID.set(name, textureID.getWidth(), textureID.getHeight());
			return textureID;
		}
		else return null;
	}

	public final void readAndLoadTexture(IGL gl, Finder finder, Texture texture, TextureParam param)
	{
		queryCapabilities(gl);
		readTexture(finder, texture, param);
		loadTexture(gl, texture);
	}

	/**
	 * Read and reload the data in a texture
	 *
	 * @param texture the texture to reload
	 */
	public final boolean readAndReloadTexture(IGL gl, Finder finder, Texture texture, TextureParam param)
	{
		queryCapabilities(gl);
		String name = texture.name;
		// The old entries are removed first so readTexture does not return early for an already
		// pending or loaded name, and they are put back if nothing succeeds.
		PendingTexture oldPendingTexture = pendingTextures.remove(name);
		TextureID oldTextureID = loadedTextures.remove(name);
		boolean success = false;
		if(readTexture(finder, texture, param))
		{
			PendingTexture pendingTexture = pendingTextures.get(name);
			if(pendingTexture != null)
			{
				TextureID textureID;
				// An existing id is reloaded in place, so handles keep the same id and no listener
				// fires. The new pending entry stays in the map until loadTexture or loadTextures
				// finds the loaded id and removes it.
				if(oldTextureID != null)
				{
					textureID = oldTextureID;
					success = (textureLoader.reloadTexture(gl, textureID, pendingTexture.textures, pendingTexture.param) && textureLoader.isTexture(gl, textureID));
					loadedTextures.put(name, oldTextureID);
				}
				else
				{
					textureID = createTextureId(gl, name, pendingTexture);
					if(textureID != null)
					{
						loadedTextures.put(name, textureID);
						success = true;
					}

					boolean onLoad = (texture.get() == null && textureID != null);
					texture.set(textureID);
					if(onLoad) notifyLoadListeners(texture);
				}
			}
		}
		if(!success)
		{
			// On failure the old state is restored; a failed read also leaves the name in
			// failedNames.
			if(oldPendingTexture != null) pendingTextures.put(name, oldPendingTexture);
			if(oldTextureID != null) loadedTextures.put(name, oldTextureID);
		}

		return success;
	}

	/**
	 * Fait appel à l'interface TextureLoader et supprime toutes les {@link TextureID texture} existantes du tableau de textures
	 */
	public final void unloadTextures(IGL gl)
	{
		// Takes the first key each time because unloadTexture removes it, so the loop ends when
		// the map is empty.
		while(!loadedTextures.isEmpty())
		{
			String name = loadedTextures.keySet().iterator().next();
			unloadTexture(gl, name);
		}
	}

	public final void unloadTexture(IGL gl, String name)
	{
		TextureID textureID = loadedTextures.get(name);
		if(textureID != null)
		{
			// The loader frees the id before the name is dropped from loadedTextures.
			textureLoader.unloadTexture(gl, textureID);
			loadedTextures.remove(name);
			Log.printf("Unload texture: %s (%d)\n", textureID.getName(), textureID.id);
		}
	}

	/**
	 * Clears every handle and forgets all ids without calling the loader, since the ids belonged
	 * to the lost context. Pending entries and failed names stay as they are, so already uploaded
	 * textures must be read again to reload.
	 */
	public final void onContextLost()
	{
		for(Texture texture : textureCache.values())
		{
			texture.set(null);
		}
		loadedTextures.clear();
	}

	/**
	 * Recherche le {@link TextureID} corespondant au nom de la texture
	 */
	public final TextureID get(String name)
	{
		if(name == null) return null;
		return loadedTextures.get(name);
	}

	@Override
	public final Iterator<Map.Entry<String, TextureID>> iterator()
	{
		return loadedTextures.entrySet().iterator();
	}

	public final int getNumLoadedTextures()
	{
		return loadedTextures.size();
	}

	public void resetFailures()
	{
		failedNames.clear();
	}

	public final TextureLoader getTextureLoader()
	{
		return textureLoader;
	}

	public final void addOnLoadListener(OnLoadListener<Texture> l)
	{
		// Duplicate listeners are ignored, so each listener is notified at most once per event.
		if(!loadListeners.contains(l))
			loadListeners.add(l);
	}

	public final void removeOnLoadListener(OnLoadListener<Texture> l)
	{
		loadListeners.remove(l);
	}

	private final void notifyLoadListeners(Texture texture)
	{
		if(loadListeners.isEmpty()) return;
		for(OnLoadListener<Texture> l : loadListeners)
			l.onLoad(texture);
	}

	/**
	 * Retourne les {@link TextureParam paramètres par defaut} de toutes les textures importées, si aucun paramètre n'était spécifié
	 */
	public final TextureParam getDefaultTextureParam()
	{
		return defaultTextureParam;
	}

	/**
	 * Définit les {@link TextureParam paramètres par defaut} de toutes les textures importées, si aucun paramètre n'était spécifié
	 */
	public final void setDefaultTextureParam(TextureParam defaultTextureParam)
	{
		this.defaultTextureParam = defaultTextureParam;
	}

	public final TextureLibrary getTextureLibrary()
	{
		return textureLibrary;
	}

	public final void setTextureLibrary(TextureLibrary textureLibrary)
	{
		this.textureLibrary = textureLibrary;
	}

	public static String[] mapNameToFileName(String name)
	{
		// Gives the file names readTexture would look for, using the same suffix rules: "#DOT3#"
		// maps to one file, "#CUBE#" to six face files, e.g. "sky.png#CUBE#" to "sky_posx.png"
		// through "sky_negz.png".
		if(name.endsWith(DOT3_EXT))
		{
			String mapName = name.substring(0, name.length() - 6);
			return new String[]{ mapName };
		}
		else if(name.endsWith(CUBEMAP_EXT))
		{
			String mapName = name.substring(0, name.length() - 6);
			String ext = "." + new Stream(mapName).getExtension();
			String trunc = mapName.substring(0, mapName.length()-ext.length());
			return new String[] {
					trunc + CUBEMAP_SUFFIXE[0] + ext,
					trunc + CUBEMAP_SUFFIXE[1] + ext,
					trunc + CUBEMAP_SUFFIXE[2] + ext,
					trunc + CUBEMAP_SUFFIXE[3] + ext,
					trunc + CUBEMAP_SUFFIXE[4] + ext,
					trunc + CUBEMAP_SUFFIXE[5] + ext,
			};
		}
		else
		{
			return new String[]{ name };
		}
	}

	/**
	 * Holds the converted or compressed layers with their resolved parameters and channel modes
	 * until loadTextureId passes them to the TextureLoader.
	 */
	static final class PendingTexture
	{
		final ITexture[] textures;
		final TextureParam param;
		final RgbChannelMode rgbChannelMode;
		final AlphaChannelMode alphaChannelMode;

		PendingTexture(ITexture[] textures, TextureParam param, RgbChannelMode rgbChannelMode, AlphaChannelMode alphaChannelMode)
		{
			this.textures = textures;
			this.param = param;
			this.rgbChannelMode = rgbChannelMode;
			this.alphaChannelMode = alphaChannelMode;
		}
	}

	private static int[] formatIndexMap;
	/**
	 * Built on first use and cached. It maps each DdsFormat ordinal to the case numbers used by
	 * the switches; formats not listed stay 0 and fall to the default cases. A NoSuchFieldError
	 * for a missing constant leaves that slot at 0.
	 */
	private static int[] getFormatIndexMap()
	{
		if(formatIndexMap != null) return formatIndexMap;
		int[] map = new int[DdsFormat.values().length];
		try { map[DdsFormat.ATI1.ordinal()] = 11; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.ATI2.ordinal()] = 12; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.DXT1.ordinal()] = 8; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.DXT3.ordinal()] = 9; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.DXT5.ordinal()] = 10; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.NoCompression.ordinal()] = 1; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.R16F.ordinal()] = 2; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.R32F.ordinal()] = 5; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.RG16F.ordinal()] = 3; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.RG32F.ordinal()] = 6; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.RGBA16F.ordinal()] = 4; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.RGBA32F.ordinal()] = 7; } catch(NoSuchFieldError e) {}
		try { map[DdsFormat.Unknown.ordinal()] = 13; } catch(NoSuchFieldError e) {}
		formatIndexMap = map;
		return map;
	}
}
