/*
 * Hosts a GLApplet in a JFrame, with a stub that serves a fixed map of parameters. It checks that
 * these parameters select JOGL2, the shared GreenScene and DefaultGui, and that the scene draws
 * green. The static latch and region of GreenScene are reset through ApplicationSettingsTest
 * before the applet starts.
 */
package daldador.app;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import daldador.app.ApplicationSettingsTest.GreenScene;

import app.render.DefaultGui;

/**
 * Does the applet host's part: the page's parameters, a frame, init and start. Needs a display:
 * run under xvfb-run (Mesa).
 */
class GLAppletTest
{
	@Test
	void hostedAppletRunsTheSceneNamedByItsParameters() throws Exception
	{
		Map<String, String> parameters = Map.of("renderer", "JOGL2", "glScene", GreenScene.class.getName(),
				"appGui", DefaultGui.class.getName(), "capabilities", "-fsaa=0 -vsync=off");
		GLApplet applet = new GLApplet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// Any name missing from the map yields null, as Map.get returns for a missing key.
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		ApplicationSettingsTest.reset();
		JFrame frame = new JFrame();
		// Adding the applet to the frame, showing the frame, init and start all run in one call on
		// the Swing event thread.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(applet);
			frame.setSize(160, 120);
			frame.setVisible(true);
			applet.init();
			applet.start();
		});
		ApplicationSettingsTest.assertGreen("GLApplet");
		assertEquals("GLCanvas_jogl2", applet.getSceneTarget().getClass().getSimpleName());
		applet.destroy();
		frame.dispose();
	}
}
