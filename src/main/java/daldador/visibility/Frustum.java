package daldador.visibility;

import daldador.camera.ModelView;
import daldador.camera.Projection;
import daldador.math.Mat4x4;
import daldador.math.Plane;
import daldador.math.Vec3;
import daldador.scene.SceneView;

/**
 * Frustum is a truncated pyramid used as a viewing volume
 */
public class Frustum
{
	/** Number of planes that composed the volume */
	protected static final int NUM_PLANES = 6;

	//Normalized Vectors of the Frustum Planes
	protected static final int RIGHT_PLANE = 0;	//The RIGHT side of the Frustum
	/**
	 * These indices fix the layout of sides, and of any id passed to getPlane.
	 */
	protected static final int LEFT_PLANE = 1;	//The LEFT side of the Frustum
	protected static final int BOTTOM_PLANE = 2;//The BOTTOM side of the Frustum
	protected static final int TOP_PLANE = 3;	//The TOP side of the Frustum
	protected static final int FAR_PLANE = 4;	//The FAR side of the Frustum
	protected static final int NEAR_PLANE = 5;	//The NEAR side of the Frustum

	/** Planes of the Frustum */
	public Plane[] sides;

	/**
	 * Scratch values reused by every update, so one instance must not be updated from two threads
	 * at once.
	 */
	private final Mat4x4 tempMatrix = new Mat4x4();
	private final Vec3 tempNormal = new Vec3();

	/** Creates a new frustum */
	public Frustum()
	{
		sides = new Plane[6];
		sides[RIGHT_PLANE] = new Plane();
		sides[LEFT_PLANE] = new Plane();
		sides[BOTTOM_PLANE] = new Plane();
		sides[TOP_PLANE] = new Plane();
		sides[FAR_PLANE] = new Plane();
		sides[NEAR_PLANE] = new Plane();
	}

	/**
	 * Updates the frustum from current scene view
	 *
	 * @param sceneView - scene view to extract the frustum from
	 */
	public void update(SceneView sceneView)
	{
		Projection projection = sceneView.getProjection();
		ModelView modelView = sceneView.getModelView();

		this.update(projection.getMatrix(), modelView.modelView);
	}

	/**
	 * Updates the current frustum with the given projection and modelview
	 * matrices
	 *
	 * @param projectionMatrix - projection matrix to extract the frustum
	 * @param modelViewMatrix  - modelview matrix to extract the frustum
	 */
	public void update(Mat4x4 projectionMatrix, Mat4x4 modelViewMatrix)
	{
		// Create a clipping matrix which includes both the viewing and
		//the projection matrix
		tempMatrix.multiplyProjectionModelview(projectionMatrix, modelViewMatrix);

		//Calculate the extracted frustum sides
		setSidePlane(sides[RIGHT_PLANE], tempNormal.set(tempMatrix.m[
				3] - tempMatrix.m[0], tempMatrix.m[7] - tempMatrix.m[4], tempMatrix.m[11] - tempMatrix.m[8]), tempMatrix.m[15] - tempMatrix.m[12]);
		// Each side is row 4 plus or minus another row of the clip matrix, with m read
		// column-major (m[3], m[7], m[11], m[15] is row 4). Left and right use row 1, bottom and
		// top row 2, near and far row 3.
		setSidePlane(sides[LEFT_PLANE], tempNormal.set(tempMatrix.m[
				3] + tempMatrix.m[0], tempMatrix.m[7] + tempMatrix.m[4], tempMatrix.m[11] + tempMatrix.m[8]), tempMatrix.m[15] + tempMatrix.m[12]);
		setSidePlane(sides[BOTTOM_PLANE], tempNormal.set(tempMatrix.m[
				3] + tempMatrix.m[1], tempMatrix.m[7] + tempMatrix.m[5], tempMatrix.m[11] + tempMatrix.m[9]), tempMatrix.m[15] + tempMatrix.m[13]);
		setSidePlane(sides[TOP_PLANE], tempNormal.set(tempMatrix.m[
				3] - tempMatrix.m[1], tempMatrix.m[7] - tempMatrix.m[5], tempMatrix.m[11] - tempMatrix.m[9]), tempMatrix.m[15] - tempMatrix.m[13]);
		setSidePlane(sides[FAR_PLANE], tempNormal.set(tempMatrix.m[
				3] - tempMatrix.m[2], tempMatrix.m[7] - tempMatrix.m[6], tempMatrix.m[11] - tempMatrix.m[10]), tempMatrix.m[15] - tempMatrix.m[14]);
		setSidePlane(sides[NEAR_PLANE], tempNormal.set(tempMatrix.m[
				3] + tempMatrix.m[2], tempMatrix.m[7] + tempMatrix.m[6], tempMatrix.m[11] + tempMatrix.m[10]), tempMatrix.m[15] + tempMatrix.m[14]);
	}

	private static void setSidePlane(Plane plane, Vec3 normal, float D)
	{
		// D is divided by the same length as the normal so the plane equation stays consistent.
		// Normal (0,0,2) with D 4 becomes (0,0,1) with D 2. A zero length leaves D unchanged.
		float m = normal.normalize();
		if (m != 0.0f && m != 1.0f)
		{
			D /= m;
		}
		plane.setNormal(normal);
		plane.setD(D);
	}

	/**
	 * Gets a plane of the frustum
	 *
	 * @param planeID - number of the plane you want to get
	 *
	 * @return plane that has the given ID
	 */
	public Plane getPlane(int planeID)
	{
		// No range check: the id must be 0 to 5. The returned plane is live.
		return sides[planeID];
	}
}
