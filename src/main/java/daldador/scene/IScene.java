/*
 * Lifecycle a scene receives from its target: one-time init, context loss, viewport reshape and
 * per-frame render.
 */
package daldador.scene;

import daldador.camera.Viewport;
import daldador.opengl.IGLApi;

public interface IScene {
	public abstract void init(IGLApi api);
	public abstract void onContextLost(IGLApi api);
	public abstract void reshape(final IGLApi api, final Viewport viewport);
	public abstract void render(final IGLApi api);
}
