/*
 * Draws debug markers for each enabled light slot in a LightManager: spot lights get a sphere of
 * radius 0.5 plus a line along the spot direction, positional lights get a sphere, and all others
 * get two lines through the origin plus a cylinder oriented along them. The vectors, sphere and
 * matrix in the fields are scratch objects overwritten for every light, so one instance should not
 * render from two threads at once. Marker size comes from scale.
 */
package daldador.renderer;

import daldador.light.Light;
import daldador.light.LightManager;
import daldador.math.Mat4x4;
import daldador.math.Sphere;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.util.MatrixStack;

public final class LightRenderer
{
	protected final RendererProfile profile;
	private float scale;
	
	private final Sphere sphere;
	private final Vec4 positionOrDirection;
	private final Vec3 spotDirection;
	private final Vec4 lightDirection;
	private final Vec3 position;
	private final Vec3 negatedDirection;
	private final Mat4x4 lookAtMatrix;
	
	public LightRenderer()
	{
		super();
		this.sphere = new Sphere(new Vec3(), 0);
		this.positionOrDirection = new Vec4();
		this.spotDirection = new Vec3();
		this.lightDirection = new Vec4();
		this.position = new Vec3();
		this.negatedDirection = new Vec3();
		this.lookAtMatrix = new Mat4x4();
		
		this.profile = new RendererProfile();
		this.scale = 1.0f;
	}
	
	/**
	 * Walks slots 0 to getNumMaxLights()-1 and skips empty or disabled ones. Each remaining light
	 * takes the first matching branch: isSpot, then isPositional, else the directional drawing.
	 */
	public final RendererProfile render(IGLApi glApi, LightManager lightManager)
	{
		this.profile.reset();
		
		IGL gl = glApi.getGL();

		float depthRange = 0.0f;
        Light light;
		for (int i = 0; i < lightManager.getNumMaxLights(); i++)
		{
			if ((light = lightManager.getLight(i)) == null || !light.isEnabled()) continue;
			
			if (light.isSpot())
			{
				//	Draw lines
				light.getPositionOrDirection(positionOrDirection);
				position.set(positionOrDirection.getX(), positionOrDirection.getY(), positionOrDirection.getZ());
				light.getSpotDirection(spotDirection);
				float cutoff = light.getSpotCutoff();

				// With the default scale of 1, depthRange is 0.5, so the direction line is 0.5
				// units long. The sphere radius stays fixed at 0.5 whatever the scale.
				depthRange = scale/2;
				Vec3 position2 = spotDirection.multiply(depthRange).add(position);
				sphere.set(position, 0.5f);

				Shapes.drawSphere(gl, sphere, 10, 10, false, false, false);
				Shapes.drawLine(gl, position, position2);
			}
			else if (light.isPositional())
			{
				light.getPositionOrDirection(positionOrDirection);
				position.set(positionOrDirection.getX(), positionOrDirection.getY(), positionOrDirection.getZ());
				depthRange = scale/2;
				sphere.set(position, depthRange);
				Shapes.drawSphere(gl, sphere, 10, 10, false, false, false);
			}
			else
			{
		        MatrixStack modelview = gl.getGLc().getModelview();

				light.getPositionOrDirection(lightDirection);
				// After normalizing, both lines are depthRange long whatever the magnitude of the
				// stored vector.
				lightDirection.normalize();

				depthRange = scale/2;
				Vec3 position1 = Vec3.zero;
				Vec3 position2 = position.set(lightDirection.getX()*depthRange, lightDirection.getY()*depthRange, lightDirection.getZ()*depthRange);
				Vec3 position3 = negatedDirection.set(-lightDirection.getX()*depthRange, -lightDirection.getY()*depthRange, -lightDirection.getZ()*depthRange);
				Shapes.drawLine(gl, position1, position2);
				Shapes.drawLine(gl, position1, position3);

				// The eye sits at the negated end and looks at the origin, and the inverse maps
				// the cylinder's local frame onto that line. A zero determinant means the matrix
				// cannot be inverted, and then the cylinder is skipped.
				lookAtMatrix.lookAt(position3, Vec3.zero, Vec3.axisY);
				if (lookAtMatrix.determinant() != 0.0f)
				{
					lookAtMatrix.inverse(lookAtMatrix);
					modelview.push();
					modelview.multiply(lookAtMatrix);
					Shapes.drawCylinder(gl, depthRange/4, 0, depthRange/4, 4, 1, false, false, false);
					modelview.pop();
				}
			}
		}
		
		return this.profile;
	}
	
	public final void setScale(float scale)
	{
		this.scale = scale;
	}
	
	public final float getScale()
	{
		return this.scale;
	}

}
