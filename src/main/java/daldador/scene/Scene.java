/*
 * Default scene: it owns a timer, a generic input handler and a main SceneView, and keeps a stack
 * of the views being rendered. init wires the input handler to the target component's key, mouse,
 * motion and focus events. The first render after init replays reshape on the main viewport; after
 * that, each frame reads input, advances the timer and renders the main view. The scene target is
 * refreshed from the API on every callback.
 */
package daldador.scene;

import java.util.Stack;

import daldador.camera.Viewport;
import daldador.io.input.GenericInput;
import daldador.io.input.IInput;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.opengl.IGLApi;
import daldador.util.TimerSystem;

public class Scene implements IScene {

	public Scene(){ this(null);}

	public Scene(final ISceneTarget sceneTarget){
		this.sceneTarget = sceneTarget;
		this.sceneViewStack = new Stack<SceneView>();
		this.timer = new TimerSystem();
		this.mainSceneView = new SceneView();
		this.input = new GenericInput();
	}

	@Override
	public void reshape(final IGLApi api, final Viewport viewport) {
		this.sceneTarget = api.getSceneTarget();
		//Update viewport
		int x = viewport.getX();
		int y = viewport.getY();
		int w = viewport.getWidth();
		// Height is clamped to at least 1, so a viewport 0 high becomes 1 high.
		int h = MathFunc.max(viewport.getHeight(), 1);
		mainSceneView.getViewport().set(x, y, w, h);
		Log.println(mainSceneView.getViewport().toString());
	}

	@Override
	public void onContextLost(final IGLApi api) {
		Log.println("OpenGL context lost");
	}

	@Override
	public void init(IGLApi api) {
		this.sceneTarget = api.getSceneTarget();
		try{
			IComponent component = api.getSceneTarget().getComponent();
			component.addKeyListener(input);
			component.addMouseListener(input);
			component.addMouseMotionListener(input);
			component.addFocusListener(input);
		}catch(UnsupportedOperationException e){
			Log.printStack(e);
		}

		initialized = true;
	}

	@Override
	public final void render(IGLApi api) {
		this.sceneTarget = api.getSceneTarget();
		// The flag is set by init and consumed once here, so the first frame reapplies the main
		// viewport with its clamped height.
		if(this.initialized){
			this.initialized = false;
			reshape(api, mainSceneView.getViewport());
		}

		this.input.readInput();

		this.timer.update();

		mainSceneView.render(api);
	}

	public final ISceneTarget getSceneTarget(){return this.sceneTarget;}

	/** @return a {@link TimerSystem} */
	public final TimerSystem getTimer(){return this.timer;}

	/** @return a {@link SceneView} */
	public final SceneView getMainSceneView(){return this.mainSceneView;}

	/**
	 * Each SceneView pushes itself while rendering and pops in a finally block, so peek returns
	 * the view being rendered; popping or peeking an empty stack throws.
	 */
	public final void pushSceneView(final SceneView sceneView){this.sceneViewStack.push(sceneView);}
	public final void popSceneView(){this.sceneViewStack.pop();}
	public final SceneView getCurrentSceneView(){return this.sceneViewStack.peek();}

	/** @return a {@link IInput} */
	public final IInput getInput(){return this.input;}

	private final TimerSystem timer;
	private final GenericInput input;

	private ISceneTarget sceneTarget;
	private final SceneView mainSceneView;
	private final Stack<SceneView> sceneViewStack;

	private boolean initialized;
}
