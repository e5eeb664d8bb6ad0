/*
 * Picks one input's pose and morph targets and cross-fades from the previously picked input for
 * blendDuration time units after each switch. setSelected records the old index and stamps the
 * current time, and doUpdateTime advances that time from the Timeline. isBlending then decides
 * whether getPose and getTargets hand both inputs to BlendNode's helpers or pass straight through
 * to the selected input. isInputActive reports the selected input, and also the previous one while
 * a blend is running.
 */
package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Timeline;
import daldador.math.MathFunc;
import daldador.math.Percent;
import daldador.math.Transform;

public class SwitchNode extends GraphNode
{

	public SwitchNode()
	{
		super(2);
		// With a zero duration isBlending is always false, so switches are instant until
		// setBlendDuration sets a positive value.
		blendDuration = 0.0f;
	}

	protected void onNumInputsChanged()
	{
		super.onNumInputsChanged();
		// Re-clamps the selection to the new input range; if the index has to move, setSelected
		// also starts a blend from the old index.
		setSelected(selected);
		// A previous index past the last input is reset to selected, which makes isBlending false.
		if(previous>getNumInputs()-1) previous = selected;
	}

	protected boolean isInputActive(int input)
	{
		if(input!=selected && (!isBlending() || input!=previous)) return false;
		else return true;
	}

	protected final void doUpdateTime(Timeline timeline)
	{
		// time is the only clock here, so setSelected stamps a blend start from the last updated
		// time.
		time = timeline.getTime();
	}

	protected final Transform[] getPose(AnimGraph inst)
	{
		if(isBlending())
		{
			// The weight falls from 1 at the switch to 0 at the end: start 2.0, duration 0.5 and
			// time 2.25 give 1 - 0.25/0.5 = 0.5. isBlending guarantees a positive duration.
			float weight = 1.0f-(time-blendStartTime)/blendDuration;
			return BlendNode.skinBlend(inst, this, selected, previous, weight);
		}
		else
		{
			GraphNode input = getInput(selected);
			if(input == null) return null;
			else return input.getPose(inst);
		}
	}

	protected void getTargets(AnimGraph inst, HashMap<String, Percent> morphTargets, float targetWeight)
	{
		if(isBlending())
		{
			float weight = 1.0f-(time-blendStartTime)/blendDuration;
			BlendNode.morphBlend(inst, this, selected, previous, weight, morphTargets, targetWeight);
		}
		else
		{
			GraphNode input = getInput(selected);
			// A zero or negative target weight adds nothing, so the call is skipped.
			if(input!=null && !(targetWeight<=0.0f)) input.getTargets(inst, morphTargets, targetWeight);
		}
	}

	private final boolean isBlending()
	{
		// A blend needs two different indices, a positive duration and a current time before the
		// start plus the duration.
		if(previous != selected && blendDuration>0.0f && blendStartTime+blendDuration > time) return true;
		else return false;
	}
	
	
	private int selected = 0;
	public final void setSelected(int index)
	{
		// Out-of-range indices are clamped, so with 3 inputs 5 becomes 2 and -1 becomes 0.
		index = MathFunc.clamp(index, 0, getNumInputs()-1);
		if(selected != index)
		{
			previous = selected;
			blendStartTime = time;
			selected = index;
		}
	}

	public final int getSelected()
	{
		return selected;
	}
	
	
	private float blendDuration;
	public void setBlendDuration(float duration)
	{
		blendDuration = duration;
	}
	public float getBlendDuration()
	{
		return blendDuration;
	}
	
	private int previous = 0;
	private float blendStartTime, time;
	
	
	/**
	 * These wrappers expose GraphNode's input editing publicly; removing inputs reaches
	 * onNumInputsChanged, which keeps selected and previous in range.
	 */
	public final void setNumInputs(int num){super.setNumInputs(num);}
	public final void addInput(){super.addInput();}
	public final void removeInput(){super.removeInput();}
	public final void removeInput(int num){super.removeInput(num);}
	
}
