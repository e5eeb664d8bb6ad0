/*
 * AnimationContext couples one Timeline with the AnimGraph that the timeline drives. setAnimation
 * and setTracks build a fresh graph, set the timeline's duration and starting time, then install
 * the graph through setGraph, which marks the context dirty. update advances the timeline and
 * re-evaluates the graph only when the timeline reports a change or the graph was replaced since
 * the last update. The key-frame accessors all resolve through the graph's key frame node, and
 * each returns null or 0 when no graph is set.
 */
package daldador.animation;

import daldador.animation.graph.AnimGraph;
import daldador.animation.graph.AnimNode;
import daldador.animation.graph.MultiTrackNode;

/**
 * Animation playback state: a timeline, the animation graph it drives and an
 * active flag.
 */
public class AnimationContext
{
	private final Timeline timeline;
	private AnimGraph graph;
	private boolean active = true;
	/**
	 * Set by setGraph and clone, and cleared at the end of each update, so a replaced graph is
	 * evaluated once even if the timeline does not move.
	 */
	private boolean dirty;



	/*============================ CONSTRUCTOR ===============================*/

	public AnimationContext()
	{
		this.timeline = new Timeline();
		// This only installs a null graph and sets dirty; the timeline keeps its defaults.
		setTracks(null, -1);
	}


	/*============================ PUBLIC STUFF ==============================*/

	public final AnimationContext clone()
	{
		final AnimationContext ctx = new AnimationContext();
		ctx.timeline.setDuration(timeline.getDuration());
		ctx.timeline.setTime(timeline.getTime());
		// Both contexts share the same graph object, so changes to it show in both.
		ctx.graph = graph;  //no deep copy
		ctx.active = active;
		// Forces the clone's first update to report a change.
		ctx.dirty = true;
		return ctx;
	}

	public final void setAnimation(Animation animation)
	{
		if(animation != null)
		{
			// One node serves as key frame node, skeleton graph and morph graph alike.
			final AnimNode node = new AnimNode();
			node.setAnimation(animation);
			final AnimationTrack track = node.getTrack();
			track.useAnimation(animation);

			final AnimGraph graph = new AnimGraph();
			graph.setKeyFrameNode(node);
			graph.setSkeletonGraph(node);
			graph.setMorphGraph(node);

			// Looping animations get duration -1, the same value used for the empty case.
			// Otherwise duration is the context time at which the track reaches end: with no speed
			// frames, start 2, end 6 and speed 1, that is (6 - 2) / 1 = 4, and the start time on
			// the next line maps to 0.
			timeline.setDuration(animation.isLoop() ? -1 : track.toContextTime(animation, animation.end));
			timeline.setTime(track.toContextTime(animation, animation.start));
			setGraph(graph);
		}
		else  //empty
		{
			timeline.setDuration(-1);
			timeline.setTime(0);
			setGraph(null);
		}
	}

	public final void setTracks(AnimationTrack[] tracks, double animDuration)
	{
		if(tracks != null && tracks.length > 0)
		{
			final int numTracks = tracks.length;
			final MultiTrackNode multiNode = new MultiTrackNode();
			multiNode.setNumInputs(numTracks);
			for(int i = 0; i < numTracks; i++)
			{
				final AnimNode node = new AnimNode();
				node.setTrack(tracks[i]);
				multiNode.setInput(i, node);
			}

			final AnimGraph graph = new AnimGraph();
			// The first track's node acts as key frame node; the cast holds because every input
			// set above is an AnimNode.
			graph.setKeyFrameNode((AnimNode) multiNode.getInput(0));
			graph.setSkeletonGraph(multiNode);
			graph.setMorphGraph(multiNode);

			timeline.setDuration(animDuration);
			timeline.setTime(0);
			setGraph(graph);
		}
		else  //empty
		{
			// Unlike setAnimation(null), the timeline is left untouched here.
			setGraph(null);
		}
	}

	public final void setGraph(AnimGraph graph)
	{
		this.graph = graph;
		this.dirty = true;
	}



	/*********************************************************************************************/

	public final Timeline getTimeline()
	{
		return timeline;
	}

	public final AnimGraph getAnimGraph()
	{
		return graph;
	}

	public final boolean isAnimated()
	{
		return (graph != null);
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final boolean isActive()
	{
		return active;
	}



	/*********************************************************************************************/

	public final AnimNode getKeyFrameNode()
	{
		return (graph != null) ? graph.getKeyFrameNode() : null;
	}

	public final AnimationTrack getKeyFrameTrack()
	{
		final AnimNode node = getKeyFrameNode();
		return (node != null) ? node.getTrack() : null;
	}

	public final Animation getKeyFrameAnimation()
	{
		final AnimNode node = getKeyFrameNode();
		return (node != null) ? node.getAnimation() : null;
	}


	/*********************************************************************************************/

	public final float getKeyFrameTime()
	{
		return (graph == null) ? 0 : graph.getKeyFrameTime();
	}

	public final void setKeyFrameTime(float animTime)
	{
		final AnimNode node = getKeyFrameNode();
		final AnimationTrack track = getKeyFrameTrack();
		if(node == null || track == null)
		{
			return;
		}

		// Animation time is turned back into context time through the key frame track's speed
		// curve and offset, and the result is written to the timeline.
		final double time = track.toContextTime(node.getAnimation(), animTime);
		timeline.setTime(time);
	}



   /*********************************************************************************************/

	public final boolean update(long time)
	{
		// An inactive context passes 0 instead of the real time. The |= keeps any pending dirty
		// flag left by setGraph.
		dirty |= timeline.update(active ? time : 0);

		if(dirty && graph != null)
		{
			graph.update(timeline);
		}

		// True when the timeline changed or the graph was replaced since the previous update.
		final boolean updated = dirty;
		dirty = false;

		return updated;
	}
}
