/*
 * Describes windowed or fullscreen display and an optional screen resolution, and turns them into
 * a DisplayMode for an application. A windowed setting yields a null mode. A fullscreen one yields
 * either the default screen's current mode or the closest listed mode for the requested
 * resolution.
 */
package daldador.app;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import daldador.math.Size;
import daldador.scene.DisplayMode;

import app.render.DisplayModes;

public class DisplaySettings
{
	/**
	 * Defaults to windowed with no resolution, so apply passes a null display mode.
	 */
	public DisplaySettings(){this(false, null);}
	public DisplaySettings(boolean fullscreen, Size screenResolution)
	{
		this.fullscreen = fullscreen;
		this.screenResolution = screenResolution;
	}
	
	public DisplaySettings setFullscreen(boolean fullscreen)
	{
		this.fullscreen = fullscreen;
		return this;
	}
	public boolean isFullscreen()
	{
		return fullscreen;
	}


	public DisplaySettings setScreenResolution(Size screenResolution)
	{
		this.screenResolution = screenResolution;
		return this;
	}
	public Size getScreenResolution()
	{
		return screenResolution;
	}
	
	public final void apply(IApplication app)
	{
		app.setDisplayMode(getDisplayMode());
	}

	private DisplayMode getDisplayMode()
	{
		if(!isFullscreen()) return null;
		else
		{
			final GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			final Size screenResolution = getScreenResolution();
			java.awt.DisplayMode dm;
			if(screenResolution==null) dm = device.getDisplayMode();
			else
			{
				// Asking for 1280x720 while the screen runs at 32 bits and 60 Hz first looks for
				// 1280x720 at 32 bits and 60 Hz. It then searches with -1 for both depth and rate,
				// and finally keeps the current mode.
				java.awt.DisplayMode[] dms = device.getDisplayModes();
				java.awt.DisplayMode dm_current = device.getDisplayMode();
				final int bitDepth = dm_current.getBitDepth();
				final int refreshRate = dm_current.getRefreshRate();

				//Exact config mode
				dm = DisplayModes.findDisplayMode(dms, screenResolution.getWidth(), screenResolution.getHeight(), bitDepth, refreshRate);
				//Simple resolution mode
				if(dm==null) dm = DisplayModes.findDisplayMode(dms, screenResolution.getWidth(), screenResolution.getHeight(), -1, -1);

				if(dm==null) dm = dm_current;
			}
			
			// The chosen AWT mode is copied into the engine's own DisplayMode type.
			return new DisplayMode(dm.getWidth(), dm.getHeight(), dm.getBitDepth(), dm.getRefreshRate());
		}
	}
	
	
	private boolean fullscreen;
	private Size screenResolution;
}
