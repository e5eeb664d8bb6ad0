/*
 * Draws one SceneView's content; SceneView.render calls it each time.
 */
package daldador.scene;

import daldador.opengl.IGLApi;

public interface ISceneViewRenderable {
	public abstract void render(final IGLApi api, final SceneView sceneView);
}
