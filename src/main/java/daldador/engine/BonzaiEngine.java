/*
 * Holds the single process-wide engine that keeps the registry of model reader classes, the shared
 * texture IO, a renderer pipeline, two optional workers and a set of tunable reader, writer and
 * merge settings. Callers obtain it through get(), which builds it lazily; the constructor fills
 * defaults and registers the built-in readers and the tex reader and writer by reflection. read()
 * turns a ModelReaderSettings into a Model by creating registered reader classes until one accepts
 * the settings. The merge-distance arrays are indexed by a quality level and drive isMerge, which
 * decides whether two transforms are close enough to count as equal.
 */
package daldador.engine;

import java.io.IOException;
import java.util.HashSet;

import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.be.TexReader;
import daldador.renderer.RendererPipeline;
import daldador.texture.ITextureIO;
import daldador.texture.TextureIO;

public final class BonzaiEngine
{
	public static final boolean ASSERT = false;
	public static final boolean VERIFY = false;
	
	
	/**
	 * Volatile so that a thread that sees a non-null value from the unlocked check in get() also
	 * sees the fully constructed engine.
	 */
	private static volatile BonzaiEngine instance;
	/**
	 * Lazy double-checked accessor: once the instance exists the fast path returns without
	 * locking; only the first callers reach the synchronized createInstance.
	 */
	public static final BonzaiEngine get()
	{
		if(instance == null)
			createInstance();
		return instance;
	}
	private static final synchronized void createInstance()
	{
		// Checked again under the class lock because several threads may pass the first null test
		// in get() at once; only the first one here constructs the engine.
		if(instance == null)
			instance = new BonzaiEngine();
	}
	
	/**
	 * Both workers stay null until set from outside; the request methods below throw instead of
	 * returning null.
	 */
	private IWorker worker;
	private IWorker internalWorker;
	
	//Readers
	private final HashSet<Class<? extends IModelReader>> readers;
	
	//TextureIO
	private final TextureIO textureIO;
	
	/**
	 * Default 5, exposed through the texture alpha test threshold accessors; the engine itself
	 * only stores it.
	 */
	private int alphaTestThreshold;
	private boolean useAlphaToCoverage;
	
	private boolean reader3dsSwapPosition;
	private boolean readerMd3SwapPosition;
	private boolean readerObjMergeSubmeshes;
	private boolean readerObjMultipleSmoothGroups;
	private boolean readerReadExtraData;
	private boolean readerDaeNormals;
	private boolean readerDaeFixBadsidedNormals;
	private boolean readerFbxExtractTexture;
	private boolean writerExportNormals;
	private boolean writer3dsSwapPosition;
	private boolean modelReaderRemoveDegeneratedTriangles;
	/**
	 * The four merge-distance arrays each hold one tolerance per quality level, so valid quality
	 * indexes are 0 to 2; with the defaults a higher level is looser, e.g. position 0.001, 0.01,
	 * 0.1.
	 */
	private final float[] positionMergeDistances;
	private final float[] rotationMergeDistances;
	private final float[] scaleMergeDistances;
	private final float[] percentMergeDistances;
	private int vertexCacheSize;
	private boolean parallelizeOnMultipleThreads;
	
	//Renderer pipeline
	private final RendererPipeline rendererPipeline;
	
	//Callbacks
	private ObjectCallback keyCallback;
	
	//Options
	public boolean fastLoading;
	
	/**
	 * Private so instances come only from createInstance; it fills the defaults, then registers
	 * readers and tex IO, and builds the renderer pipeline last.
	 */
	private BonzaiEngine()
	{
		readers = new HashSet<Class<? extends IModelReader>>();
		this.textureIO = TextureIO.get();
		
		this.alphaTestThreshold = 5;
		this.useAlphaToCoverage = false;
		
		// Swap-position defaults differ by direction: on for the 3ds and md3 readers, off for the
		// 3ds writer.
		this.reader3dsSwapPosition = true;
		this.readerMd3SwapPosition = true;
		this.readerObjMergeSubmeshes = false;
		this.readerObjMultipleSmoothGroups = false;
		this.readerDaeNormals = true;
		this.readerDaeFixBadsidedNormals = false;
		this.readerFbxExtractTexture = false;
		this.writerExportNormals = false;
		this.writer3dsSwapPosition = false;
		this.modelReaderRemoveDegeneratedTriangles = false;
		this.percentMergeDistances = new float[]{0.01f, 0.05f, 0.1f};//1%, 5%, 10%
		this.positionMergeDistances = new float[]{0.001f, 0.01f, 0.1f};
		this.rotationMergeDistances = new float[]{0.00001f, 0.001f, 0.01f};
		this.scaleMergeDistances = new float[]{0.00001f, 0.001f, 0.01f};
		this.vertexCacheSize = 24;
		this.parallelizeOnMultipleThreads = true;
		
		this.fastLoading = false;
		
		//Register readers and texture IO
		registerDefaultReaders();
		// Any failure while registering the tex reader is swallowed so the engine can still be
		// created.
		try {
			this.textureIO.register(TexReader.class);
		} catch(Throwable ignored){}
		try {
			// The writer is looked up by name so the engine still starts when that class is absent
			// from the class path; the resulting exception is ignored.
			Class<? extends ITextureIO> texWriter;
			if((texWriter = (Class<? extends ITextureIO>) Class.forName("daldador.model.writer.be.TexWriter")) != null)
				this.textureIO.register(texWriter);
		} catch(Throwable ignored){}
		
		rendererPipeline = new RendererPipeline();
	}
	private final void registerDefaultReaders()
	{
		// Fully qualified reader class names loaded by reflection, so a format whose class cannot
		// be loaded is skipped instead of stopping start-up.
		String[] classesName = new String[]{
			"daldador.model.reader.be.JmfReader",
			"daldador.model.reader.be.JmaReader",
			"daldador.model.reader.ds3.Ds3Reader",
			"daldador.model.reader.dae.ColladaReader",
			"daldador.model.reader.fbx.FbxReader",
			"daldador.model.reader.bvh.BvhReader",
			"daldador.model.reader.obj.ObjReader",
			"daldador.model.reader.ase.AseReader",
			"daldador.model.reader.lwo.LwoReader",
			"daldador.model.reader.ms3d.Ms3dReader",
			"daldador.model.reader.md2.Md2Reader",
			"daldador.model.reader.md3.Md3Reader",
			"daldador.model.reader.md5.Md5Reader",
			"daldador.model.reader.kmz.KmzReader",
			"daldador.model.reader.ac3d.Ac3dReader",
			"daldador.model.reader.mdl7.Mdl7Reader",
			"daldador.model.reader.x3d.X3dReader",
			"daldador.model.reader.heightmap.HeightmapReader",
		};
		Class<? extends IModelReader> readerClass = null;
		// Each name is tried on its own; a failure to load or cast one class is ignored and the
		// loop moves to the next.
		for(String reader : classesName)
        	try {
    			if((readerClass = (Class<? extends IModelReader>) Class.forName(reader)) != null){
    				registerReader(readerClass);
    				readerClass = null;
    			}
    		} catch(Throwable ignored){}
    }
	/**
	 * Returns false when the class is already registered, since the registry is a set; only the
	 * class is stored, and read() creates a new instance per call.
	 */
	public final boolean registerReader(Class<? extends IModelReader> readerClass)
	{
		return readers.add(readerClass);
	}
	/**
	 * Returns false when the class was not registered.
	 */
	public final boolean unregisterReader(Class<? extends IModelReader> readerClass)
	{
		return readers.remove(readerClass);
	}
	public final boolean registerTextureIO(Class<? extends ITextureIO> textureIOClass)
	{
		return textureIO.register(textureIOClass);
	}
	public final boolean unregisterTextureIO(Class<? extends ITextureIO> textureIOClass)
	{
		return textureIO.unregister(textureIOClass);
	}

	/**
	 * Supplies an object for a key request stream; requestKey uses the answer only when it is a
	 * byte array.
	 */
	public static interface ObjectCallback
	{
		public Object request(Stream input);
	}
	/**
	 * Builds a stack trace to find the direct caller: element 0 is this method, element 1 is
	 * whoever called it. The callback is asked when that caller is TexReader and a callback is
	 * set; a null callback or a non-byte[] answer yields null.
	 */
	public final byte[] requestKey(Stream key)
	{
		//Get the main call
		StackTraceElement[] stack = new Throwable().getStackTrace();
		
		//Only notify .tex reading or main call
		if((stack.length == 0 || stack[1].getClassName().equals(TexReader.class.getCanonicalName())) &&
				keyCallback != null)
		{
			Object key_ = keyCallback.request(key);
			if(key_ instanceof byte[]) return (byte[])key_;
		}
		return null;
	}
	/**
	 * Applies to every later requestKey call; passing null disables key requests.
	 */
	public final void setKeyCallback(ObjectCallback keyCallback)
	{
		this.keyCallback = keyCallback;
	}
	
	//Reader
	public final Model read(AssetManager assetManager, ModelReaderSettings settings) throws IOException
    {
    	// Tries registered reader classes in HashSet iteration order, which need not match
    	// registration order; the first whose isSupported accepts the settings is used.
    	IModelReader reader = null;
    	for(Class<? extends IModelReader> c : readers)
		{
    		reader = null;
    		try
    		{
    			// A fresh instance per attempt through the no-argument constructor; a failure is
    			// printed and that class is skipped.
    			reader = c.newInstance();
    		} catch(Throwable err)
    		{
    			err.printStackTrace();
    		}
    		if(reader != null && reader.isSupported(settings)) break;
    		// Cleared so an unsupported instance is not taken as a match when the loop ends
    		// without break.
    		reader = null;
		}
    	// Reached when no registered class accepted the settings, including when the set is empty.
    	if(reader == null)
    		throw new IOException("Format not supported: "+settings.getFormatExtension());
    	Model model = new Model(assetManager);
    	
    	try
    	{
    		// Any Throwable from the reader, runtime errors included, is converted by ParserUtils
    		// into an IOException, so callers handle a single exception type.
    		reader.read(model, settings);
    	} catch(Throwable err)
    	{
    		throw ParserUtils.toIOException(err);
    	}
    	
    	return model;
    }
	
	//Renderer pipeline
	public final RendererPipeline getRendererPipeline()
	{
		return rendererPipeline;
	}
	
	/**
	 * All merge-distance getters and setters index the arrays directly; a quality outside 0 to 2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final float getPercentMergeDistance(int quality)
	{
		return percentMergeDistances[quality];
	}
	/**
	 * Changes the shared tolerance for every later isMerge call at that quality.
	 */
	public final void setPercentMergeDistance(int quality, float distance)
	{
		percentMergeDistances[quality] = distance;
	}
	public final float getPositionMergeDistance(int quality)
	{
		return positionMergeDistances[quality];
	}
	public final void setPositionMergeDistance(int quality, float distance)
	{
		positionMergeDistances[quality] = distance;
	}
	public final float getRotationMergeDistance(int quality)
	{
		return rotationMergeDistances[quality];
	}
	public final void setRotationMergeDistance(int quality, float distance)
	{
		rotationMergeDistances[quality] = distance;
	}
	public final float getScaleMergeDistance(int quality)
	{
		return scaleMergeDistances[quality];
	}
	public final void setScaleMergeDistance(int quality, float distance)
	{
		scaleMergeDistances[quality] = distance;
	}
	/**
	 * Two transforms merge only when all four checks hold: position distance, both rotation and
	 * scale-rotation quaternion distances, scale distance, and an equal inverse-axis flag. E.g. at
	 * quality 1 positions may differ by up to 0.01 and rotations by up to 0.001.
	 */
	public final boolean isMerge(int quality, Transform a, Transform b)
	{
		Vec3 tmpTranslate0 = new Vec3();
		Vec3 tmpTranslate1 = new Vec3();
		Quat tmpRotate0 = new Quat();
		Quat tmpRotate1 = new Quat();
		// Each comparison uses <=, so a distance exactly equal to the tolerance still counts as
		// equal.
		boolean translateEq = a.getPosition(tmpTranslate0).distance(b.getPosition(tmpTranslate1)) <= positionMergeDistances[quality];
		// The same rotation tolerance is applied to the scale-rotation quaternions.
		boolean rotateEq = a.getRotation(tmpRotate0).distance(b.getRotation(tmpRotate1)) <= rotationMergeDistances[quality] &&
			a.getScaleRotate(tmpRotate0).distance(b.getScaleRotate(tmpRotate1)) <= rotationMergeDistances[quality];
		// The translation temporaries are reused for the scale vectors after the position result
		// has already been computed.
		boolean scaleEq = a.getScale(tmpTranslate0).distance(b.getScale(tmpTranslate1)) <= scaleMergeDistances[quality];
		boolean inverseAxisEq = a.isInverseAxis() == b.isInverseAxis();
		return translateEq && rotateEq && scaleEq && inverseAxisEq;
	}
	
	
	//TextureIO
	public final TextureIO getTextureIO()
	{
		return textureIO;
	}
	
	//Readers
	public final boolean isReader3dsSwapPosition()
	{
		return reader3dsSwapPosition;
	}
	public final void setReader3dsSwapPosition(boolean reader3dsSwapPosition)
	{
		this.reader3dsSwapPosition = reader3dsSwapPosition;
	}
	public final boolean isReaderMd3SwapPosition()
	{
		return readerMd3SwapPosition;
	}
	public final void setReaderMd3SwapPosition(boolean readerMd3SwapPosition)
	{
		this.readerMd3SwapPosition = readerMd3SwapPosition;
	}
	public final boolean isReaderObjMergeSubmeshes()
	{
		return readerObjMergeSubmeshes;
	}
	public final void setReaderObjMergeSubmeshes(boolean readerObjMergeSubmeshes)
	{
		this.readerObjMergeSubmeshes = readerObjMergeSubmeshes;
	}
	public final boolean isReaderFbxExtractTexture()
	{
		return readerFbxExtractTexture;
	}
	public final void setReaderFbxExtractTexture(boolean readerFbxExtractTexture)
	{
		this.readerFbxExtractTexture = readerFbxExtractTexture;
	}
	public final boolean isReaderObjMultipleSmoothGroups()
	{
		return readerObjMultipleSmoothGroups;
	}
	public final void setReaderObjMultipleSmoothGroups(boolean readerObjMultipleSmoothGroups)
	{
		this.readerObjMultipleSmoothGroups = readerObjMultipleSmoothGroups;
	}
	
	//Writers
	public final boolean isWriterExportNormals()
	{
		return writerExportNormals;
	}
	public final void setWriterExportNormals(boolean writerExportNormals)
	{
		this.writerExportNormals = writerExportNormals;
	}
	public final boolean isWriter3dsSwapPosition()
	{
		return writer3dsSwapPosition;
	}
	public final void setWriter3dsSwapPosition(boolean writer3dsSwapPosition)
	{
		this.writer3dsSwapPosition = writer3dsSwapPosition;
	}
	public final boolean isModelReaderRemoveDegeneratedTriangles()
	{
		return modelReaderRemoveDegeneratedTriangles;
	}
	public final void setModelReaderRemoveDegeneratedTriangles(boolean modelReaderRemoveDegeneratedTriangles)
	{
		this.modelReaderRemoveDegeneratedTriangles = modelReaderRemoveDegeneratedTriangles;
	}
	public final boolean isUseAlphaToCoverage()
	{
		return useAlphaToCoverage;
	}
	public final void setUseAlphaToCoverage(boolean useAlphaToCoverage)
	{
		this.useAlphaToCoverage = useAlphaToCoverage;
	}

	public final int getVertexCacheSize()
	{
		return vertexCacheSize;
	}
	public final void setVertexCacheSize(int vertexCacheSize)
	{
		this.vertexCacheSize = vertexCacheSize;
	}
	
	
	public final boolean isReaderReadExtraData()
	{
		return readerReadExtraData;
	}
	public final void setReaderReadExtraData(boolean readerReadExtraData)
	{
		this.readerReadExtraData = readerReadExtraData;
	}
	public final boolean isReaderDaeNormals()
	{
		return readerDaeNormals;
	}
	public final void setReaderDaeNormals(boolean readerDaeNormals)
	{
		this.readerDaeNormals = readerDaeNormals;
	}
	public final boolean isReaderDaeFixBadsidedNormals()
	{
		return readerDaeFixBadsidedNormals;
	}
	public final void setReaderDaeFixBadsidedNormals(boolean readerDaeFixBadsidedNormals)
	{
		this.readerDaeFixBadsidedNormals = readerDaeFixBadsidedNormals;
	}

	public final int getTextureAlphaTestTreshold()
	{
		return alphaTestThreshold;
	}
	public final void setTextureAlphaTestTreshold(int alphaTresholdValue)
	{
		this.alphaTestThreshold = alphaTresholdValue;
	}

	public final boolean isParallelizeOnMultipleThreads()
	{
		return parallelizeOnMultipleThreads;
	}
	public final void setParallelizeOnMultipleThreads(boolean parallelizeOnMultipleThreads)
	{
		this.parallelizeOnMultipleThreads = parallelizeOnMultipleThreads;
	}
	

	// Workers
	public final IWorker getWorker()
	{
		return worker;
	}
	public final void setWorker(IWorker worker)
	{
		this.worker = worker;
	}
	/**
	 * Use instead of getWorker when a worker is required: it fails fast with IllegalStateException
	 * rather than returning null.
	 */
	public final IWorker requestWorker()
	{
		if(worker == null) throw new IllegalStateException("Not available, use ModelEngine.get().setWorker");
		return worker;
	}
	
	public final IWorker getInternalWorker()
	{
		return internalWorker;
	}
	public final void setInternalWorker(IWorker internalWorker)
	{
		this.internalWorker = internalWorker;
	}
	/**
	 * Same contract as requestWorker, for the internal worker.
	 */
	public final IWorker requestInternalWorker()
	{
		if(internalWorker == null) throw new IllegalStateException("Not available, use ModelEngine.get().setInternalWorker");
		return internalWorker;
	}
}
