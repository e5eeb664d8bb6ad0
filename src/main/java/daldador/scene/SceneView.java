/*
 * Holds the viewport, projection and model-view for one view, and runs its picking before drawing
 * its renderable. Mouse and focus events arrive in PickingHandler, which turns presses, releases,
 * clicks, moves and drags into at most one pending PickingEvent plus the points that define it.
 * render hands that event and its screen area to every picker, then ends the event so the handler
 * accepts the next one. Both sides lock the handler, and listeners are attached only while at
 * least one picker is registered.
 */
package daldador.scene;

import daldador.camera.ModelView;
import daldador.camera.Projection;
import daldador.camera.Viewport;
import daldador.io.event.FocusEvent;
import daldador.io.event.FocusListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.log.Log;
import daldador.math.Area;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.scene.picking.Picker;
import daldador.scene.picking.PickingEvent;
import daldador.util.FastVector;

public class SceneView {

	public SceneView(){this(null, null, null);}

	public SceneView(Viewport viewport, Projection projection, ModelView modelView){
		if(viewport == null) viewport = new Viewport();
		// A missing projection gets default perspective and orthographic parameters, so either
		// matrix is ready to use.
		if(projection == null){
			projection = new Projection();
			projection.setPerspective(45.0f, 1.0f, 1.0f, 1000.0f);
			projection.setOrthographic(-1.0f, 1.0f, -1.0f, 1.0f, -1000.0f, 1000.0f);
		}
		if(modelView == null) modelView = new ModelView();

		this.viewport = viewport;
		this.projection = projection;
		this.modelView = modelView;

		this.pickingHandler = new PickingHandler();
		this.pickers = new FastVector<Picker>(1);
	}

	/** @return a {@link ISceneViewRenderable} */
	public final ISceneViewRenderable getRenderable(){return renderable;}
	public final void setRenderable(final ISceneViewRenderable renderable){this.renderable = renderable;}

	public final void render(final IGLApi api){
		final Scene scene = (Scene)api.getSceneTarget().getScene();
		// The view is pushed first and popped in finally, so the scene's current view is this one
		// during picking and drawing, even when they throw.
		scene.pushSceneView(this);

		try{
			final ISceneTarget sceneTarget = api.getSceneTarget();

			// Listeners are attached while pickers exist and detached once the list is empty, so a
			// view without pickers receives no mouse events; the listening flag keeps repeated
			// frames from registering twice.
			if(this.pickers.size() > 0){
				this.pickingHandler.addListeners(sceneTarget);
				// The unlocked read skips locking on frames with nothing pending; the recheck
				// under the lock decides, since the listener methods lock the same handler.
				if(this.pickingHandler.getEvent() != PickingEvent.None){
					synchronized(this.pickingHandler){
						if(this.pickingHandler.getEvent() != PickingEvent.None)
							for(Picker picker : this.pickers)
								picker.processPicking(api, this, this.pickingHandler.getEvent(), this.pickingHandler.getArea());
						// Ending the event under the lock resets it to None, which lets the
						// listeners accept input again; they ignore all input while an event is
						// pending.
						this.pickingHandler.endPicking();
					}
				}
			}else this.pickingHandler.removeListeners(sceneTarget);

			if(renderable != null) renderable.render(api, this);
		}catch (Throwable e){
			Log.printStack(e);
		}finally{
			scene.popSceneView();
		}
	}

	public final void setViewport(final IGLApi api){
		final IGL GL = api.getGL();
		GL.glViewport(viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight());
	}

	public final void setViewportAndProjection(final IGLApi api){
		setViewportAndMatrix(api, projection.getMatrix());
	}

	public final void setViewportAndPerspective(final IGLApi api){
		setViewportAndMatrix(api, projection.getPerspectiveMatrix());
	}

	public final void setViewportAndOrthographic(final IGLApi api){
		setViewportAndMatrix(api, projection.getOrthographicMatrix());
	}

	/**
	 * Sets the GL viewport and loads the given matrix into GLc's projection; the three public
	 * variants differ only in which projection matrix they pass.
	 */
	private final void setViewportAndMatrix(final IGLApi api, final Mat4x4 matrix){
		final IGL GL = api.getGL();
		GL.glViewport(viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight());
		GL.getGLc().getProjection().set(matrix);
	}

	/** @return a {@link Viewport} */
	public final Viewport getViewport(){return viewport;}
	/** @return a {@link Projection} */
	public final Projection getProjection(){return projection;}
	/** @return a {@link ModelView} */
	public final ModelView getModelView(){return modelView;}

	public final boolean addPicker(final Picker picker){return this.pickers.add(picker);}
	public final boolean removePicker(final Picker picker){return this.pickers.remove(picker);}
	public final void removePickers(){this.pickers.clear();}

	/**
	 * Drops all recorded points and any pending event.
	 */
	public final void resetPicking(){this.pickingHandler.clearPoints();}

	/*
	 * PICKING
	 */
	final class PickingHandler implements FocusListener, MouseListener, MouseMotionListener {
		private PickingHandler(){}
		final void addListeners(final ISceneTarget sceneTarget){
			if(!listening){
				IComponent component = sceneTarget.getComponent();
				component.addMouseListener(this);
				component.addMouseMotionListener(this);
				component.addFocusListener(this);
				listening = true;
			}
		}
		final void removeListeners(final ISceneTarget sceneTarget){
			if(listening){
				IComponent component = sceneTarget.getComponent();
				component.removeMouseListener(this);
				component.removeMouseMotionListener(this);
				component.removeFocusListener(this);
				listening = false;
			}
		}

		/** @return a {@link PickingEvent} */
		public final PickingEvent getEvent(){return this.event;}

		/** @return the {@link Area} */
		public final Area getArea(){
			// Uses the left points when present, else the right ones, and a single point gives a
			// zero-size area. y is measured from the bottom of the component: points (10,20) and
			// (50,80) in a component 100 high give x 10, y 20, width 40, height 60.
			Point p1 = this.leftPressPoint != null ? this.leftPressPoint : this.rightPressPoint;
			Point p2 = this.lastLeftPoint != null ? this.lastLeftPoint : this.lastRightPoint;
			if(p2 == null) p2 = p1;

			int h = component.getSize().getHeight();
			int x = MathFunc.min(p1.getX(), p2.getX());
			int y = h - MathFunc.max(p1.getY(), p2.getY());
			int width = MathFunc.abs(p1.getX() - p2.getX());
			int height = MathFunc.abs(p1.getY() - p2.getY());

			return new Area(x, y, width, height);
		}

		private void setComponent(final MouseEvent e){
			this.component = e.getComponent();
		}

		//RESET
		public final synchronized void endPicking(){
			// After a left press or a drag, the press point is kept so a later release or drag
			// still measures from it; after a right press, the right press point is kept.
			// Everything else, including the last points, is cleared.
			if(event != PickingEvent.Drag && event != PickingEvent.LeftPress) leftPressPoint = null;
			if(event != PickingEvent.RightPress) rightPressPoint = null;
			lastLeftPoint = null;
			lastRightPoint = null;
			event = PickingEvent.None;
		}
		private synchronized void clearPoints(){
			leftPressPoint = null;
			lastLeftPoint = null;
			rightPressPoint = null;
			lastRightPoint = null;
			event = PickingEvent.None;
		}

		//EVENTS
		@Override
		public final synchronized void mousePressed(MouseEvent event){
			setComponent(event);
			// Every handler drops input while an event is pending, so a press during an
			// unprocessed click is lost. Only buttons 1 and 3 start an event; any other button
			// just clears the points.
			if(this.event != PickingEvent.None) return;
			clearPoints();
			if(event.getButton() == 1){
				this.leftPressPoint = event.getPoint();
				this.event = PickingEvent.LeftPress;
			}else if(event.getButton() == 3){
				this.rightPressPoint = event.getPoint();
				this.event = PickingEvent.RightPress;
			}
		}

		@Override
		public final synchronized void mouseReleased(MouseEvent event){
			setComponent(event);
			if(this.event != PickingEvent.None) return;
			if(event.getButton() == 1){
				if(this.leftPressPoint != null){
					// A release on the press point is a click, double when the click count exceeds
					// 1; elsewhere it closes an Area selection from press to release. A right
					// release away from its press clears everything and raises no event.
					if(this.leftPressPoint.equals(event.getPoint())){
						this.lastLeftPoint = this.leftPressPoint;
						if(event.getClickCount() > 1) this.event = PickingEvent.DoubleLeftClick;
						else this.event = PickingEvent.LeftClick;
					}else{
						this.lastLeftPoint = event.getPoint();
						this.event = PickingEvent.Area;
					}
				}
			}else if(event.getButton() == 3){
				if(this.rightPressPoint != null){
					if(this.rightPressPoint.equals(event.getPoint())){
						this.lastRightPoint = this.rightPressPoint;
						if(event.getClickCount() > 1) this.event = PickingEvent.DoubleRightClick;
						else this.event = PickingEvent.RightClick;
					}else clearPoints();
				}
			}
		}

		@Override
		public final synchronized void mouseClicked(MouseEvent event){
			setComponent(event);
			if(this.event != PickingEvent.None) return;
			if(event.getButton() == 1){
				// Covers a release that was dropped because the press was still pending: the press
				// gives LeftPress, the release is ignored, render ends the press but keeps its
				// point, and this click then raises LeftClick at the click point. With no press
				// point, it only clears.
				boolean leftPressed = (this.leftPressPoint != null);
				clearPoints();
				if(leftPressed){
					this.leftPressPoint = event.getPoint();
					this.lastLeftPoint = this.leftPressPoint;
					if(event.getClickCount() > 1) this.event = PickingEvent.DoubleLeftClick;
					else this.event = PickingEvent.LeftClick;
				}
			}else if(event.getButton() == 3){
				boolean rightPressed = (this.rightPressPoint != null);
				clearPoints();
				if(rightPressed){
					this.rightPressPoint = event.getPoint();
					this.lastRightPoint = this.rightPressPoint;
					if(event.getClickCount() > 1) this.event = PickingEvent.DoubleRightClick;
					else this.event = PickingEvent.RightClick;
				}
			}
		}

		@Override
		public final void mouseEntered(MouseEvent event){}

		@Override
		public final void mouseExited(MouseEvent event){}

		@Override
		public final synchronized void mouseMoved(MouseEvent event){
			if(this.event != PickingEvent.None) return;
			final int modifiersEx = event.getModifiersEx();
			// A move becomes an event only when no press is recorded and no event is pending. Its
			// point is stored as both press and last, so getArea gives a zero-size area, and
			// endPicking clears it afterwards.
			if(this.leftPressPoint != null) return;
			if(this.rightPressPoint != null) return;
			// Skip the move while any of the three mouse buttons is held down
			if((modifiersEx & 0x400) == 0x400) return;
			if((modifiersEx & 0x800) == 0x800) return;
			if((modifiersEx & 0x1000) == 0x1000) return;
			this.leftPressPoint = event.getPoint();
			this.lastLeftPoint = this.leftPressPoint;
			setComponent(event);
			this.event = PickingEvent.Move;
		}

		@Override
		public final synchronized void mouseDragged(MouseEvent event){
			if(this.event != PickingEvent.None) return;
			// A drag needs the left press point kept by endPicking and the 0x400 modifier bit;
			// each drag updates only the last point, so the area always spans from the original
			// press.
			if(this.leftPressPoint == null) return;
			if((event.getModifiersEx() & 0x400) == 0x400){
				this.lastLeftPoint = event.getPoint();
				setComponent(event);
				this.event = PickingEvent.Drag;
			}
		}

		@Override
		public final void focusGained(FocusEvent event){}

		@Override
		public final synchronized void focusLost(FocusEvent event){clearPoints();}

		private PickingEvent event = PickingEvent.None;

		private Point leftPressPoint = null;
		private Point lastLeftPoint = null;

		private Point rightPressPoint = null;
		private Point lastRightPoint = null;

		/**
		 * Set from the latest mouse event, before the pending check in the press, release and
		 * click handlers; getArea reads its height.
		 */
		private IComponent component;

		/**
		 * True while this handler is registered on the target's component.
		 */
		private boolean listening = false;
	}

	private ISceneViewRenderable renderable;

	private final Projection projection;
	private final ModelView modelView;
	private final Viewport viewport;

	private final PickingHandler pickingHandler;
	private final FastVector<Picker> pickers;
}
