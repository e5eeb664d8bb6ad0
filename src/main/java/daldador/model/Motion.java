/*
 * Bundles an animation with an optional joint motion and a list of morph motions, and serializes
 * them behind a leading version byte. Writing always emits version 1, while reading also accepts
 * version 0, where joint motion is always present and there are no morph motions.
 */
package daldador.model;

import java.io.IOException;

import daldador.animation.Animation;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.util.FastVector;

/**
 * Joint and morph target motion of an animation.
 */
public class Motion
{
	/** Animation this motion relates to. */
	public final Animation animation;
	
	/** Motion on a skeletal bone. */
	public final JointMotion jointMotion;
	
	/** Motion of morph target percentages. */
	private final FastVector<MorphMotion> morphMotions;
	
	/**
	 * Constructor without morph motions.
	 */
	public Motion(Animation anim, JointMotion jointMotion)
	{
		// Passes an empty list, so morphMotions is never null when this constructor is used.
		this(anim, jointMotion, new FastVector<MorphMotion>());
	}
	
	/**
	 * Constructor.
	 */
	public Motion(Animation anim, JointMotion jointMotion, FastVector<MorphMotion> morphMotions)
	{
		this.morphMotions = morphMotions;
		this.animation = anim;
		this.jointMotion = jointMotion;
	}
	
	/** Static creator. */
	public static final Motion read(ByteInputStream in) throws IOException
	{
		int version = in.readByte();
		
		Animation anim = Animation.read(in);
		
		JointMotion jointMotion = null;
		FastVector<MorphMotion> morphMotions = new FastVector<MorphMotion>();
		
		boolean bool;
		int size;
		
		// Version discriminated data
		switch(version)
		{
		// Any version other than 0 or 1 reads nothing past the animation, leaving joint motion
		// null and the morph list empty.
		case 0:
			jointMotion = JointMotion.read(in);
			break;

		case 1:
			bool = Model.readBoolean(in);
			if(bool)
				jointMotion = JointMotion.read(in);
			
			size = in.readInt();
			// Sizing first lets set fill indices 0 to size-1 in place.
			morphMotions.setSize(size);
			for(int i = 0; i < size; i++)
			{
				morphMotions.set(i, MorphMotion.read(in));
			}
			break;
		}
		
		return new Motion(anim, jointMotion, morphMotions);
	}
	
	/** Writer. */
	public final void write(ByteOutputStream out) throws IOException
	{
		byte version = 1;
		out.writeByte(version);
		
		animation.write(out);
		
		boolean bool = jointMotion != null;
		// This flag is what version 1 reading checks before reading a joint motion.
		Model.writeBoolean(out, bool);
		if(bool)
			jointMotion.write(out);
		
		int size = 0;
		size += morphMotions.size();
		out.writeInt(size);
		for(int i = 0; i < size; i++)
		{
			morphMotions.get(i).write(out);
		}
	}
}
