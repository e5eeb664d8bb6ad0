package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.KeyRange;
import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.util.StackGarbager;

/**
 * Animation graph, used to select key-frames, compute a pose, or get morph
 * targets.
 * 
 * A graph takes timeline as input to compute output to be used by the scene.
 * 
 * The root node depends on the desired out, so we define 3 types of root nodes:
 * key-frame, skeleton, and morph graphs.
 */
public class AnimGraph {
	private AnimNode keyFrameNode;
	private GraphNode skeletonGraph;
	private GraphNode morphGraph;

	/**
	 * The current model, only set while the graph is evaluated.
	 */
	protected Model model;
	/**
	 * Key-range pool used by graph nodes to compute weights.
	 */
	protected final KeyRange<Percent> keyRange = new KeyRange<Percent>();
	protected final Percent weightP = new Percent();

	/**
	 * Transform array pool.
	 * 
	 * @see #alloc(int)
	 */
	private final StackGarbager<Transform[]> transformPool = new StackGarbager<Transform[]>(
			null);

	// Internal
	public final void update(Timeline timeline) {
		// Every root refreshes its activity before any time update. This way updateTime only
		// visits nodes marked active in this frame.
		AnimNode keyFrameNode = this.keyFrameNode;
		GraphNode skeletonGraph = this.skeletonGraph;
		GraphNode morphGraph = this.morphGraph;

		if (keyFrameNode != null)
			keyFrameNode.updateActive();
		if (skeletonGraph != null)
			skeletonGraph.updateActive();
		if (morphGraph != null)
			morphGraph.updateActive();

		// updateActive sets syncTime and updateTime clears it, so a node reachable from two roots
		// runs doUpdateTime only once per frame.
		if (keyFrameNode != null)
			keyFrameNode.updateTime(timeline);
		if (skeletonGraph != null)
			skeletonGraph.updateTime(timeline);
		if (morphGraph != null)
			morphGraph.updateTime(timeline);
	}

	// Internal
	public final float getKeyFrameTime() {
		AnimNode keyFrameNode;
		if ((keyFrameNode = this.keyFrameNode) != null)
			return (float) keyFrameNode.getCurrentTime();
		else
			return 0; // Default
	}

	/**
	 * Evaluates graph to get pose, and stores results in transforms.
	 * 
	 * @param model
	 *            : Model to drive graph nodes.
	 * @param currentRel
	 *            : Current pose, filled when returns.
	 * 
	 * @return true if current pose is up-to-date.
	 */
	public final boolean getPose(Model model, Transform[] currentRel) {
		// Nodes read the model through getSkeleton and graph.model, so it must be set before
		// evaluation and is cleared right after.
		this.model = model;

		boolean success = false;

		// Skeleton graph pose
		GraphNode skeletonGraph;
		Transform[] pose;
		if ((skeletonGraph = this.skeletonGraph) != null
				&& (pose = skeletonGraph.getPose(this)) != null) {
			// Values are copied so the pooled array can go back to the pool. currentRel must not
			// be longer than the pose; AnimNode sizes poses by the bind-pose joint count.
			for (int i = 0; i < currentRel.length; i++)
				currentRel[i].set(pose[i]);

			// The returned pose is released here. The caller keeps only its own transforms.
			free(pose);
			success = true;
		}

		this.model = null;

		return success;
	}

	/**
	 * Evaluates graph to get target key-frames.
	 * 
	 * @param model
	 *            : Model to drive graph nodes.
	 * @param targetKeys
	 *            : Current target key-frames, get filled when returns.
	 */
	public final void getTargets(Model model,
			HashMap<String, Percent> targetKeys) {
		// Morph graph pose, only if a morph graph is set
		GraphNode morphGraph;
		// Without a morph graph, targetKeys is left untouched.
		if ((morphGraph = this.morphGraph) != null) {
			this.model = model;
			morphGraph.getTargets(this, targetKeys, 1f);
			this.model = null;
		}
	}

	/**
	 * Gets the skeleton of the current model. The model must be set.
	 * 
	 * @return Skeleton of the current model.
	 */
	protected final Skeleton getSkeleton() {
		return model.skeleton;
	}

	public final AnimNode getKeyFrameNode() {
		return keyFrameNode;
	}

	public final void setKeyFrameNode(AnimNode node) {
		// Deactivating the old root also deactivates its whole input subtree, so those nodes no
		// longer sync time.
		if (this.keyFrameNode != null)
			keyFrameNode.setActive(false);
		this.keyFrameNode = node;
	}

	public final void setSkeletonGraph(GraphNode node) {
		if (this.skeletonGraph != null)
			skeletonGraph.setActive(false);
		this.skeletonGraph = node;
	}

	public final GraphNode getSkeletonGraph() {
		return skeletonGraph;
	}

	public final void setMorphGraph(GraphNode node) {
		if (this.morphGraph != null)
			morphGraph.setActive(false);
		this.morphGraph = node;
	}

	public final GraphNode getMorphGraph() {
		return morphGraph;
	}

	/**
	 * Gets a transform array with expected size.
	 * 
	 * @param size
	 *            : Expected array size.
	 * 
	 * @return New or free transform array with expected size.
	 */
	protected final Transform[] alloc(int size) {
		// Try find a free array with expected size
		Transform[] pose;
		// The search stops when the pool gives null. Arrays of another length taken out on the way
		// are not put back.
		while ((pose = transformPool.alloc()) != null) {
			if (pose.length == size)
				return pose;
		}

		// Create new array
		pose = new Transform[size];
		// Each slot is filled, so callers can call set on every element without null checks.
		for (int i = 0; i < size; i++)
			pose[i] = new Transform();

		return pose;
	}

	/**
	 * Frees a transform array.
	 * 
	 * @param array
	 *            : Must be allocated from this graph using {@link #alloc(int)}.
	 */
	protected final void free(Transform[] array) {
		transformPool.free(array);
	}

	public AnimGraph() {
	}
}
