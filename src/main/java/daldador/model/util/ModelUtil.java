package daldador.model.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;

import daldador.animation.Animation;
import daldador.animation.AnimationContext;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.animation.graph.AnimGraph;
import daldador.animation.graph.AnimNode;
import daldador.animation.graph.GraphNode;
import daldador.camera.ICamera;
import daldador.io.ParserUtils;
import daldador.math.Color3;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.FaceData;
import daldador.model.GeometryData;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.MorphData;
import daldador.model.MorphMotion;
import daldador.model.Motion;
import daldador.model.Skeleton;
import daldador.model.SkinData;
import daldador.model.SkinVertices;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Map.MapType;
import daldador.model.material.MapList;
import daldador.model.material.Material;
import daldador.shader.IShader;
import daldador.texture.Texture;
import daldador.texture.TextureID;
import daldador.util.FastVector;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundingVolume;

public final class ModelUtil
{
	/**
	 * List all models including recursive childs.
	 * @param model
	 * @return the complete list
	 */
	public static final FastVector<Model> listModels(Model model)
	{
		// The set collapses models reached more than once. The returned order follows hash
		// iteration, not the hierarchy. A null model gives an empty list.
		final HashSet<Model> models = new HashSet<Model>();
		if(model != null)
			collectModels(model, models);

		FastVector<Model> list = new FastVector<Model>();
		for(Model m : models)
			list.add(m);
		return list;
	}
	private static final void collectModels(Model model, HashSet<Model> models)
	{
		models.add(model);
		for(Model child : model.childs) //Collect recursively its childs
			collectModels(child, models);
	}
	/**
	 * Build the list of all skeletons from model list.
	 * @param models list of models from which to extract the skeletons
	 * @return HashSet of skeletons from the list of models
	 */
	public static final HashSet<Skeleton> listSkeletons(FastVector<Model> models)
	{
		final HashSet<Skeleton> list = new HashSet<Skeleton>();

		for(Model model : models)
		{
			if(model.skeleton != null)
				list.add(model.skeleton);
		}
		return list;
	}

	/* ***** Materials lists ***** */
	/**
	 * List all used materials.
	 * @param model
	 * @param includeChilds if materials childs must be included too recursively
	 * @return HashSet of material collected from model
	 */
	public static final HashSet<Material> listMaterials(Model model, boolean includeChilds)
	{
		final HashSet<Material> list = new HashSet<Material>();
		collectMaterials(model, includeChilds, list);
		return list;
	}
	private static final void collectMaterials(Model model, boolean childTraverse, HashSet<Material> list)
	{
		list.addAll(model.materials);

		//Collect recursively its childs
		if(childTraverse)
			for(Model child : model.childs)
				collectMaterials(child, childTraverse, list);
	}
	/**
	 * List all used textures.
	 * @param materials materials from which to iterate in order
	 * 				to list all used textures
	 * @return HashSet of textures used by the list of materials
	 */
	public static final HashSet<String> listTextures(Iterable<Material> materials)
	{
		HashSet<String> list = new HashSet<String>();
		for(Material material : materials)
		{
			for(Map map : material.maps)
				list.add(map.getName());
		}
		return list;
	}
	/**
	 * List all used maps.
	 * @param materials the materials from which to iterate in order to
	 * 				list all used maps
	 * @return HashSet of maps used by the list of materials
	 */
	public static final HashSet<Map> listMaps(Iterable<Material> materials)
	{
		HashSet<Map> list = new HashSet<Map>();
		for(Material material : materials)
		{
			for(Map map : material.maps)//Add all maps
				list.add(map);
		}
		return list;
	}
	/**
	 * List diffuse textures used in a given material list.
	 * @param materials material list
	 * @return set of diffuse textures as String
	 */
	public static final HashSet<String> listDiffuseTextures(Iterable<Material> materials)
	{
		HashSet<String> texList = new HashSet<String>();
		for(Material material : materials)
		{
			Map map = material.maps.get(MapType.Diffuse);
			if(map != null)
				texList.add(map.getName());
		}
		return texList;
	}
	/**
	 * List diffuse maps used in a given material list.
	 * @param materials material list
	 * @return set of diffuse maps
	 */
	public static final HashSet<Map> listDiffuseMaps(Iterable<Material> materials)
	{
		HashSet<Map> maps = new HashSet<Map>();
		for(Material material : materials)
		{
			Map diffuseMap = material.maps.get(MapType.Diffuse);
			if(diffuseMap != null)
				maps.add(diffuseMap);
		}
		return maps;
	}
	/**
	 * List all textures filenames except diffuse textures.
	 * @param materials material list
	 * @return set of textures as String
	 */
	public static final HashSet<String> listExceptDiffuseTextures(Iterable<Material> materials)
	{
		HashSet<String> texList = new HashSet<String>();
		for(Material material : materials)
		{
			for(Map map : material.maps)
			{
				if(map.type != MapType.Diffuse)
					texList.add(map.getName());
			}
		}
		return texList;
	}
	/**
	 * List all maps except diffuse map.
	 * @param materials material list
	 * @return maps list except diffuse maps
	 */
	public static final HashSet<Map> listExceptDiffuseMaps(Iterable<Material> materials)
	{
		HashSet<Map> maps = new HashSet<Map>();

		for(Material material : materials)
		{
			for(Map map : material.maps)
			{
				if(map.type != MapType.Diffuse)
					maps.add(map);
			}
		}
		return maps;
	}

	/* ***** Meshes lists ***** */
	public static final HashSet<Mesh> listMeshes(Model model, boolean includeChilds)
	{
		FastVector<Model> models;
		if(includeChilds)
			models = listModels(model);
		else
		{
			models = new FastVector<Model>();
			models.add(model);
		}
		return listMeshes(models);
	}
	public static final HashSet<Mesh> listMeshes(Iterable<Model> models)
	{
		final HashSet<Mesh> meshes = new HashSet<Mesh>();
		for(Model model : models)
		{
			for(Mesh m : model.meshes)
				collectMeshes(m, meshes);
		}

		return meshes;
	}
	private static void collectMeshes(Mesh mesh, HashSet<Mesh> meshes)
	{
		meshes.add(mesh);
		for(Mesh child : mesh.childs)
			collectMeshes(child, meshes);
	}

	/* ***** Geometry lists ***** */
	public static final HashSet<GeometryData> listGeometryDatas(Iterable<Mesh> meshes)
	{
		HashSet<GeometryData> geometries = new HashSet<GeometryData>();

		for(Mesh mesh : meshes)//Collect from mesh datas
		{
			for(GeometryData geo : mesh.geometries)
				geometries.add(geo);
		}

		return geometries;
	}

	/* ***** Internal data lists ***** */
	public static final HashSet<VertexData> listVertexDatas(Iterable<GeometryData> geometries)
	{
		HashSet<VertexData> datas = new HashSet<VertexData>();

		for(GeometryData geometry : geometries)
		{
			VertexData vd = geometry.getVertices();
			datas.add(vd);
			/** Include morph vertexdatas **/
			if(vd.hasMorphing())
			{
				for(VertexData mvd : vd.morph.getFrameVertexDatas())
					datas.add(mvd);
			}
			if(vd.hasMorphTargets())
			{
				for(VertexData mvd : vd.morphTargets.getTargetVertexDatas())
					datas.add(mvd);
			}
		}

		return datas;
	}
	public static final HashSet<FaceData> listFaceDatas(Iterable<GeometryData> geometries)
	{
		HashSet<FaceData> datas = new HashSet<FaceData>();

		for(GeometryData geometry : geometries)
			datas.add(geometry.getFaceData());

		return datas;
	}
	public static final HashSet<Vec3Array> listPositions(Iterable<VertexData> datas)
	{
		HashSet<Vec3Array> list = new HashSet<Vec3Array>();
		for(VertexData data : datas)
			list.add(data.positions);

		return list;
	}
	public static final HashSet<Vec3Array> listNormals(Iterable<VertexData> datas)
	{
		HashSet<Vec3Array> list = new HashSet<Vec3Array>();
		for(VertexData data : datas)
			list.add(data.normals);

		return list;
	}
	public static final HashSet<Vec2Array> listTexCoords(Iterable<VertexData> datas)
	{
		HashSet<Vec2Array> list = new HashSet<Vec2Array>();
		for(VertexData data : datas)
			list.add(data.texCoords);

		return list;
	}
	public static final HashSet<Vec3Array> listTangents(Iterable<VertexData> datas)
	{
		HashSet<Vec3Array> list = new HashSet<Vec3Array>();
		for(VertexData data : datas)
			list.add(data.tangents);

		return list;
	}

	/* ***** Specific lists ***** */
	/**
	 * List which material instances are used by a specific shader instance
	 * @param shader shader instance to check for
	 * @param includeChilds to also inspect child models recursively
	 * @return set of material instances used by given shader
	 */
	public static final HashSet<Material> listMaterialsFromShader(Model model, IShader shader, boolean includeChilds)
	{
		HashSet<Material> list = new HashSet<Material>();

		if(includeChilds)
			collectShaderMaterials(model, list, shader);
		else
		{
			for(Mesh mesh : model.meshes)
				collectMeshShaderMaterials(model, mesh, list, shader);
		}

		return list;
	}
	private static final void collectShaderMaterials(Model model, HashSet<Material> list, IShader shader)
	{
		for(Mesh m : model.meshes)
			collectMeshShaderMaterials(model, m, list, shader);

		//Collect recursively its childs
		for(Model child : model.childs)
			collectShaderMaterials(child, list, shader);
	}
	private static final void collectMeshShaderMaterials(Model model, Mesh mesh, HashSet<Material> list, IShader shader)
	{
		for(GeometryData geo : mesh.geometries)
		{
			// Shaders are matched by instance, not by equality. Material ids resolve against the
			// given model's list even for nested meshes.
			if(geo.getShader() == shader)
			{//Found an instancing
				final int id = geo.getMaterialID();
				// Negative ids mean no material and are skipped.
				if(id >= 0)
					list.add(model.materials.get(id));
			}
		}

		for(Mesh child : mesh.childs)
			collectMeshShaderMaterials(model, child, list, shader);
	}

	/* ***** Textures matching search ***** */

	public static final boolean isMeshUsingTexture(Model model, Mesh mesh, Texture texture)
	{
		// Only this mesh's own geometries are checked, not its child meshes. Textures are matched
		// by instance.
		for(GeometryData geometry : mesh.geometries)
		{
			int materialID = geometry.getMaterialID();
			if(materialID >= 0)
			{
				for(Map map : model.materials.get(materialID).maps)
				{
					if(map.texture == texture)
						return true;
				}
			}
		}
		return false;
	}
	/* ***** Graph nodes getters ***** */
	public static final void listNodes(AnimGraph graph, HashSet<GraphNode> list)
	{
		collectGraphNodes(graph.getKeyFrameNode(), list);
		collectGraphNodes(graph.getSkeletonGraph(), list);
		collectGraphNodes(graph.getMorphGraph(), list);
	}
	private static final void collectGraphNodes(GraphNode node, HashSet<GraphNode> list)
	{
		if(node == null)
			return;

		// Nodes reached through several inputs are kept once in the set.
		list.add(node);//Add that node
		final int numInput = node.getNumInputs();
		for(int i=0; i<numInput; i++)//Collect all its input nodes
			collectGraphNodes(node.getInput(i), list);
	}


	/* ***** Models utilities ***** */
	/**
	 * Remove a models from another model childs recursively.
	 * @param model model where to recursively found the models to remove
	 * @param toRemove the models to remove
	 * @return the model removed
	 */
	public static final Model removeModel(Model model, Model toRemove)
	{
		// Only the first match found depth-first is removed, and only its direct parent gets
		// onHierarchyChanged.
		if(model.childs.remove(toRemove))
		{
			model.onHierarchyChanged();
			return toRemove;
		}

		for(Model child : model.childs)
		{
			Model m = removeModel(child, toRemove);
			if(m != null)
				return m;
		}

		return null;
	}
	public static final Mesh removeMesh(Model model, Mesh toRemove)
	{
		// The search order is this model's top-level meshes, then their nested meshes, then sub
		// models. The first match wins.
		if(model.meshes.remove(toRemove))
		{
			model.onHierarchyChanged();
			return toRemove;		}

		/** Now search childs recursively **/
		//Search in parent childs
		for(Mesh child : model.meshes)
		{
			Mesh result = removeMeshRecursive(child, toRemove);
			if(result != null)
				return result;
		}

		//Search on sub models
		for(Model child : model.childs)
		{
			Mesh result = removeMesh(child, toRemove);
			if(result != null)
				return result;
		}
		return null;
	}
	private static final Mesh removeMeshRecursive(Mesh mesh, Mesh toRemove)
	{
		if(mesh.childs.remove(toRemove))
		{
			mesh.onHierarchyChanged();
			return toRemove;
		}
		for(Mesh child : mesh.childs)
		{
			Mesh result = removeMeshRecursive(child, toRemove);
			if(result != null)
				return result;
		}
		return null;
	}

	/**
	 * Get a sub model recursively from its name.
	 * @param model model from which to start searching
	 * @param name child name
	 * @return the child found, null elsewhere
	 */
	public static final Model getModel(Model model, String name)
	{
		// Model names must not be null here. The search is depth-first and stops at the first
		// match.
		if(model.name.equals(name))
			return model;

		for(Model child : model.childs)
		{
			Model m = getModel(child, name);
			if(m != null)
				return m;
		}

		return null;
	}
	/**
	 * Search a mesh from mesh list and childs recursively from a given mesh.
	 * @param model model where to recursively find the mesh
	 * @param name name of the mesh to search for
	 * @return the mesh found, null elsewhere
	 */
	public static final Mesh getMesh(Model model, String name)
	{
		//Search on model self meshes recursively
		for(Mesh child : model.meshes)
		{
			Mesh m = getMesh(child, name);
			if(m != null)
				return m;
		}
		//Search on sub models recursively
		for(Model child : model.childs)
		{
			Mesh m = getMesh(child, name);
			if(m != null)
				return m;
		}
		return null;
	}
	/**
	 * Find a mesh from its name recursively by searching
	 * either in meshes direct childs or in meshes childs.
	 * @param mesh mesh from which to search
	 * @param name name of the mesh to search for
	 * @return the mesh found, null elsewhere
	 */
	public static final Mesh getMesh(Mesh mesh, String name)
	{
		// name must not be null. Mesh names may be null and simply do not match.
		if(name.equals(mesh.name))
			return mesh;

		for(Mesh child : mesh.childs)
		{
			Mesh m = getMesh(child, name);
			if(m != null)
				return m;
		}

		return null;
	}
	/**
	 * Search a mesh parent from from within a model and a mesh childs recursively.
	 * @param model model root from where to search the mesh
	 * @param mesh the mesh to search for its parent
	 * @return the mesh parent
	 */
	public static final Mesh getMeshParent(Model model, Mesh mesh)
	{
		//Search on model self meshes recursively
		for(Mesh child : model.meshes)
		{
			// A mesh listed directly in model.meshes has no mesh parent and yields null, the same
			// as not found. getModelParent covers that case.
			Mesh m = findMeshParent(null, child, mesh);
			if(m != null)
				return m;
		}
		//Search on sub models recursively
		for(Model child : model.childs)
		{
			Mesh m = getMeshParent(child, mesh);
			if(m != null)
				return m;
		}
		return null;
	}
	private static final Mesh findMeshParent(Mesh parent, Mesh child, Mesh mesh)
	{
		if(child == mesh)
			return parent;
		
		for(Mesh childOfChild : child.childs)
		{
			Mesh r;
			if((r=findMeshParent(child, childOfChild, mesh)) != null)
				return r;
		}
		return null;
	}
	/**
	 * Get the mesh where a geometry is instanced.
	 * @param geometry geometry to search
	 * @return mesh where geometry is instanced
	 */
	public static final Mesh getMeshParent(Model model, GeometryData geometry)
	{
		// Geometries are matched by instance. If one is shared by several meshes, the hash order
		// decides which mesh is returned.
		HashSet<Mesh> meshes = listMeshes(model, true);
		Mesh mesh = null;
		for(Mesh m : meshes)
		{
			for(GeometryData geo : m.geometries)
			{
				if(geo == geometry)
				{
					mesh = m;
					break;
				}
			}
			if(mesh != null)
				break;
		}
		return mesh;
	}
	/**
	 * Get the model parent of a given mesh.
	 * Search recursively from meshes child.
	 * @param mesh mesh to found the parent
	 * @return model parent or null if not found
	 */
	public static Model getModelParent(Model model, Mesh mesh)
	{
		if(containsMesh(model.meshes, mesh))
			return model;
		
		for(Model child : model.childs)
		{
			Model m = getModelParent(child, mesh);
			if(m != null)
				return m;
		}
		
		return null;
	}
	public static boolean containsMesh(FastVector<Mesh> meshes, Mesh mesh)
	{
		for(Mesh child : meshes)
		{
			// Also searches nested child meshes, so a model owning the mesh at any depth counts as
			// its parent.
			if(child == mesh || containsMesh(child.childs, mesh))
				return true;
		}
		return false;
	}

	/* ***** Models api functions ***** */

	/**
	 * Set the same material instance for all geometry of all childs recursively.
	 * If several materials are associated to each geometry, then these
	 * will be all replaced by the given new material.
	 * @param materialID the material id of the rendering engine to link to the geometries
	 */
	public static final void setMaterialID(Model model, int materialID)
	{
		// Only this model's meshes and their nested meshes are changed. Child models keep their
		// ids.
		for(Mesh child : model.meshes)
			setMeshMaterialId(child, materialID);
	}
	private static final void setMeshMaterialId(Mesh mesh, int materialID)
	{
		for(GeometryData geo : mesh.geometries)
			geo.setMaterialID(materialID);
		for(Mesh child : mesh.childs)
			setMeshMaterialId(child, materialID);
	}

	/**
	 * Get the material id by its name.
	 * @param name name of the material to search
	 * @return material id or -1 if not found
	 */
	public static final int getMaterialID(Model model, String name)
	{
		for(int i=0; i<model.materials.size(); i++)
		{
			// name must not be null. Returns the first index with that name.
			if(name.equals(model.materials.get(i).name))
				return i;
		}
		return -1;
	}

	/**
	 * Set the flag UseDiffuseAlpha for all materials loaded.
	 * @param load true if you want to use it, false elsewhere
	 * @return always 0
	 */
	public static final int setUseDiffuseAlpha(Model model, boolean load)
	{
		final HashSet<Material> materials = listMaterials(model, true);
		for(Material material : materials)
			material.useDiffuseAlpha = load;
		return 0;
	}

	/**
	 * Set the flag ForceAlphaTest for all materials loaded.
	 * @param force true to force alpha test, false elsewhere
	 * @return always 0
	 */
	public static final int setForceAlphaTest(Model model, boolean force)
	{
		final HashSet<Material> materials = listMaterials(model, true);
		for(Material material : materials)
			material.forceAlphaTest = force;
		return 0;
	}

	/**
	 * Get the number of textures that have an alpha channel for its diffuse map.
	 * Note that is a textures if used in several materials, it will be counted
	 * each time it is used.
	 * @return the number of textures with alpha channel.
	 */
	public static final int getNumTextureWithDiffuseAlphaChannel(Model model)
	{
		int count = 0;
		// Each distinct material in the hierarchy is counted once. A texture shared by several
		// materials is counted once per material.
		final HashSet<Material> mats = listMaterials(model, true);
		for(Material mat : mats)
		{
			Map map = mat.maps.get(MapType.Diffuse);
			if(map != null)
			{
				TextureID tex = map.getTextureID();
				if(tex != null)
				{
					if(tex.hasAlphaChannel())
						count++;
				}
			}
		}
		return count;
	}

	/**
	 * Delete from material all Maps having a texture
	 * that couldn't be loaded by the importer.
	 * @return the number of maps removed
	 */
	public static final int removeMapsNotLoaded(Model model)
	{
		final HashSet<Material> materials = listMaterials(model, true);
		int count = 0;
		for(Material mat : materials)
		{
			Iterator<Map> iterator = mat.maps.iterator();
			while(iterator.hasNext())
			{
				Map map = iterator.next();
				TextureID tex = map.getTextureID();
				// A missing TextureID or an id of 0 counts as not loaded. iterator.remove is
				// needed to delete while iterating the maps.
				if(tex == null || tex.id == 0)
				{
					iterator.remove();
					count++;
				}
			}
		}
		return count;
	}
	/**
	 * Remove from materials all maps which match given definition type.
	 * @param type this type will be removed (used for filtering)
	 * @return number of maps removed
	 */
	public static final int removeMaps(Model model, MapType type)
	{
		final HashSet<Material> materials = listMaterials(model, true);
		int count = 0;
		for(Material m : materials)
		{
			// Counts materials that had a map of this type, at most one per material.
			if(m.maps.remove(type) != null)
				count++;//One map was removed from this material
		}
		return count;
	}
	/** Remove advanced maps from material : normal, height, reflect, refract, opacity, specular, shininess, glossiness **/
	public static final int removeAdvancedMaps(Model model)
	{
		final HashSet<Material> materials = listMaterials(model, true);
		int count = 0;
		for(Material m : materials)
		{
			final MapList maps = m.maps;
			if(maps.remove(MapType.Normal) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Height) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Reflect) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Refract) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Opacity) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Specular) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Shininess) != null)
				count++;//One map was removed from this material
			if(maps.remove(MapType.Glossiness) != null)
				count++;//One map was removed from this material
		}
		return count;
	}

	/**
	 * Remove a material from the material list.
	 * The material id are managed correctly : if meshes are using
	 * the material removed, then affectation is set to -1.
	 * Mesh using material with id > of material to remove will have its id decremented
	 * in order to match the correct future material index after removed one.
	 * @param material the material to remove
	 * @return true if the material was found in the model or its children
	 */
	public static final boolean removeMaterial(Model model, Material material)
	{
		return removeAndReplaceMaterial(model, material, null);
	}
	/**
	 * Replace a material by another one.
	 * @param toReplace the material to replace
	 * @param by the material to use
	 * @return true if the material was found in the model or its children
	 */
	public static final boolean removeAndReplaceMaterial(Model model, Material toReplace, Material by)
	{
		boolean found = false;
		//First check if the model itself uses it
		if(found = model.materials.contains(toReplace))
		{
			// The index must be read before the removal. replaceMaterialId uses it to remap
			// geometries that pointed at the removed slot and to shift those above it.
			int idToRemove = model.materials.indexOf(toReplace);

			if(!model.materials.remove(toReplace))
				throw new RuntimeException();

			// A newID of -1 leaves the matching geometries with no material. removeMaterial relies
			// on this by passing a null replacement.
			int newID = -1;
			if(by != null)
			{
				//Add the new material if not already in
				if(!model.materials.contains(by))
					model.materials.add(by);
				// The index of the replacement is taken after the removal, so it is already the
				// post-shift index. It is assigned as is and never decremented again.
				newID = model.materials.indexOf(by);
			}

			//Now update each geometry of each mesh direct childs
			replaceMaterialId(model.meshes, idToRemove, newID);
		}

		//Now dig into children of the model recursively
		for(Model child : model.childs)
			found |= removeAndReplaceMaterial(child, toReplace, by);

		return found;
	}
	private static final void replaceMaterialId(FastVector<Mesh> meshes, int idToRemove, int newID)
	{
		for(Mesh mesh : meshes)
		{
			for(GeometryData geometry : mesh.geometries)
			{
				int id = geometry.getMaterialID();
				// Example: materials [A, B, C] and B removed (id 1). Ids of 1 become newID, ids of
				// 2 become 1, and id 0 stays. An id of -1 is never touched because it is below any
				// removed index.
				if(id == idToRemove)
					geometry.setMaterialID(newID);
				else if(id > idToRemove)
					geometry.setMaterialID(geometry.getMaterialID()-1);
			}
			//Do for the same mesh childs recursively
			replaceMaterialId(mesh.childs, idToRemove, newID);
		}
	}
	/**
	 * Remove unused materials in the model including material
	 * of meshes and children recursively.
	 * @return the number of materials removed
	 */
	public static final int removeUnusedMaterials(Model model)
	{
		// The set starts with every material and loses each one a geometry references. What is
		// left after removeUsedMaterials is the unused materials.
		final HashSet<Material> used = listMaterials(model, true);
		//Now, extract and remove used materials
		removeUsedMaterials(used, model);
		//Remove unused materials
		int count = 0;
		for(Material remove : used)
		{
			// Each removal goes through removeMaterial, so geometry ids are shifted one removal at
			// a time and stay valid for the next one.
			if(removeMaterial(model, remove))
				count++;
		}

		return count;
	}
	private static final void removeUsedMaterials(HashSet<Material> used, Model model)
	{
		//First iterate on model materials
		for(Mesh mesh : model.meshes)
			removeMeshUsedMaterials(used, model, mesh);
		//Do it for children recursively
		for(Model child : model.childs)
			removeUsedMaterials(used, child);
	}
	private static final void removeMeshUsedMaterials(HashSet<Material> materials, Model model, Mesh mesh)
	{
		for(GeometryData geo : mesh.geometries)
		{
			int id = geo.getMaterialID();
			// An id of -1 means the geometry has no material. Any other id indexes the owning
			// model's list, including for nested meshes.
			if(id != -1)
			{
				//Remove materials used by this geometry
				materials.remove(model.materials.get(id));
			}
		}

		//Do it for same mesh childs recursively
		for(Mesh child : mesh.childs)
			removeMeshUsedMaterials(materials, model, child);
	}

	/**
	 * Merge the duplicated materials.
	 * @param model model to treat
	 * @return number of merged materials
	 */
	public static final int mergeDuplicatedMaterials(Model model)
	{
		//Collect duplicated materials
		{
			//Materials to remove among master list
			FastVector<Material> materials = model.materials.clone();
			HashMap<Material, FastVector<Material>> masterList = new HashMap<Material, FastVector<Material>>();

			while(!materials.isEmpty())
			{
				Material material = materials.remove(0);
				//Try to find a match with this material amoung all others
				FastVector<Material> equalMaterials = new FastVector<Material>();
				for(Iterator<Material> iterator = materials.iterator(); iterator.hasNext(); )//Remove matching materials from list to check
				{
					Material materialToCheck = iterator.next();
					if(material.equalsForMerge(materialToCheck))
					{
						iterator.remove();
						equalMaterials.add(materialToCheck);
					}
				}

				if(!equalMaterials.isEmpty())//Some duplicated materials found
					masterList.put(material, equalMaterials);
			}

			//Replace duplicated materials
			int count = 0;
			for(Entry<Material, FastVector<Material>> entry : masterList.entrySet())
			{
				Material replaceBy = entry.getKey();
				for(Material toReplace : entry.getValue())
				{
					// Each replacement removes one material from this model's list and shifts the
					// higher ids down. The master stays in the list, so its index is looked up
					// again after every removal.
					removeAndReplaceMaterial(model, toReplace, replaceBy);
					count++;
				}
			}

			//Recursively do for children
			for(Model child : model.childs)
				count += mergeDuplicatedMaterials(child);

			return count;
		}
	}

	/* ***** Models utilities ***** */
	public enum BoundingBoxPosition
	{
		Origin, Center, BottomCenter;
	}
	/**
	 * Move hierarchical model to the world startup considering the call
	 * is already inside a rotation matrix.
	 * @param model model to move
	 * @param moveMode reference position of the bounding box to move to the origin
	 * @return true if successfuly moved
	 */
	public static boolean moveModelToOrigin(Model model, BoundingBoxPosition moveMode)
	{
		// The cast assumes a BoundingBox is returned for this argument.
		BoundingBox box = (BoundingBox)model.getBoundingVolume(209);
		Transform trn = null;
		// A null moveMode makes the switch throw NullPointerException, so false is returned only
		// for an unhandled enum value.
		switch(moveMode)
		{
			case Origin :
				trn = new Transform();
				// Origin moves the box min corner to the origin. Center moves the box center
				// there. BottomCenter moves the center with y set to min y. Example: box
				// (0,2,0)..(4,6,2) has center (2,4,1) and bottom center (2,2,1), so it is
				// translated by (-2,-2,-1).
				trn.setPosition(box.getMin().clone().multiply(-1.f));
				break;

			case Center :
				trn = new Transform();
				trn.setPosition(box.getCenter(new Vec3()).multiply(-1.f));
				break;

			case BottomCenter :
				trn = new Transform();
				trn.setPosition(box.getCenter(new Vec3()).setY(box.getMin().getY()).multiply(-1.f));
				break;
		}

		if(trn != null)
		{
			model.transform(trn);
			return true;
		}
		return false;
	}

	/**
	 * Get a reference unit around a point relative to the camera position.
	 * @param camera camera where to get the reference unit
	 * @param around point around which to get the reference unit
	 * @return the reference unit
	 */
	public static final float getReferenceUnit(ICamera camera, Vec3 around)
	{
		final Mat4x4 mat = new Mat4x4();
		final Vec3 camPosition = new Vec3();
		final Vec3 camForward = new Vec3();

		//Get the camera orientation and position
		camera.getLookAt(mat);
		mat.getLookAtPosition(camPosition);
		mat.getLookAtForward(camForward);

		camPosition.subtract(around, camPosition);
		// The offset to the point is projected onto the camera forward axis, which gives the depth
		// along the view rather than the straight distance.
		float distanceCamToPt = camPosition.dot(camForward);

		//Distance along the view direction divided by 100
		return (distanceCamToPt/100.f);
	}
	/* ***** Animation stuff ***** */

	/**
	 * Remove a transform frame at given frameID for the whole model.
	 * Animations are checked and modified to matches the key frame which will have less element.
	 * See {@link #removeTransform(Model, Mesh, int)} for same functionnality but for a mesh child.
	 * @param model model where to remove the transform
	 * @param frameID the frame ID to remove
	 * @return the transform removed
	 */
	public static final Transform removeTransform(Model model, int frameID)
	{
		boolean animationChanged = false;
		KeyFrame<Transform> transforms = model.getTransforms();
		Transform transform = null;
		if((transform=removeTransformAt(model, transforms, frameID)) != null)
			animationChanged = true;
		// A keyframe left empty is stored as null, and that also counts as an animation change.
		if(transforms != null && transforms.size() <= 0)
		{
			model.setTransforms(null);
			animationChanged = true;
		}
		if(animationChanged)
			model.onAnimationChanged();
		return transform;
	}
	/**
	 * Remove a transform frame at given frameID for a mesh.
	 * Animations are checked and modified to matches the key frame which will have less element.
	 * See {@link #removeTransform(Model, int)} for same functionnality but for the whole model.
	 * @param model model where is the mesh to remove the transform
	 * @param frameID the frame ID to remove
	 * @return the transform removed
	 */
	public static final Transform removeTransform(Model model, Mesh mesh, int frameID)
	{
		boolean animationChanged = false;
		KeyFrame<Transform> transforms = mesh.getTransforms();
		Transform transform = null;
		if((transform=removeTransformAt(model, transforms, frameID)) != null)
			animationChanged = true;
		if(transforms != null && transforms.size() <= 0)
		{
			mesh.setTransforms(null);
			animationChanged = true;
		}
		if(animationChanged)
			mesh.onAnimationChanged();
		return transform;
	}
	private static final Transform removeTransformAt(Model model, KeyFrame<Transform> transforms, int frameID)
	{
		// A null keyframe, a negative frameID or one past the end returns null, and animations are
		// left unchanged.
		if(transforms == null || frameID < 0 || frameID >= transforms.size())
			return null;
		Transform transform = transforms.removeIndex(frameID).value;

		//Check the animation merge mode to keep same number of frames
		if(transforms.size() > 1 && model.getNumAnimations() > 0)
		{
			FastVector<Integer> toRemove = new FastVector<Integer>();

			for(int i=0; i<model.getNumAnimations(); i++)
			{
				Animation anim = model.getAnimation(i);

				boolean flag = false;
				boolean remove = false;
				//First remove at the right frameID the key frame
				if(frameID >= anim.start && frameID <= anim.end)
				{
					if(anim.start == frameID && anim.end == frameID)
					{//Would have only 1 frame so remove it
						assert(false);
						anim.start = -1;
						anim.end = -1;
						flag = true;
						remove = true;
					}
					else
					{
						float rel = frameID - anim.start;
						anim.end--;
						flag = true;
					}
				}
				// A frame before the range moves the whole range down. Example: start 5, end 10,
				// frame 3 removed gives 4..9.
				if(!flag && frameID <= anim.start)
				{
					anim.start--;
					anim.end--;
					flag = true;
				}

				if(remove)
					toRemove.add(i);

				if(flag && !remove)
				{
					if(anim.start > anim.end)
					{
						anim.start = anim.end;
						assert(false);
					}
					//Re-adjust the loop ID
					if(frameID <= anim.loop)
						anim.loop--;
					if(anim.loop < anim.start)
						anim.loop = -1;

					AnimationContext animCtx = model.getAnimationContext();
					AnimGraph animGraph = animCtx.getAnimGraph();
					if(animGraph != null)
					{
						HashSet<GraphNode> nodes = new HashSet<GraphNode>();
						listNodes(animGraph, nodes);
						for(GraphNode node : nodes)
						{
							// If the current anim graph plays an adjusted animation, the context
							// animation is reset to null so it does not keep using the old frame
							// range.
							if(node instanceof AnimNode && ((AnimNode)node).getAnimation() == anim)
							{
								//Drop the graph animation
								animCtx.setAnimation(null);
								break;
							}
						}
					}
				}
			}

			//Remove animation not wanted anymore
			Animation[] removeAnimations = new Animation[toRemove.size()];
			for(int i=0; i<removeAnimations.length; i++)
				removeAnimations[i] = model.getAnimation(toRemove.get(i));

			removeAnimations(model, removeAnimations);
		}
		return transform;
	}

	/**
	 * Find all the animation using the given joint motion.
	 * @param jnt the joint motion
	 * @return all animations using that joint motion
	 */
	public static final FastVector<Animation> getAnimations(Model model, JointMotion jnt)
	{
		// A skeleton is required, otherwise this throws IllegalStateException. Animations are
		// matched by motion name, with null equal to null.
		if(model.skeleton == null)
			throw new IllegalStateException();
		String name = jnt.getName();
		FastVector<Animation> list = new FastVector<Animation>();
		// Walks backwards, so the returned list is in reverse animation order.
		for(int i=model.getNumAnimations()-1; i>=0; i--)
		{
			Animation anim = model.getAnimation(i);
			if(ParserUtils.isObjectEquals(name, anim.skeletonMotion))
				list.add(anim);
		}
		return list;
	}
	/**
	 * Remove a joint motion.
	 * Also remove all the animations using that joint motion.
	 */
	public static final FastVector<Animation> removeAnimations(Model model, JointMotion jnt)
	{
		Skeleton skel = model.skeleton;
		if(skel == null)
			throw new IllegalStateException();
		String name = jnt.getName();
		skel.removeMotion(jnt);//Remove the joint motion
		FastVector<Animation> list = new FastVector<Animation>();
		// Removing from the highest index down keeps the lower indices valid for the rest of the
		// loop.
		for(int i=model.getNumAnimations()-1; i>=0; i--)
		{
			Animation anim = model.getAnimation(i);
			if(ParserUtils.isObjectEquals(name, anim.skeletonMotion))
				list.add(model.removeAnimation(i));
		}
		return list;
	}
	/**
	 * Extract a new virtual motion from an animation.
	 * @param model model from which is extracted the motion
	 * @param animation animation entry to extract
	 * @return a new motion or null if there are no data
	 */
	public static final Motion extractMotion(Model model, Animation animation)
	{
		JointMotion skeletonMotion = null;
		if((model.skeleton != null && animation.skeletonMotion != null))
			skeletonMotion = model.skeleton.getMotion(animation.skeletonMotion);

		FastVector<MorphMotion> morphMotions = new FastVector<MorphMotion>();
		// Morph uuids that the model does not know are skipped.
		for(String uuid : animation.morphMotions)//Collect morphs
		{
			MorphMotion morph = model.getMorphMotion(uuid);
			if(morph != null)
				morphMotions.add(morph);
		}

		// Returns null only when neither a skeleton motion nor any morph motion was found.
		if(skeletonMotion == null && morphMotions.isEmpty())
			return null;//No motions

		return new Motion(animation, skeletonMotion, morphMotions);
	}
	/**
	 * Remove all motions from the model.
	 */
	public static final void removeMotions(Model model)
	{
		Skeleton skel = model.skeleton;
		// Always removes index 0 until the count reaches zero, so no index is skipped as the list
		// shrinks.
		while(skel != null && skel.getNumMotions() > 0)
			skel.removeMotion(skel.getMotion(0));

		while(model.getNumMorphMotions() > 0)
			model.removeMorphMotion(0);
	}
	/**
	 * Get the animation list from the model.
	 * @return the animations used by the model
	 */
	public static final Animation[] getAnimations(Model model)
	{
		Animation[] anims = new Animation[model.getNumAnimations()];
		for(int i=0; i<anims.length; i++)
			anims[i] = model.getAnimation(i);
		return anims;
	}
	/**
	 * Remove animations from a model and its children, and drop the
	 * key frames no longer used by the remaining animations.
	 * @param model where to remove animation
	 * @param animations animations to remove
	 * @return the number of animations that were removed from the model
	 */
	public static final int removeAnimations(Model model, Animation[] animations)
	{
		return removeAnimationsRecursive(model, null, animations);
	}
	private static final int removeAnimationsRecursive(Model model, Model root, Animation[] animations)
	{
		int removed = 0;
		for(Animation anim : animations)
		{
			int id = model.getAnimationIndex(anim);
			if(id >= 0)
			{//Remove entry
				model.removeAnimation(id);
				removed++;
			}
		}

		//Collect animations
		if(removed > 0)
		{
			Animation[] allAnims = null;
			// md3 models check against the parent's animations followed by their own. root is the
			// parent model in the recursion and is null only for the model passed to
			// removeAnimations.
			if(model.md3 && root != null)
			{
				int size0 = model.getNumAnimations();
				int size1 = root.getNumAnimations();
				allAnims = new Animation[size0+size1];
				for(int i=0; i<size1; i++)
					allAnims[i] = root.getAnimation(i);
				for(int i=0; i<size0; i++)
					allAnims[size1+i] = model.getAnimation(i);
			}
			else
				allAnims = getAnimations(model);

			//model keyframes
			KeyFrame<Transform> trn = model.getTransforms();
			filterKeyFrames(trn, allAnims, true);
			// A keyframe emptied by filtering is replaced by null, and listeners are told the
			// animation changed.
			if(trn != null && trn.size() <= 0)
			{
				model.setTransforms(null);
				model.onAnimationChanged();
			}

			//model childs
			for(Mesh child : model.meshes)
				adjustMeshAnimations(child, allAnims, true);
		}

		//Remove animations from childs
		for(Model child : model.childs)
			removed += removeAnimationsRecursive(child, model, animations);

		return removed;
	}
	private static void adjustMeshAnimations(Mesh mesh, Animation[] animations, boolean cleanFrames)
	{
		//Collect the keyframes to remove
		KeyFrame<Transform> trn = mesh.getTransforms();
		filterKeyFrames(trn, animations, cleanFrames);
		if(trn != null && trn.size() <= 0)
			mesh.setTransforms(null);

		for(int i=0; i<mesh.geometries.size(); i++)
		{
			GeometryData geo = mesh.geometries.get(i);
			VertexData vd = geo.getVertices();

			if(vd.hasMorphing())
			{
				MorphData morph = vd.morph;

				//Save the first frame geometry
				VertexData first = morph.getFrameVertexData(0);

				filterKeyFrames(morph.getFrames(), animations, cleanFrames);

				//Adjust the GeometryData to points to the right VertexData
				if(morph.getNumFrames() == 1)
				{
					//Set the GeometryData to points to first frame vertexdatas
					GeometryData newGeo = geo.withVertices(morph.getFrameVertexData(0));
					mesh.geometries.set(i, newGeo);
				}
				else if(morph.getNumFrames() <= 0)
				{//All frames removed, set geometry VertexData to the first frame
					GeometryData newGeo = geo.withVertices(first);
					mesh.geometries.set(i, newGeo);
				}
			}
		}

		//Adjust children of that mesh
		for(Mesh child : mesh.childs)
			adjustMeshAnimations(child, animations, cleanFrames);
	}
	/**
	 * Check in the keyframe if some frames corresponds to some animations.
	 * The goal is to remove frames which not used in animation or others
	 * randomly in the keyframe.
	 * @param trns keyframe to filter
	 * @param anims animations to check with
	 * @param cleanFrames if true, then remove frames which are not in the
	 * 				animations range, if set to false then removed frames which
	 * 				are in the animations range.
	 */
	private static void filterKeyFrames(KeyFrame trns, Animation[] anims, boolean cleanFrames)
	{
		// Zero or one key frame is left untouched.
		if(trns == null || trns.size() <= 1)
			return;//Can't do much more with that

		//Collect all frames in range
		boolean[] inRange = new boolean[trns.size()];
		KeyRange<Transform> range0 = new KeyRange<Transform>();
		KeyRange<Transform> range1 = new KeyRange<Transform>();

		// For each animation, every key index from the key before start to the key after end is
		// marked. This keeps the neighbours needed to interpolate at the range edges.
		for(Animation anim : anims)
		{
			trns.getKeyRange(range0, anim.start);
			trns.getKeyRange(range1, anim.end);
			int id0 = range0.getPreviousID();
			int id1 = range1.getNextID();
			for(int i=inRange.length-1; i>=0; i--)
			{
				boolean inR = (i >= id0 && i <= id1);
				if(inR)
					inRange[i] = true;
			}
		}

		//Remove keyframes on demand
		for(int i=inRange.length-1; i>=0; i--)
		{
			// When cleanFrames is true, keys outside every animation range are dropped. When
			// false, keys inside any range are dropped.
			boolean remove = (cleanFrames && !inRange[i]) || (!cleanFrames && inRange[i]);
			if(remove)
				trns.removeIndex(i);
		}
	}

	/* ********************************* 
	 * Memory size calculation
	 **********************************/

	/**
	 * List all and compute the memory usage.
	 * The calculation is done through lists of the model.
	 * @param model
	 * @return the memory size in bytes
	 */
	public static long memoryUsage(Model model)
	{
		// This is an estimate that assumes 4-byte references and fixed header sizes, not a
		// measured heap size. Shared data is counted once because every list is a set.
		long size = 0L;

		final FastVector<Model> models = ModelUtil.listModels(model);
		final HashSet<Skeleton> skels = ModelUtil.listSkeletons(models);
		final HashSet<Material> mats = ModelUtil.listMaterials(model, true);
		final HashSet<Mesh> meshes = ModelUtil.listMeshes(models);
		final HashSet<GeometryData> geos = ModelUtil.listGeometryDatas(meshes);
		final HashSet<VertexData> vds = ModelUtil.listVertexDatas(geos);
		final HashSet<FaceData> faces = ModelUtil.listFaceDatas(geos);

		final HashSet<Vec3Array> vtx = ModelUtil.listPositions(vds);
		final HashSet<Vec2Array> tex = ModelUtil.listTexCoords(vds);
		final HashSet<Vec3Array> norm = ModelUtil.listNormals(vds);
		final HashSet<Vec3Array> tang = ModelUtil.listTangents(vds);

		//Collect model
		for(Model sub : models)
		{
			size += stringMemorySize(sub.name);
			size += 1;//boolean
			size += arrayMemorySize(sub.meshes.size());
			size += arrayMemorySize(sub.materials.size());
			size += arrayMemorySize(sub.childs.size());
			size += arrayMemorySize(sub.getNumAnimations());

			//Now collect models data, animation table
			{
				final int numAnim = sub.getNumAnimations();
				for(int k=0; k<numAnim; k++)
				{
					Animation anim = sub.getAnimation(k);
					size += stringMemorySize(anim.name);
					size += 4;
					size += 4;
					size += 4;
					size += 4;
					size += 4;
				}

				//Skeleton reference
				size += 4;
				size += 4;//guess

				//Transforms key frames
				if(sub.getTransforms() != null)
					size += keyFrameMemorySize(sub.getTransforms())+(76*sub.getTransforms().size());

				size += 4 + 4 + 4 + 14 + 4;
				if(sub.getTransforms() != null)
					size += 20;
				size += 4;
			}
		}

		for(Mesh mesh : meshes)
		{
			size += stringMemorySize(mesh.name);
			size += arrayMemorySize(mesh.geometries.size());
			size += 4;
			if(mesh.getTransforms() != null)
				size += keyFrameMemorySize(mesh.getTransforms())+(76*mesh.getTransforms().size());
			size += arrayMemorySize(mesh.childs.size());
			size += 4;//next
			size += 4;
			if(mesh.getTransforms() != null)
				size += 4 + 4 + 4 + 4 + 4;
		}

		for(GeometryData geo : geos)
		{
			size += 41;
		}

		for(VertexData vtxData : vds)
		{
			MorphData morph = vtxData.morph;
			SkinData skin = vtxData.skin;

			size += 7*4;//Every member count

			if(skin != null)
			{
				SkinVertices sk = skin.skinVertices;
				size += 3*4;

				if(sk != null)
					size += 8 + (sk.length << 2)/*child 4 bytes*/ + 4 + (sk.length << 2)/*child 4 bytes*/;
			}
			size += 4;
		}

		for(FaceData data : faces)
		{
			size += 8 + (data.faces.getNumIndices() << 2)/*child 4 bytes*/;
			size += 4 + 1 + 4; 
		}

		for(Vec3Array arr : vtx)//vertices
			size += vec3ArrayMemorySize(arr);
		for(Vec2Array arr : tex)//texture coordinates
			size += 4 + (arr != null ? (arr.length << 3)/*child 8 bytes*/ : 0);
		for(Vec3Array arr : norm)//normals
			size += vec3ArrayMemorySize(arr);
		for(Vec3Array arr : tang)//tangents
			size += vec3ArrayMemorySize(arr);

		for(Skeleton sub : skels)
		{
			size += 4;//bind pose reference
			size += jointMotionMemorySize(sub.getBindPose());

			size += arrayMemorySize(sub.getNumMotions());

			for(int i=0; i<sub.getNumMotions(); i++)
				size += jointMotionMemorySize(sub.getMotion(i));

			size += 4;
			new Mat4x4();
			size += sub.getBindPose().getNumJoints() * (3+3+3+3+3+3)*4;

			size += 4;//guessed
		}

		for(Material mat : mats)
		{
			size += stringMemorySize(mat.name);

			//ambient
			size += color3MemorySize(mat.ambient);

			//diffuse
			size += mat.diffuse == null ? 4 : 20;//another word added if not null

			//emission
			size += color3MemorySize(mat.emission);

			//specular
			size += color3MemorySize(mat.specular);

			//wireframe
			size += 4;
			size += 4;

			//Maps
			size += 4;
			long mapSize = 0;
			mapSize += 4;//array -> 4
			mapSize += 4 * MapType.values().length;
			for(Map map : mat.maps)
			{
				long mapSize2 = 0;
				mapSize2 += 2 * 4;//texMatrix+texCoordID/type +8
				//texture ref
				Texture mapTex = map.texture;
				if(mapTex != null)
				{
					//name +string size
					mapSize2 += 4 + stringMemorySize(mapTex.name) + 4;
					//TextureID
					if(map.getTextureID() != null)
					{
						mapSize2 += 4;//Object ID
						mapSize2 += 3*4; //Width,Height,Bytes per pixel
						mapSize2 += 4; //Filter
						mapSize2 += 4; //Wraping
						mapSize2 += 4; //Format
					}
				}
				mapSize += mapSize2 + 4 + 4 + 4 + 4;
			}
			size += mapSize;

			size += 4;//shader
		}

		return size;
	}
	public static long sizeOfBoundingVolume(IBoundingVolume<?> volume)
	{
		long size = 0;
		if(volume != null)
		{
			// A box counts 32 bytes and a sphere 20. Any other volume, or null, counts 0.
			if(volume instanceof BoundingBox)
				size = 32;
			else if(volume instanceof BoundingSphere) 
				size = 20;
		}
		return size;
	}

	private static final long arrayMemorySize(int length)
	{
		// Example: length 10 gives 4 + (4 + 40) + 8 = 56 bytes.
		return 4 + (4 + (length << 2)) + 8;
	}
	private static final long stringMemorySize(String string)
	{
		// Example: "abc" gives 4 + 6 + 4 + 12 = 26 bytes, and null gives 4 bytes, the reference
		// only.
		long size = 4;//child size
		if(string != null)
			size += (string.length() << 1) + 4 + 12;
		return size;
	}
	private static final long vec3ArrayMemorySize(Vec3Array vtx)
	{
		// Example: 100 vectors give 4 + 1200 = 1204 bytes. A null array costs only the 4-byte
		// reference.
		long size = 4;
		if(vtx != null)
			size += 3*4*vtx.length;
		return size;
	}
	private static final long color3MemorySize(Color3 col)
	{
		long size = 4;
		if(col != null)
			size += (3) * 4;
		return size;
	}
	private static final long jointMotionMemorySize(JointMotion mot)
	{
		long size = 0;
		Joint[] joints = mot.joints;
		size += joints == null ? 4 : (4 + 4 * joints.length);
		if(joints != null)
		{
			for(int i=0; i<joints.length; i++)
			{
				if(joints[i] != null)
					size += 4;
			}
		}
		for(Joint j : joints == null ? new Joint[0] : joints)
		{
			// Each joint adds its reference, its key table and 76 bytes per key value.
			if(j != null)
				size += 4 + keyFrameMemorySize(j.keys) + (76L * j.keys.size());
		}
		return size;
	}
	private static final long keyFrameMemorySize(KeyFrame<?> trns)
	{
		// Example: 5 keys give 12 + 40 = 52 bytes. Callers add 76 bytes per Transform value on top
		// of this.
		return 12 + (trns.size() << 3);
	}
}
