/*
 * Reads an MD2 model from the settings stream as little-endian bytes into an Md2Builder and builds
 * it into the model. The header is parsed first and must report version 8, then shader names,
 * texture coordinates, triangles and frames are each read after seeking to an offset taken from
 * the header. After the build the builder's fields are cleared and the byte stream is closed even
 * on failure. If a texture stream is set and meshes were produced, one material with a diffuse map
 * and a derived "_bump" normal map is added and its index applied through ModelUtil.setMaterialID,
 * and postProcess runs last.
 */
package daldador.model.reader.md2;

import java.io.IOException;
import java.nio.ByteOrder;

import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.util.ModelUtil;

import app.render.Md2Builder;

public final class Md2Reader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
	
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
	
		ByteInputStream byteStream = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
	
		// The stream must be open before the header constructor reads from it; the access event
		// fires only after a successful open.
		byteStream.open();
		settings.fireStreamAccess_(stream);
		try {
			Md2Builder render = new Md2Builder();
			render.header = new Md2Builder.Header(byteStream);
			int version = render.header.version;
			// Any version other than 8 aborts; the finally block still closes the byte stream.
			if(version != 8) {
				render.header = null;
				throw new IOException("Wrong header version: " + version);
			}
	
			//Skins
			byteStream.seek(render.header.frameSize);
			render.shaderNames = new String[render.header.shaderCount];
			for(int i = 0; i < render.header.shaderCount; i++) {
				// Each name occupies a fixed 64-byte field and is cut at its first null byte.
				render.shaderNames[i] = byteStream.readNullTerminalString(64);
			}
	
			byteStream.seek(render.header.shaderOffset);
			render.texCoords = new Md2Builder.TexCoords(byteStream, render.header);
	
			byteStream.seek(render.header.texCoordOffset);
			render.triangles = new Md2Builder.Triangles(byteStream, render.header.vertexOffset);
	
			//Only the first frame when not animated
			byteStream.seek(render.header.surfaceEnd);
			// Animated loads read every frame the header declares, for example 198 MeshFrame
			// objects for frameCount 198; otherwise only the first frame is read.
			int numFrames = settings.animated ? render.header.frameCount : 1;
			render.frames = new Md2Builder.MeshFrame[numFrames];
			for(int i = 0; i < numFrames; i++) {
				render.frames[i] = new Md2Builder.MeshFrame(byteStream, render.header.triangleOffset);
			}
	
			render.build(model, settings);
	
			// The parsed blocks are dropped once build has copied what it needs into the model.
			render.header = null;
			render.shaderNames = null;
			render.texCoords = null;
			render.triangles = null;
			render.frames = null;
		} finally {
			byteStream.close();
		}
	
		//Load texture by default
		if(settings.textureStream != null && !model.meshes.isEmpty()) {
			Stream textureStream = settings.textureStream;
			model.assets.getTextureFinder().addFolder(textureStream.getLocation());
	
			Material material = new Material();
			material.name = ModelReaderSettings.materialName(textureStream.getName(), true, true);
	
			//Diffuse map
			Map map = new Map();
			map.texture = settings.createTexture(model.assets, textureStream.getName());
			map.type = Map.MapType.Diffuse;
	
			material.maps.put(map);
	
			//Bump map (by default for md2)
			String mapName = map.getName();
			String extension = new Stream(mapName).getExtension();
			// For "skin.pcx" the extension is "pcx", so 3 characters plus the dot are cut and the
			// result is "skin_bump.pcx"; a null extension means no normal map.
			String filename = extension == null ? null
					: mapName.substring(0, mapName.length() - extension.length() - 1) + "_bump." + extension;
	
			if(filename != null) { //Use a normal map if so
				map = new Map();
				map.texture = settings.createTexture(model.assets, filename);
				map.type = Map.MapType.Normal;
	
				material.maps.put(map);
			}
	
			// The size before add is the index the new material receives, so an empty list gives
			// ID 0.
			int materialID = model.materials.size();
			model.materials.add(material);
			ModelUtil.setMaterialID(model, materialID);
		}
	
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// The uppercased extension only has to end with "MD2", so "md2" and "Md2" both match.
		return settings.getFormatExtension().toUpperCase().endsWith("MD2");
	}
}
