/*
 * Checks that the state cache from a new RendererPipeline enables the texture target on unit 1
 * alone when a texture is bound to that unit, and that unbinding all textures disables it again. A
 * dynamic proxy stands in for the GL: it reports every extension as supported, tracks the active
 * unit, and records each enabled capability as "unit:capability".
 */
package app.render;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;
import daldador.texture.TextureID;

class GlStateCacheTest
{
	@Test
	void bindingASecondUnitUnderTheFixedPipelineEnablesTexturingOnThatUnit()
	{
		// a GL with every extension, that keeps which unit has which capability enabled
		int[] unit = {0};
		GLc glc = new GLc(null);
		Set<String> enabled = new HashSet<String>();
		IGL gl = (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] {IGL.class}, (proxy, method, args) -> {
			switch(method.getName())
			{
				case "isSupported": return true;
				case "getGLc": return glc;
				case "glActiveTexture": unit[0] = (Integer)args[0] - IGL.GL_TEXTURE0; break;
				case "glEnable": enabled.add(unit[0] + ":" + args[0]); break;
				case "glDisable": enabled.remove(unit[0] + ":" + args[0]); break;
			}
			Class<?> type = method.getReturnType();
			// A non-void primitive return gets its type's zero, read from a fresh one-element
			// array, because a proxy that returns null for a primitive throws.
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		});
		GlStateCache state = new RendererPipeline().state;
		state.init(gl);
		state.bindTextureUnit(new TextureID("detail", 7, IGL.GL_TEXTURE_2D, 4, 4, null, null), 1);
		assertEquals(Set.of("1:" + IGL.GL_TEXTURE_2D), enabled);

		state.unbindTextures();
		assertEquals(Set.of(), enabled);
	}
}
