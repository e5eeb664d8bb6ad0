package daldador.model;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import daldador.animation.AnimationContext;
import daldador.animation.graph.AnimGraph;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Percent;
import daldador.math.Vec3;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundingVolume;

import app.render.BoundingVolumes;

/**
 * Container class for morph targets of the model.
 */
public class MorphTargets
{
	/** Maximum number of targets that can be blended in hardware. */
	public static final int NUM_HW_TARGETS = 4;
	
	/**
	 * Map of target names to vertex data used in CPU blending
	 * and used as a source of vertex data in hardware blending.
	 */
	private final HashMap<String, VertexData> vertexDatas;
	
	/**
	 * Map of target names to bounding boxes of target vertex datas.
	 */
	private final HashMap<String, BoundingBox> boundingBoxes;
	
	/**
	 * Map of target names to bounding spheres of target vertex datas.
	 */
	private final HashMap<String, BoundingSphere> boundingSpheres;
	
	/** 
	 * Temporary data.
	 * Used to accumulate the results of the animation graph.
	 */
	private final HashMap<String, Percent> percents = new HashMap<String, Percent>();
	
	/** Per target: already assigned to a hardware slot or without weight. */
	private boolean[] targetUsed;
	
	/** 
	 * Constructor.
	 */
	public MorphTargets()
	{
		vertexDatas = new HashMap<String, VertexData>();
		boundingBoxes = new HashMap<String, BoundingBox>();
		boundingSpheres = new HashMap<String, BoundingSphere>();
	}
	
	/**
	 * Performs a deep copy of the morph targets.
	 */
	@Override
	protected final MorphTargets clone()
	{
		MorphTargets t = new MorphTargets();
		
		for(Map.Entry<String, VertexData> e : vertexDatas.entrySet())
		{
			VertexData data = e.getValue().clone();
			t.vertexDatas.put(e.getKey(), data);
		}
		
		return t;
	}
	
	/**
	 * Performs a deep copy of the morph targets.
	 * Trim all the vertex data by the given mask.
	 */
	protected final MorphTargets trim(boolean[] mask, int newVertexCount)
	{
		MorphTargets t = new MorphTargets();
		
		for(Map.Entry<String, VertexData> e : vertexDatas.entrySet())
		{
			VertexData data = e.getValue().trim(mask, newVertexCount);
			t.vertexDatas.put(e.getKey(), data);
		}
		
		// Bounding volumes are transferred intact
		
		t.boundingBoxes.putAll(boundingBoxes);
		t.boundingSpheres.putAll(boundingSpheres);
		
		return t;
	}

	/**
	 * Multiply all vertex data by the given matrix,
	 * for use in transforming the vertex data to another coordinate space.
	 */
	public final boolean multiply(Mat4x4 m)
	{
		for(Map.Entry<String, VertexData> e : vertexDatas.entrySet())
		{
			VertexData data = e.getValue();
			data.multiply(m);
		}
		
		// Invalidate the bounding volumes; they will need to be regenerated
		boundingBoxes.clear();
		boundingSpheres.clear();
		
		return false;
	}
	
	/**
	 * Static creator method.
	 */
	protected static final MorphTargets read(ByteInputStream in) throws IOException
	{
		int version = in.readByte();
		
		MorphTargets t = new MorphTargets();
		
		int tsize = in.readInt();
		for(int i = 0; i < tsize; i++)
		{
			String name = Model.readString(in);
			version = in.readByte();
			
			VertexData data = VertexData.read(in);
			t.vertexDatas.put(name, data);
			
			// A box and a sphere are each preceded by a presence flag, so a target may carry
			// either, both or neither.
			boolean bool = Model.readBoolean(in);
			if(bool)
			{
				BoundingBox b = Model.readBox(in);
				t.boundingBoxes.put(name, b);
			}
			
			bool = Model.readBoolean(in);
			if(bool)
			{
				BoundingSphere b = Model.readSphere(in);
				t.boundingSpheres.put(name, b);
			}
		}
		
		return t;
	}
	
	/**
	 * Writes the morph targets.
	 */
	protected final void write(ByteOutputStream out) throws IOException
	{
		byte version = 0;
		out.writeByte(version);

		int tsize = vertexDatas.size();
		out.writeInt(tsize);
		for(Map.Entry<String, VertexData> e : vertexDatas.entrySet())
		{
			String name = e.getKey();
			Model.writeString(out, name);
			
			VertexData data = e.getValue();
			BoundingBox b = boundingBoxes.get(name);
			BoundingSphere s = boundingSpheres.get(name);
			
			version = 0;
			out.writeByte(version);
			
			data.write(out);
			
			boolean bool = b != null;
			Model.writeBoolean(out, bool);
			if(bool)
				Model.writeBox(out, b);
			
			bool = s != null;
			Model.writeBoolean(out, bool);
			if(bool)
				Model.writeSphere(out, s);
		}
	}
	
	/**
	 * Get the number of morph targets.
	 */
	public final int getNumTargets()
	{
		return vertexDatas.size();
	}
	
	/**
	 * Add a morph target's vertex data.
	 * @param name target name
	 * @param data vertex data
	 */
	public final void addTarget(String name, VertexData data)
	{
		vertexDatas.put(name, data);
	}
	
	/**
	 * Get an iteration over the names of the morph targets.
	 * @return iteration of target names
	 */
	public final Set<String> getTargetNames()
	{
		return vertexDatas.keySet();
	}
	
	/**
	 * Get a target's vertex data by target name.
	 * @param name target name
	 * @return vertex data of target (null if not present)
	 */
	public final VertexData getTargetVertexData(String name)
	{
		return vertexDatas.get(name);
	}
	
	/**
	 * Get an iteration over the vertex datas of the morph targets.
	 * @return iteration of vertex datas
	 */
	public final Iterable<VertexData> getTargetVertexDatas()
	{
		return vertexDatas.values();
	}
	
	/**
	 * Precompute bounding volumes of morph targets.
	 * Bit 1 of the type selects boxes, bit 2 selects spheres.
	 */
	public final void precomputeBoundingVolumes(int type, GeometryData geom)
	{
		// A type of 3 computes both boxes and spheres; 0 computes nothing.
		boolean doBox = (type & 1) == 1;
		boolean doSphere = (type & 2) == 2;
		
		Set<String> targetNames = getTargetNames();
		for(String name : targetNames)
		{
			if(doBox)
				computeTargetBoundingVolume(1, geom, name);
			if(doSphere)
				computeTargetBoundingVolume(2, geom, name);
		}
	}
	
	/**
	 * Get scaled bounding volume based on target percentages and morph volumes.
	 */
	protected final IBoundingVolume getBoundingVolume(int type, GeometryData geom)
	{
		String[] targetNames = geom.targetNames;
		float[] targetWeights = geom.targetWeights;
		
		IBoundingVolume base = geom.getVertexDataBoundingVolume(type);
		
		if(targetNames == null || targetWeights == null)
			return base;
		
		// Cloned so that adding target deltas never alters the base volume returned by the
		// geometry.
		base = base.clone();
		int numTargets = targetNames.length;
		for(int i = 0; i < numTargets; i++)
		{
			String name = targetNames[i];
			float weight;
			// Zero-weight targets add nothing, so they are skipped before any volume is computed
			// or cached.
			if((weight = targetWeights[i]) == 0f)
				continue;
			
			IBoundingVolume target = computeTargetBoundingVolume(type, geom, name);
			if(target != null)
			{
				base.addScale(base, target, weight);
			}
		}
		
		return base;
	}
	
	private final IBoundingVolume computeTargetBoundingVolume(int type, GeometryData geom, String name)
	{
		// Only bit 2 selects a sphere; every other type, including 0, produces a box.
		boolean doSphere = (type & 2) == 2;
		
		VertexData base = geom.getVertices();
		VertexData vdata;
		if((vdata = vertexDatas.get(name)) == null)
			return null;
		
		// The morph target bounding volume is computed as the difference between
		// the morphed and the base bounding volumes, and cached per target.
		
		if(doSphere)
		{
			BoundingSphere t;
			if((t = boundingSpheres.get(name)) != null)
				return t;
			
			BoundingSphere b = (BoundingSphere) geom.getVertexDataBoundingVolume(type);
			BoundingSphere s = BoundingVolumes.getGeometrySphere(geom, base, vdata);
			
			// Original center point of the base bounding volume
			Vec3 c1 = new Vec3(), c2 = new Vec3();
			b.getCenter(c1);
			
			// Translated version of the base bounding volume center
			Vec3 c3 = new Vec3();
			c3.subtract(s.getCenter(c2), c1);
			
			// Radius is the difference in radius
			float r = s.getRadius() - b.getRadius();
			
			// Final bounding volume based on difference
			BoundingSphere ts = new BoundingSphere(c3, r);
			boundingSpheres.put(name, ts);
			
			return ts;
		}
		else
		{
			BoundingBox t;
			if((t = boundingBoxes.get(name)) != null)
				return t;
			
			BoundingBox b = (BoundingBox) geom.getVertexDataBoundingVolume(type);
			BoundingBox s = BoundingVolumes.getGeometryBox(geom, base, vdata);
			
			// Differences between the base and morph volumes
			Vec3 mm = new Vec3();
			Vec3 mx = new Vec3();
			mm.subtract(s.getMin(), b.getMin());
			mx.subtract(s.getMax(), b.getMax());
			
			// Final bounding volume based on differences
			BoundingBox tb = new BoundingBox(mm, mx);
			boundingBoxes.put(name, tb);
			
			return tb;
		}
	}
	
	/**
	 * Synchronize the morph target percentages and activate buffers
	 * for use in hardware based on the animation graph.
	 * 
	 * @return whether a change occurred and updates need to be made to the model
	 */
	protected final boolean synchronizeAnimation(Model model, GeometryData geom, AnimationContext context)
	{
		int numTargets = getNumTargets();
		
		// Arrays are reallocated only when the target count changes, so their contents carry over
		// between calls for the change test below.
		if(geom.targetNames == null || geom.targetNames.length != numTargets)
		{
			geom.targetNames = new String[numTargets];
		}
		
		if(geom.targetWeights == null || geom.targetWeights.length != numTargets)
		{
			geom.targetWeights = new float[numTargets];
		}
		
		if(targetUsed == null || targetUsed.length != numTargets)
		{
			targetUsed = new boolean[numTargets];
			
			percents.clear();
			for(String key : vertexDatas.keySet())
				percents.put(key, new Percent());
		}
		
		if(geom.hwTargets == null)
		{
			geom.hwTargets = new String[NUM_HW_TARGETS];
		}
		
		if(geom.hwWeights == null)
		{
			geom.hwWeights = new float[NUM_HW_TARGETS];
		}
		
		String[] targetNames = geom.targetNames;
		float[] targetWeights = geom.targetWeights;
		String[] hwTargets = geom.hwTargets;
		float[] hwWeights = geom.hwWeights;
		
		boolean changed = false;

		AnimGraph graph = context.getAnimGraph();
		if(graph != null)
		{
			// Reset percentages in preparation of storing result
			for(Percent p : percents.values())
				p.set(0f);
			
			// The graph writes into the Percent objects created above; targets it leaves untouched
			// stay at 0.
			graph.getTargets(model, percents);
			
			// Slot i follows the iteration order of percents, not of vertexDatas, so
			// targetNames[i] is the name to use for each slot.
			int i = 0;
			
			// Copy the percentages directly to the morph target array
			for(Map.Entry<String, Percent> e : percents.entrySet())
			{
				String targetName = e.getKey();
				float weight = e.getValue().get();
				
				VertexData vertexData;
				// Non-positive weights and names without vertex data are stored as a null name
				// with weight 0, which the CPU blend and volume code skip.
				if(weight <= 0f || (vertexData = getTargetVertexData(targetName)) == null)
				{
					weight = 0f;
					targetName = null;
				}
				
				// Null-safe comparison, because both the old and the new name may be null.
				changed |= targetWeights[i] != weight || !ParserUtils.isObjectEquals(targetNames[i], targetName);
				targetNames[i] = targetName;
				targetWeights[i] = weight;
				// Zero-weight slots are marked as used up front, so the selection below can never
				// pick them.
				targetUsed[i] = weight == 0f;
				
				i++;
			}
			
			// Hardware slots are rebuilt only when some weight or name differs; otherwise the
			// previous assignment stays in place.
			if(changed)
			{
				// Weights changed, update the currently active hardware targets
				
				int numUsable = MathFunc.min(NUM_HW_TARGETS, numTargets);
				int targetsAdded = 0;
				
				// Add new targets as allowed
				for(int j = 0; j < numUsable; j++)
				{
					int index = -1;
					float max = 0f;
					for(int k = 0; k < numTargets; k++)
					{
						if(!targetUsed[k] && (index == -1 || max < targetWeights[k]))
						{
							index = k;
							max = targetWeights[index];
						}
					}
					// index stays -1 once every remaining target has been used or has zero weight.
					if(index == -1 || max == 0f)
						break;
					
					targetUsed[index] = true;
					hwTargets[j] = targetNames[index];
					hwWeights[j] = max;
					targetsAdded++;
				}

				// Remove surplus targets
				for(int j = targetsAdded; j < NUM_HW_TARGETS; j++)
				{
					hwTargets[j] = null;
					hwWeights[j] = 0f;
				}
			}
		}
		else
		{
			// Zero out active targets
			for(int i = 0; i < numTargets; i++)
			{
				// With no graph, every target is driven to weight 0; the flag reports whether any
				// slot was still active.
				changed |= targetWeights[i] != 0f || targetNames[i] != null;
				targetNames[i] = null;
				targetWeights[i] = 0f;
			}
			
			// Invalidate active targets as well
			if(changed)
			{
				Arrays.fill(hwTargets, null);
				Arrays.fill(hwWeights, 0f);
			}
		}
		
		return changed;
	}
	
	/**
	 * Get the current hardware targets.
	 * Fills the given arrays with the vertex data (null if not present) and weight of each hardware target.
	 */
	public final void getHwTargets(GeometryData geom, VertexData[] targets, float[] weights)
	{
		// geom.hwTargets and geom.hwWeights are allocated by synchronizeAnimation, and both output
		// arrays need at least NUM_HW_TARGETS entries.
		String[] hwTargets = geom.hwTargets;
		float[] hwWeights = geom.hwWeights;
		
		for(int i = 0; i < NUM_HW_TARGETS; i++)
		{
			targets[i] = getTargetVertexData(hwTargets[i]);
			weights[i] = hwWeights[i];
		}
	}
	
	/**
	 * Performs morph target vertex blending on the CPU.
	 */
	protected final void morphVerticesCpu(GeometryData geom, VertexData base, VertexData morph, boolean normals, boolean tangents)
	{
		// The morph buffer is reset to the base data first, so the weighted sums below start from
		// the base on every call instead of adding up across calls.
		morph.positions.setElements(base.positions, 0, 0);
		
		// Normals and tangents are touched only when requested and present on both sides.
		if(normals && base.normals != null && morph.normals != null)
			morph.normals.setElements(base.normals, 0, 0);
		if(tangents && base.tangents != null && morph.tangents != null)
			morph.tangents.setElements(base.tangents, 0, 0);
		
		String[] targetNames = geom.targetNames;
		float[] targetWeights = geom.targetWeights;
		
		if(targetNames == null || targetWeights == null)
			return;
		
		// Add vertex data sequentially to the output temporary buffer scaled by the weight
		int numTargets = targetNames.length;
		for(int i = 0; i < numTargets; i++)
		{
			String name = targetNames[i];
			float weight = targetWeights[i];
			
			// Add the morph target's vertex data multiplied by the weight
			VertexData vdata;
			// Null names from cleared slots find no vertex data and are skipped.
			if((vdata = getTargetVertexData(name)) != null && weight != 0f)
			{
				morph.positions.addScale(vdata.positions, weight);
	            
	            if(normals && vdata.normals != null && morph.normals != null)
	            	morph.normals.addScale(vdata.normals, weight); 
	            if(tangents && vdata.tangents != null && morph.tangents != null)
	            	morph.tangents.addScale(vdata.tangents, weight);
			}
		}
	}
}
