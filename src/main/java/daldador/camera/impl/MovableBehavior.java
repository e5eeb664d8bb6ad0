/*
 * Holds the settings for moving a camera or viewer. These cover walking, ducking, jumping and
 * rotation speeds, mouse sensitivity, world bounds, pitch limits, a movement mode and the AWT key
 * codes bound to each action. Every field has a default and is public, so callers tune behavior by
 * assigning fields directly.
 */
package daldador.camera.impl;

import java.awt.event.KeyEvent;

import daldador.math.Vec3;
import daldador.visibility.BoundingBox;

public class MovableBehavior
{
    public enum CameraMode
    {
        FREE,
        NORMAL,
        TERRAIN
    }

    //Speed
    protected float speedSlowDown = 20.0f;
    /**
     * Per-axis speeds; each slow variant here is exactly half the walk speed on every axis (2.8 to
     * 1.4, 1.0 to 0.5, 4.0 to 2.0).
     */
    public Vec3 walkSpeed = new Vec3(2.8f, 1.0f, 4.0f);
    public Vec3 walkSlowSpeed = new Vec3(1.4f, 0.5f, 2.0f);
    public float rotationSpeed = 360.0f;
    public Vec3 duckSpeed = new Vec3(1.3f, 1.0f, 1.8f);
    public Vec3 duckSlowSpeed = new Vec3(0.5f, 0.5f, 1.0f);
    public float duckHeightFactorSpeed = 1.0f;
    public float minDuckHeightFactor = 0.6f;
    public float jumpStartSpeed = 3.5f;
    public float cameraOffsetSpeed = 1.0f;

    //Camera
    public float cameraOffsetStep = 1.0f;

    //Mouse
    public float mouseSensibility = 4.0f;

    //World
    public BoundingBox bounds =
            new BoundingBox(new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE), new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE));

    /**
     * About plus or minus pi/2 radians, so the X angle can reach straight up or straight down but
     * not past them.
     */
    public float minAngleX = -1.5707964f;
    public float maxAngleX = 1.5707964f;

    //Mode
    public CameraMode mode = CameraMode.FREE;

    //Key
    public int frontKey = KeyEvent.VK_UP;
    public int backKey = KeyEvent.VK_DOWN;
    public int leftKey = KeyEvent.VK_LEFT;
    public int rightKey = KeyEvent.VK_RIGHT;
    public int jumpKey = KeyEvent.VK_SPACE;
    public int duckKey = KeyEvent.VK_CONTROL;
    public int slowKey = KeyEvent.VK_SHIFT;
    public int upKey = KeyEvent.VK_PAGE_UP;
    public int downKey = KeyEvent.VK_PAGE_DOWN;
    /**
     * These are the numeric keypad plus and minus keys, not the main keyboard ones.
     */
    public int viewBackKey = KeyEvent.VK_ADD;
    public int viewFrontKey = KeyEvent.VK_SUBTRACT;

    /**
     * Single letter keys used to switch the camera mode and to toggle mouse control.
     */
    public int cameraModeKey = KeyEvent.VK_D;
    public int mouseControlKey = KeyEvent.VK_C;
}
