/*
 * Builds a model from X3D scene tags delivered one at a time through parseTag and parseTagEnd.
 * Group and Transform tags push a GroupNode on groupStack, which their end tags pop, so each node
 * lands under the enclosing group or in rootGroups. A Shape tag sets currentShape, which the
 * following Appearance, Material, ImageTexture, IndexedFaceSet, Coordinate and TextureCoordinate
 * tags fill in. After all tags are read, build turns the group tree into nested meshes with
 * materials and geometry, and collapseEmptyMeshes then prunes and flattens the meshes that have no
 * geometry.
 */
package app.render;

import java.util.Stack;
import java.util.StringTokenizer;

import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.math.Color3;
import daldador.math.Quat;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.math.Vec4;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.util.FastVector;

import app.render.X3dTypes.AttributeName;
import app.render.X3dTypes.GroupNode;
import app.render.X3dTypes.Interpolator;
import app.render.X3dTypes.NodeType;
import app.render.X3dTypes.ShapeData;
import app.render.X3dTypes.Timer;

public final class X3dModelParser implements ITagParser
{
	// Fields
	private final ModelReaderSettings settings;
	private final AssetManager assetManager;
	
	/**
	 * Open Group and Transform nodes with the innermost on top; parseTag pushes and parseTagEnd
	 * pops, so the two must stay paired.
	 */
	private final Stack<GroupNode> groupStack = new Stack<GroupNode>();
	private final FastVector<GroupNode> rootGroups = new FastVector<GroupNode>();
	
	/**
	 * Shapes read while no group is open; build wraps them in one unnamed group added after every
	 * other root.
	 */
	private final FastVector<ShapeData> pendingShapes = new FastVector<ShapeData>();
	private ShapeData currentShape = null;
	
	/**
	 * These counters give generated names to groups, meshes and materials, and they keep
	 * increasing for the life of this parser.
	 */
	private int groupCount = 0, meshCount = 0, materialCount = 0;
	
	public final void parseEnd() { }
	
	public X3dModelParser(ModelReaderSettings settings, AssetManager assetManager)
	{
		this.settings = settings;
		this.assetManager = assetManager;
	}
	
	private GroupNode currentGroup()
	{
		return groupStack.peek();
	}
	
	/**
	 * Reads indices separated by whitespace or commas, where -1 ends each polygon, and turns every
	 * polygon into a triangle fan around its first vertex; for example "0 1 2 3 -1" gives 0 1 2 0
	 * 2 3. A last polygon without -1 is still used, polygons under three vertices yield nothing,
	 * and an empty string gives an empty array.
	 */
	private static int[] parseIndices(String s)
	{
		StringTokenizer tokenizer = new StringTokenizer(s, " ,\t\n\r\f");
		int[] result = new int[tokenizer.countTokens()];
		
		int i = 0;
		while(tokenizer.hasMoreElements())
			result[i++] = ParserUtils.parseInt(tokenizer.nextToken());
		
		FastVector<Integer> indices = new FastVector<Integer>();
		
		// Split each -1 terminated polygon into a triangle fan
		int begin, end;
		int faceVertexCount;
		// The inner loop stops end at the -1 or at the array end, so begin = end + 1 skips the
		// terminator.
		for(begin = 0; begin < result.length; begin = end + 1)
		{
			for(end = begin; end < result.length && result[end] != -1; ++end)
				;
			faceVertexCount = end - begin;
			for(int j=0; j < faceVertexCount - 2; ++j)
			{
				indices.add(result[begin]);
				indices.add(result[begin + j + 1]);
				indices.add(result[begin + j + 2]);
			}
		}
		
		result = new int[indices.size()];
		for(i = 0; i < indices.size(); i++) result[i] = indices.get(i);
		
		return result;
	}
	
	/**
	 * Uses the same separators as parseIndices and keeps every number in order, so a point list
	 * stays flat x y z triples.
	 */
	private static float[] parseFloats(String s)
	{
		StringTokenizer tokenizer = new StringTokenizer(s, " ,\t\n\r\f");
		float[] result = new float[tokenizer.countTokens()];
		
		int i = 0;
		while(tokenizer.hasMoreElements())
			result[i++] = ParserUtils.parseFloat(tokenizer.nextToken());
		
		return result;
	}
	
	public final void build(Model model)
	{
		// Connect shapes without parent node
		if(!pendingShapes.isEmpty())
		{
			GroupNode group = new GroupNode();
			group.shapes.addAll(pendingShapes);
			pendingShapes.clear();
			
			rootGroups.add(group);
		}
		
		// Create meshes
		for(GroupNode root : rootGroups)
			addMesh(model, model.meshes, root);
		collapseEmptyMeshes(model.meshes);
	}
	
	/**
	 * Builds one mesh per group and recurses into the children with the new mesh's child list as
	 * target. The mesh is added to meshes only when it ends up with geometry or kept children, so
	 * empty leaves never reach the model.
	 */
	private void addMesh(Model model, FastVector<Mesh> meshes, GroupNode groupNode)
	{
		Mesh mesh = new Mesh();
		
		if(groupNode.transform != null)
			mesh.transform(groupNode.transform);
		
		mesh.name = groupNode.name;
		
		for(ShapeData shapeNode : groupNode.shapes)
		{
			// Skip shapes without vertices or faces
			boolean hasGeometry = (shapeNode.points != null && shapeNode.coordIndex != null);
			if(!hasGeometry) continue;			
						
			// Add material
			int materialIndex;
			// Each shape appends its material to model.materials and refers to it by that list
			// position. A shape without a material uses -1, and unnamed materials are called
			// material-0, material-1 and so on.
			if(shapeNode.material != null)
			{
				if(shapeNode.material.name == null)
					shapeNode.material.name = "material-" + (materialCount++);
				model.materials.add(shapeNode.material);
				materialIndex = model.materials.size() - 1;
			}
			else
				materialIndex = -1;
			
			
			LightingMode lighting = settings.lighting;
			// Default lighting is decided per shape: normalPerVertex="false" gives per-face
			// normals, otherwise a positive smooth angle in the settings gives angle-based
			// smoothing, and anything else gives per-vertex normals.
			if(settings.lighting == LightingMode.Default)
			{
				if(!shapeNode.smoothNormals)
					lighting = LightingMode.PerFace;
				else if(settings.lightingSmoothAngle > 0.0f)
					lighting = LightingMode.SmoothAngle;
				else
					lighting = LightingMode.PerVertex;
			}
			
			// Create geometry
			final GeometryIndexed builder = new GeometryIndexed(lighting, false);

			// Set faces
			builder.setFaces(shapeNode.coordIndex, shapeNode.texCoordIndex, null, null, false, materialIndex);
			
			// Set vertices
			VertexData vertexData = new VertexData();
			// Points and texture coordinates stay flat float arrays, indexed by the triangle lists
			// from parseIndices.
			vertexData.positions = new Vec3Array(shapeNode.points);
			if(shapeNode.texCoords != null)
				vertexData.texCoords = new Vec2Array(shapeNode.texCoords);
			
			// Create vertices
			if(lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
				builder.setSmoothAngle(settings.lightingSmoothAngle);
			builder.fillGeometry(mesh, vertexData);
		}
		
		// Add children meshes
		for(GroupNode child : groupNode.children)
			addMesh(model, mesh.childs, child);
		
		// The mesh name counter only advances for meshes that are kept.
		if(!mesh.geometries.isEmpty() || !mesh.childs.isEmpty())
		{
			if(mesh.name == null)
				mesh.name = "mesh-" + (meshCount++);
			meshes.add(mesh);
		}	
	}
	
	/**
	 * Works bottom-up: each child list is collapsed first, so when a mesh here is examined its
	 * children are already in final form.
	 */
	private void collapseEmptyMeshes(FastVector<Mesh> meshes)
	{
		// Collapse child meshes
		for(int i=0; i < meshes.size(); ++i)
			collapseEmptyMeshes(meshes.get(i).childs);
	    
		// Remove empty meshes
		Mesh mesh;
	    for(int i=0; i < meshes.size(); ++i)
	    {
	        mesh = meshes.get(i);
	        if(mesh.geometries.isEmpty())
	        {
	            if(mesh.childs.isEmpty())
	            {
	                // This is a leaf without geometry; stepping i back revisits the element that
	                // shifted into this slot.
	                meshes.remove(mesh);
	                --i;
	            }
	            else if(mesh.name == null)
	            {
	            	boolean hasTransform = (mesh.getTransforms() != null);
	                if(hasTransform)
	                {
	                	boolean childHasTransform = false;
	                	for(Mesh child : mesh.childs)
	                		if(child.getTransforms() != null) { childHasTransform = true; break; }
	                	// The children are folded into this mesh only when none carries its own
	                	// transform, so their geometry needs only the parent's transform;
	                	// grandchildren move up one level.
	                	if(!childHasTransform)
	                	{
		                	FastVector<Mesh> copy = mesh.childs.clone();
		                    mesh.childs.clear();
		                    
		                    for(Mesh child : copy)
		                    {
		                        mesh.childs.addAll(child.childs);
		                        mesh.geometries.addAll(child.geometries);	                        
		                    }
		                    
		                    // A single absorbed child lends its name to the mesh, while several
		                    // give a generated group-N name.
		                    if(copy.size() == 1)
	                            mesh.name = copy.get(0).name;
		                    else
	                            mesh.name = "group-" + (groupCount++);
	                	}
	                }
	                else
	                {
	                	// Without a transform the mesh is removed and its children are appended to
	                	// the end of this list, so the loop reaches them later; i steps back for
	                	// the element that shifted into this slot.
	                	--i;
	                    meshes.remove(mesh);
	                    meshes.addAll(mesh.childs);
	                }
	            }
	        }
	    }
	}

	/**
	 * Reads four numbers as axis x, y, z followed by the angle, which is passed unchanged to
	 * setAxisAngle; for example "0 1 0 1.57" turns by 1.57 around Y.
	 */
	private static Quat parseRotation(String s)
	{
		Vec4 vec = ParserUtils.parseVec4(s);
		return new Quat().setAxisAngle(new Vec3(vec.getX(), vec.getY(), vec.getZ()), vec.getW());
	}
	
	public final void parseTagContains(Object tagId, TagContains tagContains) { }

	/**
	 * Each method maps a tag or attribute name to its enum constant, or to null when the name has
	 * none.
	 */
	public final Object getTab(String name) { return NodeType.fromName(name); }
	public final Object getAttrib(String name) { return AttributeName.fromName(name); }

	@SuppressWarnings("incomplete-switch")
	public final void parseTagEnd(Object tagId, TagAttributes tagAttributes)
	{
		// Only Group and Transform push onto groupStack, so only their end tags pop.
		switch((NodeType)tagId)
		{
			case Group:
			case Transform:
			{
				groupStack.pop();
			}	break;
		}
	}

	@SuppressWarnings("incomplete-switch")
	public final void parseTag(Object tagId, TagAttributes tagAttributes)
	{
		// Parse node
		switch((NodeType)tagId)
		{
			// These cases write into currentShape, so they rely on a Shape tag having been parsed
			// first. A DEF on Appearance becomes the material's name.
			case Appearance:
			{
				final Object def;
				if((def = tagAttributes.findAttrib(AttributeName.DEF)) != null)
				{
					currentShape.ensureMaterial();
					currentShape.material.name = (String)def;
				}
			}	break;
			
			case Coordinate:
			{
				final Object point = tagAttributes.findAttrib(AttributeName.point);
				if(point != null)
					currentShape.points = parseFloats((String)point);
			}	break;
			
			case Group:
			{
				final GroupNode groupNode = new GroupNode();
				// DEF gives the node its name; without one, the mesh later gets a generated name.
				groupNode.name = tagAttributes.findAttrib(AttributeName.DEF);
				if(!groupStack.isEmpty())
					groupStack.peek().children.add(groupNode);
				else
					rootGroups.add(groupNode);
				groupStack.push(groupNode);
				
				return;
			}
			
			case Transform:
			{
				final GroupNode groupNode = new GroupNode();
				groupNode.name = tagAttributes.findAttrib(AttributeName.DEF);
				final Object translation = tagAttributes.findAttrib(AttributeName.translation);
				final Object rotation = tagAttributes.findAttrib(AttributeName.rotation);
				final Object scale = tagAttributes.findAttrib(AttributeName.scale);
				tagAttributes.findAttrib(AttributeName.center);
				final Object scaleOrientation = tagAttributes.findAttrib(AttributeName.scaleOrientation);
				
				// Each field that is present creates the transform on demand, so a Transform tag
				// with none of these fields leaves transform null and addMesh applies nothing.
				if(translation != null)
				{
					groupNode.ensureTransform();
					groupNode.transform.setPosition(ParserUtils.parseVec3((String)translation));
				}
				if(rotation != null)
				{
					groupNode.ensureTransform();
					groupNode.transform.setRotation(parseRotation((String)rotation));
				}
				if(scaleOrientation != null)
				{
					groupNode.ensureTransform();
					groupNode.transform.setScaleRotate(parseRotation((String)scaleOrientation));
				}
				if(scale != null)
				{
					groupNode.ensureTransform();
					groupNode.transform.setScale(ParserUtils.parseVec3((String)scale));
				}
				
				if(!groupStack.isEmpty())
					groupStack.peek().children.add(groupNode);
				else
					rootGroups.add(groupNode);
				groupStack.push(groupNode);
				
				return;
			}
			
			case ImageTexture:
			{
				final Object url = tagAttributes.findAttrib(AttributeName.url);
				
				if(url != null)
				{
					currentShape.ensureMaterial();
					final Map map = new Map();
					map.type = Map.MapType.Diffuse;
					// The url string is passed to the settings, which create the texture through
					// the asset manager.
					map.texture = settings.createTexture(assetManager, (String)url);
					// repeatS and repeatT are true or false, wrap or clamp, not a tile factor: the
					// map keeps tile 1.
					currentShape.material.maps.put(map);
				}
			}	break;
			
			case IndexedFaceSet:
			{
				final Object coordIndex = tagAttributes.findAttrib(AttributeName.coordIndex);
				final Object texCoordIndex = tagAttributes.findAttrib(AttributeName.texCoordIndex);
				final Object normalPerVertex = tagAttributes.findAttrib(AttributeName.normalPerVertex);
				
				if(coordIndex != null)
					currentShape.coordIndex = parseIndices((String)coordIndex);
				// texCoordIndex goes through the same triangle-fan split as coordIndex, so both
				// lists keep matching triangle corners when they describe the same polygons.
				if(texCoordIndex != null)
					currentShape.texCoordIndex = parseIndices((String)texCoordIndex);
				if(normalPerVertex != null)
					currentShape.smoothNormals = ParserUtils.parseBool((String)normalPerVertex);
			}	break;
			
			case Material:
			{
				final Object ambientIntensity = tagAttributes.findAttrib(AttributeName.ambientIntensity);
				final Object diffuseColor = tagAttributes.findAttrib(AttributeName.diffuseColor);
				final Object emissiveColor = tagAttributes.findAttrib(AttributeName.emissiveColor);
				final Object shininess = tagAttributes.findAttrib(AttributeName.shininess);
				final Object specularColor = tagAttributes.findAttrib(AttributeName.specularColor);
				final Object transparency = tagAttributes.findAttrib(AttributeName.transparency);
				
				// A Material tag always creates the material and gives fixed values to fields the
				// tag lacks: ambient 0.2 grey, diffuse 0.8 grey with alpha 1, and shininess 25.6.
				currentShape.ensureMaterial();
				
				if(ambientIntensity != null)
				{
					final float intensity = ParserUtils.parseFloat((String)ambientIntensity);
					currentShape.material.ambient.set(intensity, intensity, intensity);
				}
				else
					currentShape.material.ambient.set(new Color3(0.2f, 0.2f, 0.2f));
				
				Vec3 vec3;
				if(diffuseColor != null)
				{
					vec3 = ParserUtils.parseVec3((String)diffuseColor);
					currentShape.material.diffuse.set(vec3.getX(), vec3.getY(), vec3.getZ(), 1.0f);
				}
				else
					currentShape.material.diffuse.set(0.8f, 0.8f, 0.8f, 1.0f);
				
				if(emissiveColor != null)
				{
					vec3 = ParserUtils.parseVec3((String)emissiveColor);
					currentShape.material.emission.set(vec3.getX(), vec3.getY(), vec3.getZ());
				}
					
				// Shininess is read on a 0 to 1 scale and multiplied by 128, so 0.5 becomes 64 and
				// the default 0.2 matches 25.6.
				if(shininess != null)
					currentShape.material.setShininess(ParserUtils.parseFloat((String)shininess) * 128.0f);
				else
					currentShape.material.setShininess(25.6f);
				
				if(specularColor != null)
				{
					vec3 = ParserUtils.parseVec3((String)specularColor);
					currentShape.material.specular.set(vec3.getX(), vec3.getY(), vec3.getZ());
				}
				
				if(transparency != null)
				{
					final float transp = ParserUtils.parseFloat((String)transparency);
					currentShape.material.setTransparency(transp);
				}
			}	break;
			
			case OrientationInterpolator:
			case PositionInterpolator:
			{
				final Interpolator interp = new Interpolator();
				
				tagAttributes.findAttrib(AttributeName.DEF);
				final Object keyAttrib = tagAttributes.findAttrib(AttributeName.key);
				final Object keyValue = tagAttributes.findAttrib(AttributeName.keyValue);
				if(keyAttrib != null)
					parseFloats((String)keyAttrib);
				if(keyValue != null)
					parseFloats((String)keyValue);
				
				// currentGroup peeks groupStack, so an interpolator outside any Group or Transform
				// throws EmptyStackException.
				currentGroup().interpolators.add(interp);
			}	break;
			
			case TimeSensor:
			{
				final Timer timer = new Timer();
				
				tagAttributes.findAttrib(AttributeName.DEF);
				final Object cycle = tagAttributes.findAttrib(AttributeName.cycleInterval);
				final Object loopAttrib = tagAttributes.findAttrib(AttributeName.loop);
				if(cycle != null)
					ParserUtils.parseFloat((String)cycle);
				if(loopAttrib != null)
					ParserUtils.parseBool((String)loopAttrib);
				
				// Timers are only kept when the parent node is a Transform
				switch((NodeType)tagAttributes.getTagAt(1))
				{
					case Scene: break;
					// Timers under Scene are dropped, and parent tags not listed here are ignored
					// as well.
					case Transform: currentGroup().timers.add(timer); break;
				}
			}	break;
			
			case Shape:
			{
				// A new Shape replaces currentShape, so the tags that follow fill only the latest
				// shape.
				currentShape = new ShapeData();
				tagAttributes.findAttrib(AttributeName.DEF);
				tagAttributes.findAttrib(AttributeName.USE);
				if(groupStack.isEmpty())
					pendingShapes.add(currentShape);
				else
					currentGroup().shapes.add(currentShape);
			}	break;
			
			case TextureCoordinate:
			{
				final Object point = tagAttributes.findAttrib(AttributeName.point);
				if(point != null)
					currentShape.texCoords = parseFloats((String)point);
			}	break;
		}
	}
}
