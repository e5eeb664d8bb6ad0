/*
 * Walks a tree of cullable nodes depth first, marking each node culled or not against a frustum
 * and counting visited, invisible and culled nodes. A matrix stack gathers each node's matrix on
 * the way down, so child volumes are tested in the combined space. Counters, depth and the stack
 * are reset at the start of every processVisibility call.
 */
package daldador.visibility;

import daldador.math.Mat4x4;
import daldador.util.FastVector;
import daldador.util.MatrixStack;

import app.render.FrustumBoxTest;

public final class FrustumCulling
{
	private int nodesVisited = 0, nodesInvisible = 0, nodesCulled = 0;
	private int maxDepth;
	private int depth = 0;

	private final Mat4x4 nodeMatrix = new Mat4x4();

	private final MatrixStack matrixStack = new MatrixStack();
	private final FrustumBoxTest volumeTest = new FrustumBoxTest();

	public FrustumCulling()
	{
		// A negative maximum depth means children are always visited.
		this(-1);
	}

	public FrustumCulling(int maxDepth)
	{
		this.setMaxDepth(maxDepth);
	}

	public final void setMaxDepth(int maxDepth)
	{
		this.maxDepth = maxDepth;
	}

	public final int getMaxDepth()
	{
		return this.maxDepth;
	}

	public final int getNodeInsideFrustum()
	{
		// Visited minus culled, so nodes skipped as invisible are counted here too.
		return (this.nodesVisited - this.nodesCulled);
	}

	public final int getNodesCulled()
	{
		return this.nodesCulled;
	}

	public final int getNodesInvisible()
	{
		return this.nodesInvisible;
	}

	public final void processVisibility(Frustum view, ICullableNode rootNode)
	{
		this.reset();
		this.visitNode(view, rootNode);
	}

	private final void reset()
	{
		this.nodesVisited = 0;
		this.nodesInvisible = 0;
		this.nodesCulled = 0;

		this.depth = 0;

		this.matrixStack.clear();
	}

	private void visitNode(Frustum frustum, ICullableNode node)
	{
		this.nodesVisited++;

		// Invisible nodes return before the push, which keeps push and pop balanced; setCulled is
		// never called on them or their children.
		if (!node.isVisible())
		{
			this.nodesInvisible++;

			return;
		}

		//Continue culling
		this.matrixStack.push();
		this.matrixStack.multiply(node.getMatrix(this.nodeMatrix));

		boolean inView = false;
		// Tries the oriented box key first, then the oriented sphere; a node with neither is
		// treated as out of view.
		IBoundingVolume nodeVolume = node.getBoundingVolume(BoundingBox.BoundingBox_OBB_Visible);
		if (nodeVolume == null)
		{ //No BoundingBox volume
			nodeVolume = node.getBoundingVolume(BoundingSphere.BoundingSphere_O_Visible);
		}

		if (nodeVolume != null)
		{
			Mat4x4 top = this.matrixStack.peek();

			if (top != null)
			{ //Must apply current model matrix

				volumeTest.boundingVolume = nodeVolume;
				volumeTest.transform = top;
				if (volumeTest.boundingVolume instanceof BoundingBox)
				{
					inView = volumeTest.isBoxVisible(frustum);
				} else
				{
					BoundingSphere sphere = (BoundingSphere) volumeTest.boundingVolume;
					// The sphere is cloned before transforming, so the node's stored volume stays
					// untransformed.
					inView = sphere.clone().transform(sphere, volumeTest.transform).insideFrustum(frustum);
				}
			} else
			{
				inView = nodeVolume.insideFrustum(frustum);
			}
		} else
		{
			inView = false;
		}

		node.setCulled(!inView);

		//Handle subvolumes
		if (inView)
		{
			//Handle subvolumes
			boolean mustVisitChildren = true;
			// The root sits at depth 0, so with maxDepth 1 the root and its children are tested
			// but the grandchildren are not.
			if (maxDepth >= 0)
			{
				if (depth >= maxDepth)
				{
					mustVisitChildren = false;
				}
			}

			if (mustVisitChildren)
			{
				Iterable<? extends ICullableNode> children;
				// An exact FastVector gets an indexed loop instead of the iterator.
				if ((children = node.getCullableNodes()).getClass() == FastVector.class)
				{
					FastVector<? extends ICullableNode> fastVector = (FastVector<? extends ICullableNode>) node.getCullableNodes();
					for (int i = 0, len = fastVector.size(); i < len; i++)
					{
						ICullableNode child;
						child = fastVector.get(i);
						++depth;
						this.visitNode(frustum, child);
						--depth;
					}
				} else
				{
					for (ICullableNode child : children)
					{
						++depth;
						this.visitNode(frustum, child);
						--depth;
					}
				}
			}
		} else
		{ //the node is culled, so increment culled counter and stop recursion
			++this.nodesCulled;
		}

		this.matrixStack.pop();
	}

	/**
	 * Tests one node's axis-aligned volume without any matrix; returns 0 when invisible, 1 when in
	 * view and -1 when culled.
	 */
	public final int processVisibility(Frustum frustum, ICullable node)
	{
		this.reset();
		nodesVisited++;

		if (!node.isVisible())
		{
			nodesInvisible++;

			return 0;
		}

		IBoundingVolume boundingVolume = node.getBoundingVolume(BoundingBox.BoundingBox_AABB_Visible);
		if (boundingVolume == null)
		{
			boundingVolume = node.getBoundingVolume(BoundingSphere.BoundingSphere_AA_Visible);
		}

		boolean inView = (boundingVolume != null && boundingVolume.insideFrustum(frustum));
		node.setCulled(!inView);
		if (!inView)
		{
			nodesCulled++;
		}

		if (inView)
		{
			return 1;
		} else
		{
			return -1;
		}
	}
}
