package daldador.app;

import java.util.HashSet;

import javax.swing.SwingUtilities;

import daldador.camera.Viewport;
import daldador.camera.VolumeManipulator;
import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.light.Light;
import daldador.light.LightManager;
import daldador.math.Area;
import daldador.math.Size;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLApiName;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.renderer.RenderOptions;
import daldador.renderer.RendererPipeline;
import daldador.scene.ISceneTarget;
import daldador.scene.Scene;
import daldador.scene.SceneView;
import daldador.scene.picking.Picker;
import daldador.scene.picking.PickingEvent;
import daldador.shader.ShaderList;
import daldador.shader.glsl.ShaderGenerator;
import daldador.shader.glsl.ShaderGeneratorConfig;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;

import app.render.DefaultGui;

/**
 * The start: the settings dialog, then a window that shows the model file named by the first
 * argument. Dragging turns (left button), zooms (right) or moves (both) the camera; a click on the
 * model logs it.
 */
public final class Main
{
	/** The model shown by every ModelScene; null shows the empty scene. */
	static Model model;

	public static void main(String[] args)
	{
		model = read(args.length > 0 ? args[0] : null);
		final ApplicationSettings settings = new ApplicationSettings(GLApiName.JOGL2)
			.setApplicationGui(DefaultGui.class)
			.setScene(ModelScene.class)
			.setSceneSize(new Size(640, 480));
		settings.showDialog();
		SwingUtilities.invokeLater(() -> settings.createApp().run());
	}

	/**
	 * Reads the model through the engine's readers, chosen by the file's extension, with lists for
	 * its textures and shaders. Logs why and returns null when there is nothing to show.
	 */
	static Model read(String path)
	{
		if(path == null)
		{
			Log.println("No model file given: showing the empty scene");
			return null;
		}
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assets.shaders = new ShaderList();
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(path);
		settings.lighting = LightingMode.Default;
		try
		{
			return BonzaiEngine.get().read(assets, settings);
		}
		catch(Throwable e)
		{
			Log.printStack(e, "Cannot read " + path + ": showing the empty scene");
			return null;
		}
	}

	/**
	 * Draws the model with the engine's pipeline, lit by one light, through the camera that the
	 * scene's input turns. A left click picks the model by its colour id and logs it.
	 */
	public static class ModelScene extends Scene
	{
		private final RenderOptions options = new RenderOptions();
		private final RenderOptions pickOptions = new RenderOptions();
		final LightManager lights = new LightManager(1);
		private VolumeManipulator camera;
		/** The model under the last click, null when the click missed it. */
		volatile Object picked;

		public ModelScene(ISceneTarget target)
		{
			super(target);
		}

		/** Keeps the perspective's ratio to the view's shape; targets reshape before init fits the camera. */
		@Override
		public void reshape(IGLApi api, Viewport viewport)
		{
			super.reshape(api, viewport);
			final Viewport view = getMainSceneView().getViewport();
			getMainSceneView().getProjection().getPerspective().setRatio(view.getWidth() / (float)view.getHeight());
		}

		@Override
		public void init(IGLApi api)
		{
			super.init(api);
			final IGL gl = api.getGL();
			gl.glEnable(IGL.GL_DEPTH_TEST);
			lights.setLight(0, new Light(0));
			options.setLightManager(lights);
			camera = new VolumeManipulator(getMainSceneView());
			if(model != null)
			{
				model.assets.readAndLoadTextures(gl, model);
				if(gl.isSupported(GLApiExt.shaderGlsl))
				{
					new ShaderGenerator(new ShaderGeneratorConfig()).generate(model);
					model.assets.shaders.loadShaders(gl);
					options.setUseShader(true);
				}
				camera.setVolume(model);
				camera.fitToFrustum();
				camera.adjustProjection();
				pickOptions.setPicking(true);
				pickOptions.setPickingPicker(picker);
				getMainSceneView().addPicker(picker);
			}
			getMainSceneView().setRenderable((a, view) -> draw(a, view));
		}

		private void draw(IGLApi api, SceneView view)
		{
			final IGL gl = api.getGL();
			gl.glClearColor(0.2f, 0.2f, 0.3f, 1f);
			gl.glClear(IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT);
			if(model == null) return;
			camera.processInput(api, view, getInput());
			setCamera(api, view);
			RendererPipeline.render(api, model, options);
		}

		private void setCamera(IGLApi api, SceneView view)
		{
			final IGL gl = api.getGL();
			view.setViewportAndPerspective(api);
			gl.getGLc().getModelview().peek().setIdentity();
			lights.bind(gl, true);
			camera.getLookAt(view.getModelView().modelView);
			gl.getGLc().getModelview().set(view.getModelView().modelView);
		}

		private final Picker picker = new Picker()
		{
			@Override
			public boolean pickEvent(IGLApi api, PickingEvent event, Area area)
			{
				return event == PickingEvent.LeftClick;
			}

			@Override
			public void renderObjects(IGLApi api, SceneView view)
			{
				setCamera(api, view);
				RendererPipeline.render(api, model, pickOptions);
			}

			@Override
			public void processPicked(IGLApi api, PickingEvent event, Area area, Object object, HashSet<Object> objects)
			{
				picked = object;
				Log.println("Picked: " + object);
			}

			@Override
			public void pickMissed(IGLApi api, PickingEvent event, Area area)
			{
				picked = null;
				Log.println("Picked nothing");
			}
		};
	}
}
