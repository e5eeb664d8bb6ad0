/*
 * Holds the rendering configuration and builds an application from it. initApp checks the GL API,
 * makes a GLFrame when none is given, and creates the GUI and a scene target by reflection. It
 * then creates the scene, initializes the target and applies display settings. The target class is
 * chosen from the API's entry in getApiIndexMap. Reflective creation tries public one-argument
 * constructors that accept the given object and falls back to a no-argument constructor. Setters
 * return this so they can be chained, and createAppOffscreen follows a shorter path that only two
 * APIs support.
 */
package daldador.app;

import java.lang.reflect.Constructor;

import daldador.io.log.Log;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.IGLApi;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;
import daldador.util.FastVector;

import app.render.DefaultGui;
import app.render.SettingsDialog;

public final class ApplicationSettings
{
	
	//turn off Java2D's DirectDraw pipeline, JVM-wide
	static 
	{
		try
		{
			System.setProperty("sun.java2d.noddraw", "true");
		}
		catch (Throwable e)
		{
			// A failure to set the property is only logged, so class initialization still
			// completes.
			Log.printStack(e);
		}
	}
	

	public ApplicationSettings(GLApiName apiName)
	{
		this(apiName, null, null);
	}
	public ApplicationSettings(GLApiName apiName, DisplayCapabilities displayCap, IGLApi glContextShared)
	{
		openGLApi = apiName;
		displayCapabilities = displayCap;	
		this.glContextShared = glContextShared;
	}


	public final GLApiName getOpenGLApi()
	{
		return openGLApi;
	}
	public final void setOpenGLApi(GLApiName api)
	{
		if(!glApiReadOnly)
		{
			openGLApi = api;
			if(!GLApiName.isSupported(api)) throw unsupportedApiError();
		}
		else throw new RuntimeException("Renderer is read only");
	}
	/**
	 * While read-only, setOpenGLApi throws and checkGLApi will not substitute another API, so an
	 * unsupported choice ends in an error.
	 */
	public final ApplicationSettings setGLApiReadOnly(boolean readOnly)
	{
		glApiReadOnly = readOnly;
		return this;
	}
	public final boolean isGLApiReadOnly()
	{
		return glApiReadOnly;
	}


	public final ApplicationSettings setApplicationGui(Class<? extends ApplicationGui> appGui)
	{
		applicationGui = appGui;
		return this;
	}
	public final Class<? extends ApplicationGui> getApplicationGui()
	{
		return applicationGui;
	}


	public final ApplicationSettings setScene(Class<? extends IScene> scene)
	{
		this.scene = scene;
		return this;
	}
	public final Class<? extends IScene> getScene()
	{
		return scene;
	}
	public final ApplicationSettings setSceneSize(Size sceneSize)
	{
		this.sceneSize = sceneSize;
		return this;
	}
	public final Size getSceneSize()
	{
		return sceneSize;
	}

	public final ApplicationSettings setUseMultipleContext(boolean multi)
	{
		useMultipleContext = multi;
		return this;
	}
	public final boolean isUseMultipleContext()
	{
		return useMultipleContext;
	}


	public final ApplicationSettings setDisplaySettings(DisplaySettings ds)
	{
		displaySettings = ds;
		return this;
	}
	public final DisplaySettings getDisplaySettings()
	{
		return displaySettings;
	}

	public final DisplayCapabilities getDisplayCapabilities()
	{
		return displayCapabilities;
	}

	public final IGLApi getGLContextShared()
	{
		return glContextShared;
	}


	public final void showDialog()
	{
		SettingsDialog.showDialog(this);
	}
	public final IApplication createApp()
	{
		return initApp(null);
	}
	public final IApplication initApp(IApplication app)
	{
		checkGLApi();
		// hasSize decides the size fallback: when false, the scene target gets 640x480 and a JOGL2
		// setup without multiple contexts uses a native window.
		final boolean hasSize = app!=null || getApplicationGui()!=null;//when false, a default size is used
		// If the default frame cannot be built, the error is logged and null is returned.
		if(app==null) try
		{
			app = new GLFrame();
		}
		catch (Throwable e)
		{
			Log.printStack(e);
			return null;
		}
		

		//Application Gui
		ApplicationGui gui = null;
		try
		{
			gui = createGui(app);
		}
		catch (Throwable e)
		{
			Log.printStack(e, "ApplicationGui instance failed: " + e.getMessage());
		}
		// A DefaultGui is built with the app whenever no GUI class is set or creating it failed;
		// its constructor is what binds it, since the reference is not kept.
		if(gui==null) new DefaultGui(app);
		

		//Scene Target
		ISceneTarget sceneTarget;
		try
		{
			sceneTarget = createSceneTarget(app, hasSize);
		}
		catch (Throwable e)
		{
			Log.printStack(e);
			return null;
		}


		// A scene target that is itself an IApplication replaces the frame as the application that
		// is initialized and returned.
		if(sceneTarget instanceof IApplication) app = (IApplication)sceneTarget;
		app.init(sceneTarget);


		//app size management
		if(sceneTarget.getClass().getSimpleName().equals("NativeCanvas_jogl2"))
		{
			// Only this target class, matched by simple name, also sizes the application itself
			// from the scene size.
			Size size = getSceneSize();
			if(size==null && !hasSize) size = new Size(640, 480);
			if(size!=null) app.setAppSize(size);
		}
		
		
		
		//update display settings
		DisplaySettings ds = getDisplaySettings();
		// Display settings are applied last, after init; with no settings the display mode is left
		// as it is.
		if(ds!=null) ds.apply(app);
		
		return app;
	}
	public final IApplication createAppOffscreen()
	{
		// Unlike initApp, a scene class must be set here, because createScene reads its
		// constructors; any failure, including a null class, is logged and gives null.
		checkGLApi();
		IApplication app;
		try
		{
			app = createOffscreenApp();
			ISceneTarget sceneTarget = app.getSceneTarget();
			
			IScene scene = createScene(getScene(), sceneTarget);
			sceneTarget.init(scene, getDisplayCapabilities(), getGLContextShared());
			
			return app;
		}
		catch (Throwable e)
		{
			Log.printStack(e);
			return null;
		}
	}


	public final ISceneTarget createSceneTarget(IApplication app, boolean hasSize) throws Exception
	{
		ISceneTarget sceneTarget;
		try
		{
			sceneTarget = newSceneTarget(app, hasSize);
		}
		catch (Exception e)
		{
			Log.printStack(e);
			// Each step logs and rethrows, so initApp's catch logs the same failure again and
			// returns null.
			throw e;
		}
		


		IScene scene = null;
		// With no scene class the target is initialized with a null scene.
		if(getScene()!=null) try
		{
			scene = createScene(getScene(), sceneTarget);
		}
		catch (Exception e)
		{
			Log.printStack(e);
			throw e;
		}

		try
		{
			sceneTarget.init(scene, getDisplayCapabilities(), getGLContextShared());
			
			Size size = null;
			DisplaySettings ds = getDisplaySettings();
			// Fullscreen ignores the scene size. With no display settings, no scene size and
			// hasSize false, the component becomes 640x480.
			if(ds==null || !ds.isFullscreen()) size = getSceneSize();
			if(size==null && !hasSize) size = new Size(640, 480);
			if(size!=null) sceneTarget.getComponent().setSize(size.getWidth(), size.getHeight());
			
			return sceneTarget;
		}
		catch (Exception e)
		{
			Log.printStack(e);
			throw e;
		}
	}
	

	 
	
	private GLApiName openGLApi;
	private boolean glApiReadOnly;
	private Class<? extends ApplicationGui> applicationGui;
	private Class<? extends IScene> scene;
	private Size sceneSize;
	private DisplaySettings displaySettings;
	private final DisplayCapabilities displayCapabilities;
	private final IGLApi glContextShared;
	private boolean useMultipleContext;


	// ------------------ PRIVATE ------------------

	private final void checkGLApi()
	{
		boolean ok = getOpenGLApi()!=null && GLApiName.isSupported(getOpenGLApi());
		
		//try to change GLApiName
		if(!ok && !isGLApiReadOnly())
		{
			// The first available API is taken; setOpenGLApi still throws if that API is not
			// supported.
			final FastVector apis = GLApiName.getApiAvailables();
			if(!apis.isEmpty())
			{
				setOpenGLApi((GLApiName)apis.get(0));
				ok = true;
			}
		}

		if(!ok) throw unsupportedApiError();
		
		//display some information
		String apiProfil = "", apiVersion = "";
		// An ES context adds " Es" to the log line, and a positive version is appended after it.
		if(displayCapabilities!=null)
		{
			if(displayCapabilities.isGLEsApi()) apiProfil = " Es";
			if(displayCapabilities.getGLApiVersion()>0) apiVersion = " "+displayCapabilities.getGLApiVersion();
		}
			Log.println(String.format("OpenGL%s%s api: %s", apiProfil, apiVersion, getOpenGLApi()));
	}
	private static RuntimeException unsupportedApiError()
	{
		return new RuntimeException("OpenGL api not supported");
	}
	

	/**
	 * The first matching constructor that succeeds wins; failures are logged and the next is
	 * tried. Class.getConstructors has no defined order, so with several matches the choice is not
	 * fixed.
	 */
	private ApplicationGui createGui(IApplication app) throws Exception
	{
		final Class<? extends ApplicationGui> clazz = getApplicationGui();
		if(clazz != null)
		{
			Constructor[] constructors = clazz.getConstructors();
			for(Constructor constructor : constructors)
			{
				final ApplicationGui gui;
				if(constructor.getParameterTypes().length==1 && constructor.getParameterTypes()[0].isAssignableFrom(app.getClass()))
				{
					try
					{
						gui = (ApplicationGui)constructor.newInstance(app);
					}
					catch (Throwable e)
					{
						Log.printStack(e);
						continue;
					}
					if(gui!=null) return gui;
				}
			}
		}
		return null;
	}
	private ISceneTarget newSceneTarget(IApplication app, boolean hasSize) throws Exception
	{
		Class<?> clazz = null;
		// The enum ordinal is mapped to a case number; an API with no entry maps to 0 and falls to
		// the default error.
		switch(getApiIndexMap()[getOpenGLApi().ordinal()])
		{
			case 1: clazz = Class.forName("daldador.scene.target.android.SceneTarget_android"); break;
			// JOGL2 uses a GL canvas for multiple contexts, a native window when no size is known,
			// and a native canvas otherwise.
			case 2: {
						if(isUseMultipleContext())
						{
							clazz = Class.forName("daldador.scene.target.jogl2.GLCanvas_jogl2");
							break;
						}
						else if(!hasSize)
						{
							clazz = Class.forName("daldador.scene.target.jogl2.NativeWindow_jogl2");
							break;
						}
						else
						{
							clazz = Class.forName("daldador.scene.target.jogl2.NativeCanvas_jogl2");
							break;
						}}
			case 3: {
						if(isUseMultipleContext())
						{
							clazz = Class.forName("daldador.scene.target.lwjgl.GLCanvas_lwjgl");
							break;
						}
						else
						{
							clazz = Class.forName("daldador.scene.target.lwjgl.GLCanvasDisplay_lwjgl");
							break;
						}}
			case 4: clazz = Class.forName("daldador.scene.target.soft.Canvas_soft"); break;
			case 5: clazz = Class.forName("daldador.scene.target.jsr231.GLCanvas_jsr231"); break;
			case 6: clazz = Class.forName("daldador.scene.target.jogl.GLCanvas_jogl"); break;
			case 7: clazz = Class.forName("daldador.scene.target.gl4java.GLCanvas_gl4java"); break;
			default: throw unsupportedApiError();
		}

		// Constructors are tried as in createGui; if none taking the app succeeds, the no-argument
		// constructor is used and its failure propagates.
		final Constructor[] constructors = clazz.getConstructors();
		ISceneTarget sceneTarget = null;
		for(Constructor constructor : constructors)
		{
			if(constructor.getParameterTypes().length==1 && constructor.getParameterTypes()[0].isAssignableFrom(app.getClass()))
			{
				try
				{
					sceneTarget = (ISceneTarget)constructor.newInstance(app);
				}
				catch (Throwable e)
				{
					Log.printStack(e);
					continue;
				}
				if(sceneTarget!=null) return sceneTarget;
			}
		}
		sceneTarget = (ISceneTarget)clazz.newInstance();
		return sceneTarget;
	}
	private static IScene createScene(Class<? extends IScene> sceneClass, ISceneTarget sceneTarget) throws Exception
	{
		IScene scene;
		
		// With a null target only the no-argument constructor is tried.
		if(sceneTarget!=null)
		{
			final Constructor[] constructors = sceneClass.getConstructors();
			scene = null;
			for(Constructor constructor : constructors)
			{
				if(constructor.getParameterTypes().length==1 && constructor.getParameterTypes()[0].isAssignableFrom(sceneTarget.getClass()))
				{
					try
					{
						scene = (IScene)constructor.newInstance(sceneTarget);
					}
					catch (Throwable e)
					{
						Log.printStack(e);
						continue;
					}
					if(scene!=null) return scene;
				}
			}
		}
		scene = sceneClass.newInstance();
		return scene;
	}
	private IApplication createOffscreenApp() throws Exception
	{
		Class<?> clazz = null;
		// Only JOGL2 and LWJGL have offscreen targets; every other API throws.
		switch(getApiIndexMap()[getOpenGLApi().ordinal()])
		{
			case 2: clazz = Class.forName("daldador.scene.target.jogl2.Offscreen_jogl2"); break;
			case 3: clazz = Class.forName("daldador.scene.target.lwjgl.Offscreen_lwjgl"); break;
			default: throw unsupportedApiError();
		}
		
		final Constructor[] constructors = clazz.getConstructors();
		IApplication app = null;
		for(Constructor constructor : constructors)
		{
			if(constructor.getParameterTypes().length==1 && constructor.getParameterTypes()[0].isAssignableFrom(Size.class))
			{
				try
				{
					// The scene size is passed as is and may be null.
					app = (IApplication)constructor.newInstance(getSceneSize());
				}
				catch (Throwable e)
				{
					Log.printStack(e);
					continue;
				}
				if(app!=null) return app;
			}
		}
		app = (IApplication)clazz.newInstance();
		return app;
	}
	
	/**
	 * Lazily built lookup from GLApiName ordinal to the case numbers used in newSceneTarget and
	 * createOffscreenApp, shared by all instances.
	 */
	private static int[] apiIndexMap;
	private static int[] getApiIndexMap()
	{
		if(apiIndexMap!=null) return apiIndexMap;
		int[] apiIndexMap = new int[GLApiName.values().length];
		// Each entry is guarded by NoSuchFieldError, so the table still builds when a constant is
		// absent at runtime; that entry stays 0.
		try{ apiIndexMap[GLApiName.ANDROID.ordinal()] = 1; }catch(NoSuchFieldError e){}
		try{ apiIndexMap[GLApiName.GL4JAVA.ordinal()] = 7; }catch(NoSuchFieldError e){}
		try{ apiIndexMap[GLApiName.JOGL1.ordinal()] = 6; }catch(NoSuchFieldError e){}
		try{ apiIndexMap[GLApiName.JOGL2.ordinal()] = 2; }catch(NoSuchFieldError e){}
		try{ apiIndexMap[GLApiName.JSR231.ordinal()] = 5; }catch(NoSuchFieldError e){}
		try{ apiIndexMap[GLApiName.LWJGL.ordinal()] = 3; }catch(NoSuchFieldError e){}
		try{ apiIndexMap[GLApiName.SOFT.ordinal()] = 4; }catch(NoSuchFieldError e){}
		// The static field is set only after the table is fully filled, so a reader never sees a
		// partial table.
		ApplicationSettings.apiIndexMap = apiIndexMap;
		return apiIndexMap;
	}
}
