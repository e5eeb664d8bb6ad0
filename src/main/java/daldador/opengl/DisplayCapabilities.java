package daldador.opengl;

/**
 * Requested display and framebuffer settings. The defaults are 24 depth bits, 8 bits per color
 * channel, and no alpha, stencil, accumulation or multisampling.
 */
public final class DisplayCapabilities
{
	/**
	 * glApiVersion stays 0 until it is set. It uses the form major * 10 + minor, so 2.1 is stored
	 * as 21.
	 */
	private boolean glesApi = false;
	private int glApiVersion = 0;
	private boolean forceVSync = true;
	private boolean vsync = true;
	private int numDepthBits = 24;
	private int numRedBits = 8;
	private int numGreenBits = 8;
	private int numBlueBits = 8;
	/**
	 * numAlphaBits and opaque are independent: setting one never changes the other.
	 */
	private int numAlphaBits = 0;
	private int numStencilBits = 0;
	private int numAccumRedBits = 0;
	private int numAccumGreenBits = 0;
	private int numAccumBlueBits = 0;
	private int numAccumAlphaBits = 0;
	private int numSamples = 0;
	private boolean hardwareAcceleration = true;
	private boolean opaque = true;

	/* Constructors */
	public DisplayCapabilities()
	{
	}

	/* This will set the optional flags that OpenGLES flags and defaults to safe values. */
	public final void setDefaultOpenGLEs()
	{
		// Only the color and depth bits change here, to 5/6/5 color and 16 depth. glesApi and
		// every other field keep their values.
		numRedBits = 5;
		numGreenBits = 6;
		numBlueBits = 5;
		numDepthBits = 16;
	}

	/* This sets the vertical sync mode. By default it is set to true */
	public final void setVSyncMode(boolean forceVSync, boolean vsyncMode)
	{
		this.forceVSync = forceVSync;
		// When forceVSync is false, vsync keeps its previous value. For example,
		// setVSyncMode(true, false) followed by setVSyncMode(false, true) leaves vsync false.
		if(this.forceVSync)
		{
			this.vsync = vsyncMode;
		}
	}

	/* Returns true if the implementation is Open GL ES */
	public final boolean isGLEsApi() { return glesApi; }

	/* Sets the boolean to select if its Open GL or Open GL ES */
	public final void setGLEsApi(boolean state) { glesApi = state; }

	/*  Returns the OpenGL api version */
	public final int getGLApiVersion() { return glApiVersion; }
	/*  Set the Open GL api version in format major * 10 + minor will return.
		ie: 3.0 should be set as 30, 2.5 should be set as 25 */
	public final void setGLApiVersion(int version) { glApiVersion = version; };

	/* Returns the number of bits count of the depth buffer */
	public final int getNumDepthBits() { return numDepthBits; }
	/* Set the number of bits of the depth buffer. */
	public final void setNumDepthBits(int numBits) { numDepthBits = numBits; }

	/* Returns the number of bits count of the stencil buffer */
	public final int getNumStencilBits() { return numStencilBits; }
	/* Set the number of bits of the stencil buffer. */
	public final void setNumStencilBits(int numBits) { numStencilBits = numBits; }

	/* Returns the number of bits count of the red buffer */
	public final int getNumRedBits() { return numRedBits; }
	/* Set the number of bits of the red buffer. */
	public final void setNumRedBits(int numBits) { numRedBits = numBits; }

	/* Returns the number of bits count of the green buffer */
	public final int getNumGreenBits() { return numGreenBits; }
	/* Set the number of bits of the green buffer. */
	public final void setNumGreenBits(int numBits) { numGreenBits = numBits; }

	/* Returns the number of bits count of the blue buffer */
	public final int getNumBlueBits() { return numBlueBits; }
	/* Set the number of bits of the blue buffer. */
	public final void setNumBlueBits(int numBits) { numBlueBits = numBits; }

	/* Returns the number of bits count of the alpha buffer */
	public final int getNumAlphaBits() { return numAlphaBits; }
	/* Set the number of bits of the alpha buffer. */
	public final void setNumAlphaBits(int numBits) { numAlphaBits = numBits; }

	/* Returns the number of bits count of the accumulation red buffer */
	public final int getNumAccumRedBits() { return numAccumRedBits; }
	/* Set the number of bits of the accumulation red buffer. */
	public final void setNumAccumRedBits(int numBits) { numAccumRedBits = numBits; }

	/* Returns the number of bits count of the accumulation green buffer */
	public final int getNumAccumGreenBits() { return numAccumGreenBits; }
	/* Set the number of bits of the accumulation green buffer. */
	public final void setNumAccumGreenBits(int numBits) { numAccumGreenBits = numBits; }

	/* Returns the number of bits count of the accumulation blue buffer */
	public final int getNumAccumBlueBits() { return numAccumBlueBits; }
	/* Set the number of bits of the accumulation blue buffer. */
	public final void setNumAccumBlueBits(int numBits) { numAccumBlueBits = numBits; }

	/* Returns the number of bits count of the accumulation alpha buffer */
	public final int getNumAccumAlphaBits() { return numAccumAlphaBits; }
	/* Set the number of bits of the accumulation alpha buffer. */
	public final void setNumAccumAlphaBits(int numBits) { numAccumAlphaBits = numBits; }

	/* Returns the number of samples and modes for the multi sampling system. */
	public final int getNumSamples() { return numSamples; }
	/* Set the number of samples and modes for multi sampling system. */
	public final void setNumSamples(int numSamples) { this.numSamples = numSamples; }

	/* Return true if the hardware acceleration option is on, false otherwise */
	public final boolean getHardwareAcceleration() { return hardwareAcceleration; }
	/* Set true to enable hardware acceleration, false to disable */
	public final void setHardwareAcceleration(boolean state) { hardwareAcceleration = state; }

	/* Set true to disable the alpha channel in the back buffer, false to enable it */
	public final void setOpaque(boolean state) { opaque = state; }

	/* Return true if the back buffer hasn't an alpha channel, false otherwise */
	public final boolean isOpaque() { return opaque; }

	/**
	 * Read isVSync together with this flag, because vsync is only updated while forcing is on.
	 */
	public final boolean isForceVSync() { return forceVSync; }

	public final boolean isVSync() { return vsync; }
}
