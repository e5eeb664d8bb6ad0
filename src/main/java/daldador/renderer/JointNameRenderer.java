/*
 * Draws each joint's name as screen-space text next to the joint's projected position, for a model
 * and all of its children. render resets the profile, seeds the matrix stack with identity,
 * switches to an orthographic view, recurses through the model tree and then restores the view.
 * For each model, every joint's world translation is projected to window coordinates and wrapped
 * in a pooled FontPacket. All names are drawn with one font call, the packets go back to the pool,
 * and estimated vertex and index counts are recorded in the returned profile.
 */
package daldador.renderer;

import daldador.font.Anchor;
import daldador.font.FontPacket;
import daldador.font.IFont;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.opengl.helper.ViewHelper;
import daldador.scene.SceneView;
import daldador.util.FastVector;
import daldador.util.MatrixStack;

public class JointNameRenderer
{
	private final MatrixStack			matrixStack;
	private final RendererProfile		profile;

	/**
	 * Packets are reused across frames, so the pool grows to the largest joint count seen.
	 */
	private final FastVector<FontPacket>	packetPool		= new FastVector<FontPacket>(64);

	/**
	 * Scratch objects reused for every model and joint to avoid allocating per frame.
	 */
	private final Transform				transform		= new Transform();
	private final Mat4x4				matrix			= new Mat4x4();
	private final Vec3					position		= new Vec3();

	public JointNameRenderer()
	{
		matrixStack = new MatrixStack();
		profile = new RendererProfile();
	}

	public final RendererProfile render(IGLApi gl, IFont font, SceneView viewport, Model model)
	{
		profile.reset();

		matrixStack.clear();
		matrixStack.push();
		matrixStack.set(matrix.setIdentity());

		// ---- Setup view ----
		ViewHelper.beginOrtho(gl, viewport.getViewport());

		this.renderModel(gl.getGL(), font, viewport, model);

		// ---- Restore view ----
		ViewHelper.endOrtho(gl);

		return profile;
	}

	private final void renderModel(IGL gl, IFont font, SceneView viewport, Model model)
	{
		// Without a font nothing is drawn, and children are skipped as well.
		if(font == null)
		{
			return;
		}

		// Hidden models with meshes are skipped together with their children. A model with no
		// meshes is still processed even when it is not rendered.
		if(!model.isRendered() && (model.getNumMeshes() > 0))
		{
			return;
		}

		Skeleton skeleton = model.skeleton;
		if(skeleton != null)
		{
			JointMotion joints = skeleton.getBindPose();
			Mat4x4[] jointTransformations = model.skeletonAbsoluteMatrices;

			if((joints != null) && (jointTransformations != null))
			{
				model.getTransform(transform);

				// The model transform is pushed only when it is not identity, and it is popped
				// after the joints are drawn.
				boolean hasTransform = !transform.isIdentity();
				if(hasTransform)
				{
					matrixStack.push();
					matrixStack.multiply(transform.getMatrix(matrix));
				}

				int vertices = 0;
				int indices = 0;
				FontPacket[] packets = new FontPacket[joints.joints.length];
				for(int n = 0; n < joints.joints.length; ++n)
				{
					Joint joint = joints.joints[n];

					Mat4x4 transformation = jointTransformations[n];

					FontPacket packet = packetPool.isEmpty() ? new FontPacket(null, null, new Vec3()) : packetPool.remove(packetPool.size() - 1);
					Vec3 pos = packet.getPos();

					transformation.getTranslationWorld(position);
					matrixStack.peek().transform(position, position);

					ViewHelper.gluProject(position, viewport, pos);
					// Shifts the label 4 pixels right of the joint and makes it relative to the
					// viewport origin. For example, a projection at (300, 200) in a viewport at
					// (100, 50) becomes (204, 150).
					pos.set(pos.getX() + 4 - viewport.getViewport().getX(), pos.getY() - viewport.getViewport().getY(), 0);

					packet.set(joint.getName(), Anchor.Left, pos, null, -1);
					packets[n] = packet;
					// Per-name estimate for the profile. A name of length 3 adds 18 vertices and 8
					// indices.
					vertices += ((joint.getName().length() * 2) * 3);
					indices += ((joint.getName().length() * 2) + 2);
				}

				font.render(gl, packets, false);

				// Packets return to the pool only after the font call, so no packet is reused
				// within the same batch of names.
				for(FontPacket packet : packets)
				{
					packetPool.add(packet);
				}

				profile.newBatch(vertices, indices);

				if(hasTransform)
				{
					matrixStack.pop();
				}
			}
		}

		// Render children
		for(Model child : model.childs)
		{
			this.renderModel(gl, font, viewport, child);
		}
	}

}
