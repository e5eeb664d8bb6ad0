package daldador.opengl;

import daldador.util.FastVector;

/**
 * OpenGL driver names
 */
public enum GLApiName
{
	ANDROID,	// Android OpenGL ES
	JOGL2,		// Java OpenGL 2
	LWJGL,		// Lightweight Java Game Library
	SOFT,		// Software driver
	JSR231,		// Java Specification Request #231
	JOGL1,		// Java OpenGL
	GL4JAVA;

	/* List all opengl name available on the current device */
	public static FastVector<GLApiName> getApiAvailables()
	{
		// Drivers are detected by whether a known class can be loaded. The list follows the order
		// of these probes, not the enum order.
		FastVector<GLApiName> apis = new FastVector<GLApiName>();

		/* Check OS/SDK */
		try {
			Class.forName("org.lwjgl.opengl.GL11");
			apis.add(LWJGL);
		}
		catch(ClassNotFoundException ex) {}

		// JSR231 is probed only when the JOGL2 class is absent, so the two are never both listed.
		boolean isJsr231Temp = false;
		try {
			Class.forName("javax.media.opengl.GL2");
			apis.add(JOGL2);
		}
		catch(ClassNotFoundException ex) {
			isJsr231Temp = true;
		}

		/* Check method */
		try {
			Class.forName("daldador.opengl.soft.SoftApi");
			apis.add(SOFT);
		}
		catch(ClassNotFoundException ex) {}

		/* Check SDK */
		final boolean isJsr231 = isJsr231Temp;
		if(isJsr231)
		{
			try {
				Class.forName("javax.media.opengl.GL");
				apis.add(JSR231);
			}
			catch(ClassNotFoundException ex) {}
		}

		try {
			Class.forName("net.java.games.jogl.GL");
			apis.add(JOGL1);
		}
		catch(ClassNotFoundException ex) {}

		try {
			Class.forName("gl4java.GLFunc");
			apis.add(GL4JAVA);
		}
		catch(ClassNotFoundException ex) {}

		try {
			Class.forName("android.opengl.GLES10");
			apis.add(ANDROID);
		}
		catch(ClassNotFoundException ex) {}

		return apis;
	}

	public static boolean isSupported(GLApiName api)
	{
		// The probes run again on every call, and nothing is cached.
		FastVector<GLApiName> apis = getApiAvailables();
		for(GLApiName currentApi : apis)
		{
			if(currentApi == api) {
				return true;
			}
		}
		return false;
	}
}
