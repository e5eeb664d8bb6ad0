/*
 * Plays a Spline over time by wrapping it in an Animation and an AnimationContext and caching the
 * sampled Transform. The constructor reads the spline's start and end key times once, so later
 * changes to the spline's key range do not reach the animation's start and end. Each update
 * advances the context by dt and resamples the spline at the context's key-frame time into the
 * cache. getTransform copies the cache out for callers.
 */
package daldador.spline;

import daldador.animation.Animation;
import daldador.animation.AnimationContext;
import daldador.animation.Timeline;
import daldador.math.Transform;

public class SplineAnimator
{
    private final Spline spline;
    private final Animation animation;
    private final AnimationContext animationContext;
    
    private final Transform transform;
    
    public SplineAnimator(Spline spline)
    {
        this.spline = spline;
        String uid = Integer.toString(this.hashCode());
        float start = this.spline.getControlPoints().getStartTime();
        float end = this.spline.getControlPoints().getEndTime();
        Animation animation = new Animation();
        animation.name = uid;
        animation.speed = 1f;
        animation.start = start;
        animation.end = end;
        animation.loop = end;
        animation.loopDuration = 0f;
        this.animation = animation;
        this.animationContext = new AnimationContext();
        this.animationContext.setAnimation(this.animation);
        
        this.transform = new Transform();
    }
    
    public void update(long dt)
    {
        this.animationContext.update(dt);
        // Sampling writes into the cached transform in place, replacing anything stored there by
        // setTransform.
        this.spline.getTransform(this.transform, this.animationContext.getKeyFrameTime());
    }
    
    public final Transform getTransform(Transform result)
    {
        // Copies into the caller's object, so the cache cannot be changed through the returned
        // reference.
        result.set(this.transform);
        return result;
    }
    
    /**
     * Replaces the cached transform until the next update samples the spline again.
     */
    public final void setTransform(Transform value)
    {
        this.transform.set(value);
    }
    
    public final Spline getSpline()
    {
        return this.spline;
    }
    public final Animation getAnimation()
    {
        return this.animation;
    }
    public final AnimationContext getAnimationContext()
    {
        return this.animationContext;
    }
    public final Timeline getTimeline()
    {
        return this.animationContext.getTimeline();
    }
}
