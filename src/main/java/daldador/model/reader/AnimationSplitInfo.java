/*
 * Describes one sub-animation to cut out of a single motion, either by key frame indices or by
 * times. The constructor used decides which group of fields holds real values; the other group is
 * set to -1. ModelReaderSettings.splitAnimations reads these entries to build each new animation.
 */
package daldador.model.reader;

public class AnimationSplitInfo {
	public final String animationName;
	public final int startIndex;
	public final int endIndex;
	public final int loopIndex;
	public final float startTime;
	public final float endTime;
	public final float loopTime;
	public final float loopDuration;
	
	/**
	 * Constructor by indices
	 */
	public AnimationSplitInfo(String animationName, int startIndex, int endIndex, int loopIndex, float duration){
		this.animationName = animationName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		// A negative loop index falls back to endIndex, so (0, 30, -1) stores loopIndex 30. The
		// split then loops over the whole range, because a loop index must be below endIndex.
		this.loopIndex = (loopIndex >= 0) ? loopIndex : endIndex;
		
		this.startTime = -1;
		this.endTime = -1;
		this.loopTime = -1;
		
		this.loopDuration = duration;
	}

	/**
	 * Constructor by times
	 */
	public AnimationSplitInfo(String animationName, float startTime, float endTime, float loopTime, float duration){
		this.animationName = animationName;
		
		this.startIndex = -1;
		this.endIndex = -1;
		this.loopIndex = -1;
		
		this.startTime = startTime;
		this.endTime = endTime;
		// A negative loop time falls back to endTime in the same way as a negative loop index.
		this.loopTime = (loopTime < 0) ? endTime : loopTime;
		
		this.loopDuration = duration;
	}
}
