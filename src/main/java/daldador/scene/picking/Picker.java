/*
 * Finds which objects lie under a screen point or rectangle by color-buffer picking.
 * processPicking first asks pickEvent whether to pick at all. It then limits drawing to a scissor
 * box around the picking area, clears that box, and lets renderObjects draw each object in the
 * flat color returned by getColorId. Finally it reads the pixels back, maps each color to its
 * object, and reports through processPicked or pickMissed. colorIds and colorCounter last for one
 * pass: the counter is reset before rendering and the map is cleared after readback, so ids mean
 * nothing outside renderObjects.
 */
package daldador.scene.picking;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import daldador.math.Area;
import daldador.math.Color4;
import daldador.math.MathFunc;
import daldador.memory.BufferPool;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.scene.SceneView;

public abstract class Picker {
	
	/**
	 * When true, read-back colors are masked to 0xF0F0F0 before lookup, which can only match ids
	 * up to 4095, since only those keep all their bits in the top four bits of each channel.
	 */
	public static boolean android = false;
	
	private final HashMap<Object, Integer> colorIds = new HashMap<Object, Integer>();
	private int colorCounter;
	private int backgroundColor;
	
	private boolean clearDepth = true;
	
	private int pickAccuracy = 1;
	public final void setPickAccuracy(int accuracy) {
		this.pickAccuracy = MathFunc.max(accuracy, 1);
	}
	public final int getPickAccuracy() {
		return this.pickAccuracy;
	}
	
	public abstract boolean pickEvent(IGLApi api, PickingEvent event, Area pickingArea);
	public abstract void renderObjects(IGLApi api, SceneView view);
	public abstract void processPicked(IGLApi api, PickingEvent event, Area pickingArea, Object pickedObject, HashSet<Object> pickedObjects);
	public abstract void pickMissed(IGLApi api, PickingEvent event, Area pickingArea);
	
	
	/**
	 * Returns the cached color, else scatters the next counter value so low ids fill the top bits
	 * of each channel first: bits 0-11 go to the top four bits of red, green and blue, bits 12-15
	 * to the next bit down, and bits 16-23 to the lowest bits. For example id 17 gives red 0x10
	 * and green 0x10, color 0x001010, with red in the low byte as processPicking rebuilds it.
	 */
	public final int getColorId(Object object) {
		Integer result;
		if((result = colorIds.get(object)) != null)
			return result;
		
		// Spread the counter bits over the high bits of each channel, skipping colors matching the background
		int id, r, g, b, color;
		// An id whose color equals the background under the 4-4-4, 5-5-5, 5-6-5 or 8-8-8 channel
		// masks is skipped, so an object never reads back as background on a lower-precision
		// framebuffer.
		do {
			id = ++colorCounter;
			r = (id & 15) << 4;
			g = (id & 240) << 8;
			b = (id & 3840) << 12;
			
			color = r | g | b;
			if(id > 4095) {
				r = (id & 4096) >>> 9;
				g = (id & 8192) >>> 2;
				b = (id & 16384) << 5;
				color |= r | g | b;
			}
			if(id > 32767) {
				b = (id & 32768) >>> 5;
				color |= b;
			}
			if(id > 65535) {
				r = (id & 458752) >>> 16;
				g = (id & 1572864) >>> 11;
				b = (id & 14680064) >>> 5;
				color |= r | g | b;
			}
			
		} while(color == (backgroundColor & 0xF0F0F0) || color == (backgroundColor & 0xF8F8F8) || color == (backgroundColor & 0xF8FCF8) || color == (backgroundColor & 0xFFFFFF));
		
		int colorId = color;
		colorIds.put(object, colorId);
		return colorId;
	}
	
	private final Object getObjectByColorId(int colorId) {
		for(Map.Entry<Object, Integer> entry : colorIds.entrySet())
			if(entry.getValue().intValue() == colorId)
				return entry.getKey();
		return null;
	}
	
	public final void processPicking(IGLApi api, SceneView view, PickingEvent event, Area pickingArea) {
		IGL gl = api.getGL();
		GLc glc = gl.getGLc();
		
		if(!pickEvent(api, event, pickingArea)) return;
		
		// The box is centred on the area's point, and an empty area falls back to a pickAccuracy
		// square; accuracy 3 at (10,20) reads x 9..11 and y 19..21.
		int width = pickingArea.getWidth() <= 0 ? pickAccuracy : pickingArea.getWidth();
		int height = pickingArea.getHeight() <= 0 ? pickAccuracy : pickingArea.getHeight();
		int x = pickingArea.getX() - width/2;
		int y = pickingArea.getY() - height/2;
		
		// Dithering and multisampling can change pixel colors so they no longer equal an assigned
		// id; each is re-enabled afterwards only if it was on.
		boolean ditherEnabled = gl.glIsEnabled(IGL.GL_DITHER);
		if(ditherEnabled) gl.glDisable(IGL.GL_DITHER);
		boolean multisampleEnabled = gl.glIsEnabled(IGL.GL_MULTISAMPLE);
		if(multisampleEnabled) gl.glDisable(IGL.GL_MULTISAMPLE);
		gl.glEnable(IGL.GL_SCISSOR_TEST);
		gl.glScissor(x, y, width, height);
		FloatBuffer buffer = BufferPool.useFloatBuffer(16);
		gl.glGetFloat(IGL.GL_CLEAR_COLOR_VALUE, buffer);
		backgroundColor = Color4.floatToInt(buffer.get(0), buffer.get(1), buffer.get(2), 0);
		gl.glClear(clearDepth ? IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT : IGL.GL_COLOR_BUFFER_BIT);
		colorCounter = 0;
		renderObjects(api, view);
		glc.setColor(1, 1, 1, 1);
		gl.glDisable(IGL.GL_SCISSOR_TEST);
		if(multisampleEnabled) gl.glEnable(IGL.GL_MULTISAMPLE);
		if(ditherEnabled) gl.glEnable(IGL.GL_DITHER);
		
		// Area and Drag collect every object seen in the box and skip the depth read; other events
		// keep only the object at the nearest depth.
		boolean processPickedOnce = event == PickingEvent.Area || event == PickingEvent.Drag;
		
		Object pickedObject = null;
		HashSet<Object> pickedObjects = new HashSet<Object>();
		BufferPool.push();
		ByteBuffer pixels = BufferPool.useByteBuffer(4*width*height);
		gl.glReadPixels(x, y, width, height, IGL.GL_RGBA, IGL.GL_UNSIGNED_BYTE, pixels);
		
		FloatBuffer depths = null;
		if(!processPickedOnce) {
			depths = BufferPool.useFloatBuffer(width*height);
			gl.glReadPixels(x, y, width, height, IGL.GL_DEPTH_COMPONENT, IGL.GL_FLOAT, depths);
		}
		
		float lowestDepth = Float.MAX_VALUE;
		int position, off;
		for(int j=0 ; j<height ; ++j)
			for(int i=0 ; i<width ; ++i) {
				position = i + j*width;
				
				float depth = processPickedOnce ? 0 : depths.get(position);
				// Only a strictly smaller depth replaces the pick, so among equal depths the first
				// pixel in row order wins.
				if((!processPickedOnce) && !(depth < lowestDepth)) continue;
				
				off = position << 2;
				byte r = pixels.get(off++);
				byte g = pixels.get(off++);
				byte b = pixels.get(off);
				
				int color = (r & 0xFF) | ((g & 0xFF) << 8) | ((b & 0xFF) << 16);
				
				// Keep only the 4 high bits of each channel
				if(android) color &= 0xF0F0F0;
				
				Object object = getObjectByColorId(color);
				if(object != null) {
					if(processPickedOnce)
						pickedObjects.add(object);
					
					pickedObject = object;
					lowestDepth = depth;
				}
			}
		
		BufferPool.pop();
		
		// Cleared before the callbacks run, so the next pass starts empty; the callbacks get
		// objects, not ids.
		colorIds.clear();
		if(pickedObject == null)
			pickMissed(api, event, pickingArea);
		else {
			if(!processPickedOnce)
				pickedObjects.add(pickedObject);
			processPicked(api, event, pickingArea, pickedObject, pickedObjects);
		}
	}
	
}
