/*
 * Collects position, rotation and scale keys in three maps sorted by time and merges them into one
 * Transform key frame track. If every non-empty map has at most one key, all at the same time, the
 * result is a single key at time 0, or null when all maps are empty. Otherwise each time in the
 * union of the maps gets a Transform, and each part of it is sampled from its own map,
 * interpolating between neighbouring keys.
 */
package daldador.model.reader;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import daldador.animation.KeyFrame;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.util.IData;
import daldador.util.IValueCopy;

public final class KeyFramer {
	public final TreeMap<Float, Vec3> posMap = new TreeMap<Float, Vec3>();
	public final TreeMap<Float, Quat> rotMap = new TreeMap<Float, Quat>();
	public final TreeMap<Float, Vec3> sclMap = new TreeMap<Float, Vec3>();

	public final KeyFrame<Transform> buildKeyFrame(){
		boolean sameKeys = true;
		// -1 means that no common time has been taken yet.
		float commonTime = -1;
		int maxNumKeys = 0;
		
		if(!this.posMap.isEmpty()){
			sameKeys &= (this.posMap.keySet().size() <= 1);
			if(sameKeys){
				commonTime = this.posMap.keySet().iterator().next();
			}
			maxNumKeys = MathFunc.max(maxNumKeys, this.posMap.keySet().size());
		}
		if(!this.rotMap.isEmpty()){
			sameKeys &= (this.rotMap.keySet().size() <= 1);
			if(sameKeys){
				if(commonTime == -1){
					commonTime = this.rotMap.keySet().iterator().next();
				} else {
					sameKeys &= (commonTime == this.rotMap.keySet().iterator().next());
				}
			}
			maxNumKeys = MathFunc.max(maxNumKeys, this.rotMap.keySet().size());
		}
		if(!this.sclMap.isEmpty()){
			sameKeys &= (this.sclMap.keySet().size() <= 1);
			if(sameKeys){
				if(commonTime == -1){
					commonTime = this.sclMap.keySet().iterator().next();
				} else {
					sameKeys &= (commonTime == this.sclMap.keySet().iterator().next());
				}
			}
			maxNumKeys = MathFunc.max(maxNumKeys, this.sclMap.keySet().size());
		}
		
		// Position {0.5} with rotation {0.5} gives one key at time 0. Position {0} with rotation
		// {1} clears sameKeys and gives two keys.
		if(sameKeys){
			if(maxNumKeys == 1){
				final Transform trans = new Transform();
				if(!this.posMap.isEmpty()) trans.setPosition(this.posMap.values().iterator().next());
				if(!this.rotMap.isEmpty()) trans.setRotation(this.rotMap.values().iterator().next());
				if(!this.sclMap.isEmpty()) trans.setScale(this.sclMap.values().iterator().next());
				final KeyFrame<Transform> keys = new KeyFrame<Transform>(1);
				// The single key is inserted at time 0, whatever time it had in its map.
				keys.insert(0, trans);
				return keys;
			} else {
				return null;
			}
		} else {
			// sorted union of all key times
			final TreeSet<Float> times = new TreeSet<Float>();
			if(!this.posMap.isEmpty()) times.addAll(this.posMap.keySet());
			if(!this.rotMap.isEmpty()) times.addAll(this.rotMap.keySet());
			if(!this.sclMap.isEmpty()) times.addAll(this.sclMap.keySet());
			final KeyFrame<Transform> keys = new KeyFrame<Transform>(times.size());
			final Iterator<Float> it = times.iterator();
			while(it.hasNext()){
				final float curTime = it.next();
				final Transform trans = new Transform();
				Quat sampleRot;
				Vec3 samplePos;
				Vec3 sampleScl;
				// A map with no keys returns null here and leaves that part of the Transform at
				// its default.
				if((sampleRot = (Quat)sample(this.rotMap, curTime)) != null) trans.setRotation(sampleRot);
				if((samplePos = (Vec3)sample(this.posMap, curTime)) != null) trans.setPosition(samplePos);
				if((sampleScl = (Vec3)sample(this.sclMap, curTime)) != null) trans.setScale(sampleScl);
				keys.insert(curTime, trans);
			}
			return keys;
		}
	}
	
	/**
	 * Returns the key at exactly this time if there is one. Before the first key or after the last
	 * it returns the nearest end key; otherwise it interpolates linearly between the keys around
	 * the time.
	 */
	private static IData sample(Map<Float, ? extends IData> map, float time){
		if(map == null || map.isEmpty()) return null;
		// exact match?
		{
			final IData data = map.get(time);
			if(data != null) return data;
		}
		// find keys
		Float low = null;
		Float high = null;
		{
			final Iterator<Float> it = map.keySet().iterator();
			while(it.hasNext()){
				final Float k = it.next();
				// Keys come in ascending order, so low ends as the last key at or before time and
				// high as the first key after it.
				if(k > time){
					high = k;
					break;
				}
				low = k;
			}
		}
		if(low == null){
			// A null low means every key lies after time, so high holds the first key.
			return map.get(high);
		} else if(high == null){
			return map.get(low);
		}
		// interpolate
		{
			final IData a = (IData)map.get(low);
			final IData b = (IData)map.get(high);
			final IData interp = (IData)((IValueCopy)a).clone();
			// With low 1, high 3 and time 2, the interpolation factor is (2-1)/(3-1) = 0.5.
			return (IData)interp.interpolate(a, b, (time-low)/(high-low));
		}
	}
}
