/*
 * Reads a skeletal animation in the MD5 text format, version 10, into an AnimData holder, checks
 * it, and turns it into per-joint keyframes on a model. readAnimation tokenizes the stream,
 * verifies the version, then walks the top-level keys while tracking brace depth, filling the
 * joint hierarchy, the base-frame transforms and one float array per frame. checkAnimData rejects
 * incomplete or inconsistent data, so readAnimation returns either a complete AnimData or null.
 * buildAnimation then rebuilds each joint's pose per frame. For each joint it starts from the base
 * frame and overwrites the components selected by the joint's flag bits with consecutive frame
 * values.
 */
package app.render;

import java.io.IOException;

import daldador.animation.Animation;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.model.SkinData;
import daldador.model.reader.FileTokenizer;
import daldador.model.reader.ModelReaderSettings;

/**
 * All parsing and building happens in static methods; the instance only holds the settings passed
 * to the constructor.
 */
public final class Md5AnimReader
{
	public final ModelReaderSettings settings;
	
	public Md5AnimReader(ModelReaderSettings settings)
	{
		this.settings = settings;
	}
	
	/**
	 * Skips whole lines until one starts with MD5Version, then reads its integer and leaves the
	 * parser after that line. If the key is never found, version stays -1, so the check below
	 * throws as well.
	 */
	public static void checkVersion(FileTokenizer parser) throws IOException
	{
		int version = -1;
		while(parser.hasMoreTokens())
		{
			String token = parser.nextString();
			if("MD5Version".equals(token))
			{
				version = parser.nextInt();
				parser.ignoreLine();
				break;
			}else
			{
				parser.ignoreLine();
			}
		}
		if(version != 10) throw new IOException("Wrong version: " + version);
	}
	
	/**
	 * Any exception, whether from I/O, a malformed number, null arrays or an index out of range,
	 * is logged and turned into a null result. numJoints must come before hierarchy and baseframe,
	 * and numFrames and numAnimatedComponents before any frame block, or the target arrays are
	 * still null.
	 */
	public static AnimData readAnimation(ModelReaderSettings settings, Model model, Stream stream)
	{
		settings.registerPath(model.assets, stream.getLocation());
		
		AnimData animData;
		try
		{
			final FileTokenizer parser = new FileTokenizer(stream);
			parser.open();
			settings.fireStreamAccess_(stream);
			try
			{
				animData = new AnimData();
				
				checkVersion(parser);
				
				// Brace depth for the top level; a closing brace that drives it below zero ends
				// parsing.
				int level = 0;
				String token;
				while(parser.hasMoreTokens())
				{
					token = parser.nextString();
					
					if(token.equals("//")){parser.ignoreLine(); continue;}
					if(token.equals("{")){level++; continue;}
					if(token.equals("}"))
					{
						if(--level < 0) break;
						continue;
					}
					
					if(level == 0)
					{
						if("commandline".equals(token))
						{
							parser.nextStringWithSpace(null);
						}else if("numFrames".equals(token))
						{
							animData.frames = new float[parser.nextInt()][];
						}else if("baseframe".equals(token))
						{
							AnimData md5Anim = animData;
							FileTokenizer md5Parser = parser;
							
							// The block's opening brace raises level2 to 1 and its matching close
							// drops it to 0, which ends the loop; each "(" at depth 1 starts one
							// joint's position triple followed by the x, y, z of its quaternion.
							int level2 = 0;
							String token2;
							int tokenNb = 0;
							while(md5Parser.hasMoreTokens())
							{
								token2 = md5Parser.nextString();
								
								if(token2.equals("//")){md5Parser.ignoreLine(); continue;}
								if(token2.equals("{")){level2++; continue;}
								if(token2.equals("}"))
								{
									if(--level2 <= 0) break;
									continue;
								}
								
								if(level2 == 1 && token2.equals("("))
								{
									Vec3 position = new Vec3(md5Parser.nextFloat(), md5Parser.nextFloat(), md5Parser.nextFloat());
									md5Parser.ignoreToken(); // )
									md5Parser.ignoreToken(); // (
									float qx = md5Parser.nextFloat();
									float qy = md5Parser.nextFloat();
									float qz = md5Parser.nextFloat();
									
									// The file stores only x, y, z of a unit quaternion, so w is
									// rebuilt from the unit length with the negative root, e.g.
									// qx=0.6, qy=qz=0 gives t=0.64 and qw=-0.8.
									float t = 1.0f - qx * qx - qy * qy - qz * qz;
									float qw = (t <= 0.0f)?0:-MathFunc.sqrt(t); // Compute the w component
									Quat rotation = new Quat(qx, qy, qz, qw);
								    
									md5Parser.ignoreToken(); // )
									
									Transform transform = new Transform();
									transform.setPosition(position);
									transform.setRotation(rotation);
									// Entries fill slots in file order; more entries than
									// numJoints throw and make the whole read return null.
									md5Anim.baseFrames[tokenNb++] = transform;
								}
							}
						}else if("frame".equals(token))
						{
							float[] frame = new float[animData.numComponents];
							
							AnimData animData2 = animData;
							FileTokenizer parser2 = parser;
							
							// The first token after "frame" is the frame index; the array is
							// stored at that slot before its values are read, and a repeated index
							// replaces the earlier array.
							int frameID = -1;
							int level2 = 0;
							String token2;
							int tokenNb = 0;
							while(parser2.hasMoreTokens())
							{
								token2 = parser2.nextString();
								if(frameID == -1)
								{
									frameID = ParserUtils.parseInt(token2);
									animData2.frames[frameID] = frame;
									continue;
								}
								
								if(token2.equals("//")){parser2.ignoreLine(); continue;}
								if(token2.equals("{")){level2++; continue;}
								if(token2.equals("}"))
								{
									if(--level2 <= 0) break;
									continue;
								}
								
								if(level2 == 1)
								{
									// Every token at depth 1 is taken as the next component; more
									// than numAnimatedComponents values overflow the array and
									// abort the read.
									frame[tokenNb++] = ParserUtils.parseFloat(token2);
								}
							}
						}else if("numJoints".equals(token))
						{
							int numJoints = parser.nextInt();
							animData.joints = new JointInfo[numJoints];
							animData.baseFrames = new Transform[numJoints];
						}else if("frameRate".equals(token))
						{
							animData.frameRate = parser.nextInt();
						}else if("numAnimatedComponents".equals(token))
						{
							animData.numComponents = parser.nextInt();
						}else if("hierarchy".equals(token))
						{
							AnimData md5Anim = animData;
							FileTokenizer md5Parser = parser;
							
							int level2 = 0;
							String token2;
							int tokenNb = 0;
							while(md5Parser.hasMoreTokens())
							{
								token2 = md5Parser.nextString();
								
								if(token2.equals("//")){md5Parser.ignoreLine(); continue;}
								if(token2.equals("{")){level2++; continue;}
								if(token2.equals("}"))
								{
									if(--level2 <= 0) break;
									continue;
								}
								
								if(level2 == 1) // Joints
								{
									JointInfo record = new JointInfo();
									
									// Reads the joint name starting from the current token; the
									// name is not kept, only parent index, flags and start index.
									md5Parser.nextStringWithSpace(token2);
						            record.parentIndex = md5Parser.nextInt();
						            record.flags       = md5Parser.nextInt();
						            record.startIndex  = md5Parser.nextInt();
									
						            md5Anim.joints[tokenNb++] = record;
								}
							}
						}
					}
				}
				
				checkAnimData(animData);
			}finally
			{
				parser.close();
			}
		}catch(Exception e)
		{
			Log.printStack(e);
			return null;
		}
		
		// The extension is stripped at the last dot, e.g. "walk.md5anim" becomes "walk".
		animData.name = stream.getName();
		if(animData.name.contains("."))
		{
			animData.name = animData.name.substring(0, animData.name.lastIndexOf("."));
		}
		
		return animData;
	}
	
	/**
	 * Ensures that the frame components addressed by a joint's low six flag bits fit in a frame,
	 * e.g. flags 57 sets 4 bits, so startIndex 10 needs numComponents of at least 14; the long
	 * cast keeps the sum from overflowing.
	 */
	private static void checkAnimData(AnimData animData) throws IOException
	{
		if(animData.frames == null || animData.joints == null || animData.baseFrames == null) throw new IOException("Incomplete animation");
		for(float[] frame : animData.frames)
		{
			if(frame == null || frame.length != animData.numComponents) throw new IOException("Missing frame");
		}
		for(int j=0; j<animData.joints.length; j++)
		{
			JointInfo jointInfo = animData.joints[j];
			if(jointInfo == null || animData.baseFrames[j] == null) throw new IOException("Missing joint");
			if(jointInfo.startIndex < 0 || (long)jointInfo.startIndex + Integer.bitCount(jointInfo.flags & 63) > animData.numComponents) throw new IOException("Invalid joint start index: " + jointInfo.startIndex);
		}
	}
	
	/**
	 * The skeleton's bind pose must have at least as many joints as the animation, since joints
	 * are matched by index.
	 */
	public static void buildAnimation(Model model, AnimData animData, Skeleton skeleton)
	{
		JointMotion jointMotion = skeleton.getBindPose().duplicateHierarchy(animData.name);
		
		Vec3 pos = new Vec3();
		Quat rot = new Quat();
		
		for(int i=0; i<animData.frames.length; i++)
		{
			float[] frame = animData.frames[i];
			// frameRate is a float, so this divides in floating point: frame 15 at 30 fps lands at
			// 0.5.
			float time = i / animData.frameRate;
			
			for(int j=0; j<animData.joints.length; j++)
			{
				Joint joint = jointMotion.joints[j];
				
				JointInfo jointInfo = animData.joints[j];
				animData.baseFrames[j].getPosition(pos);
				animData.baseFrames[j].getRotation(rot);
				
				// n counts consumed values, in the order x, y, z, qx, qy, qz. For example, flags
				// 42 takes y from frame[start], qx from frame[start+1] and qz from frame[start+2].
				int n = 0;
				if((jointInfo.flags & 1) == 1){pos.setX(frame[ jointInfo.startIndex + n++ ]);}
				if((jointInfo.flags & 2) == 2){pos.setY(frame[ jointInfo.startIndex + n++ ]);}
				if((jointInfo.flags & 4) == 4){pos.setZ(frame[ jointInfo.startIndex + n++ ]);}
				
				float qx = rot.getX();
				float qy = rot.getY();
				float qz = rot.getZ();
				float qw = rot.getW();
				if((jointInfo.flags & 8) == 8) {qx = frame[ jointInfo.startIndex + n++ ];}
	            if((jointInfo.flags & 16) == 16){qy = frame[ jointInfo.startIndex + n++ ];}
	            if((jointInfo.flags & 32) == 32){qz = frame[ jointInfo.startIndex + n++ ];}
	            
	            // n includes position values, so w is recomputed whenever the frame supplied any
	            // component, not only rotation ones.
	            if(n > 0)
	            {
	            	float t = 1.0f - qx * qx - qy * qy - qz * qz;
	    			qw = (t <= 0.0f)?0.0f:-MathFunc.sqrt(t);
	            }
	            
	            rot.set(qx, qy, qz, qw);
				
				Transform transform = new Transform();
				transform.setPosition(pos);
				transform.setRotation(rot);
				
				joint.setParent(jointInfo.parentIndex);
				joint.keys.insert(time, transform);
			}
		}
		
		Animation animation = new Animation();
		animation.start = 0.0f;
		// With 31 frames at 30 fps the last key sits at 1.0.
		animation.end = (animData.frames.length - 1) / animData.frameRate;
		animation.loop = animation.start;
		animation.loopDuration = 1.0f / animData.frameRate;
		
		model.addAnimation(animation, jointMotion);
	}
	
	/**
	 * Package-private fields are filled by readAnimation and read by buildAnimation; frameRate and
	 * numComponents stay 0 if their keys are absent.
	 */
	public static final class AnimData
	{
		String name;
		
		JointInfo[] joints;
		Transform[] baseFrames;
		float[][] frames;
		
		float frameRate;
		int numComponents;
		
		AnimData() {}
	}
	
	/**
	 * Bits 0 to 5 of flags select which of x, y, z, qx, qy, qz the frames animate; startIndex is
	 * the first slot of those values in each frame array.
	 */
	static final class JointInfo
	{
		/** Parent index */
		int parentIndex = -1;
		
		int flags;
		int startIndex;
	}
	
	// Internal containers
	
	public static final class MeshData
	{
		public String name = null;
		
		public Vertex[] vertices = null;
		public Weight[] weights = null;
		public int[]    triangles = null;
		
		public SkinData skinData = null;
	}
	
	public static final class ModelData
	{
		public Joint[] joints = null;
		public MeshData[] meshes = null;
	}
	
	public static final class Vertex
	{
		public Vec2 uv;
		
		public int firstWeight;
		
		public int weightCount;
	}
	
	/**
	 * Orders weights by ascending bias using Float.compare; comparing with any object that is not
	 * a Weight throws ClassCastException.
	 */
	public static final class Weight implements Comparable<Object>
	{
		/** Index of the joint */
		public int jointIndex = -1;
		
		/** Bias value, used for ordering */
		public float bias = 0;
		
		public Vec3 position;
		
		@Override
		public final int compareTo(Object o)
		{
			final Weight other = (Weight)o;
			return Float.compare(bias, other.bias);
		}
	}
}
