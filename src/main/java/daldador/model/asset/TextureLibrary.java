/*
 * Stores texture parameters under string keys, adding nothing beyond AssetRegistry except an
 * optional initial map.
 */
package daldador.model.asset;

import java.util.Map;

import daldador.texture.TextureParam;

import app.render.AssetRegistry;

public class TextureLibrary extends AssetRegistry<String, TextureParam>{

	public TextureLibrary(){
		super();
	}
	public TextureLibrary(Map<String, TextureParam> textures){
		super(textures);
	}
	
}
