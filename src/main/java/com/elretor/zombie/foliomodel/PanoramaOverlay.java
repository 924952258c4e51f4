package com.elretor.zombie.foliomodel;

public class PanoramaOverlay extends Overlay {
	/**
	 * PanoramaOverlay constructor builds an instance of this overlay with a
	 * specified Guid as its ID
	 * 
	 * @param id
	 *            Guid of this overlay
	 */
	public PanoramaOverlay(String id) {
		super(id);
	}

	/**
	 * Limit of the up boundary
	 * 
	 * @category Orientation
	 */
	public float upLimit;

	{
		// All four limits and both rotations default to 0.
		upLimit = 0;
	}

	/**
	 * Limit of the down boundary
	 * 
	 * @category Orientation
	 */
	public float downLimit;

	{
		downLimit = 0;
	}

	/**
	 * Limit of the left boundary
	 * 
	 * @category Orientation
	 */
	public float leftLimit;

	{
		leftLimit = 0;
	}

	/**
	 * Limit of the right boundary
	 * 
	 * @category Orientation
	 */
	public float rightLimit;

	{
		rightLimit = 0;
	}

	/**
	 * Rotation alongside X axis
	 * 
	 * @category Orientation
	 */
	public float rotX;

	{
		rotX = 0;
	}

	/**
	 * Rotation alongside Y axis
	 * 
	 * @category Orientation
	 */
	public float rotY;

	{
		rotY = 0;
	}

	/**
	 * Initial vertical field of view in degrees.
	 * 
	 * @category Zoom
	 */
	public float initialFieldOfView;

	{
		// Starts at 55 degrees, inside the default range of 0 to 100.
		initialFieldOfView = 55;
	}

	/**
	 * Smallest field of view in degrees.
	 * 
	 * @category Zoom
	 */
	public float minFieldOfView;

	{
		minFieldOfView = 0;
	}

	/**
	 * Largest vertical field of view in degrees.
	 * 
	 * @default 100
	 * @category Zoom
	 */
	public float maxFieldOfView;

	{
		maxFieldOfView = 100;
	}

	/**
	 * Renders the panorama in with a flat rectilinear projection rather than a
	 * curved field of view.
	 * 
	 * @default false
	 */
	public boolean useRectilinearFieldOfView;

	{
		useRectilinearFieldOfView = false;
	}

	/**
	 * Six assets for the skybox in order +X, -X, +Y, -Y, +Z, -Z. An array to
	 * the Asset[6]
	 * 
	 * @category Assets
	 */
	public Asset[] portraitAssets;
	public Asset[] landscapeAssets;

	{
		// Each array has six fixed slots, indexed 0 to 5 in the documented +X to -Z order. Each
		// slot stays null until filled.
		portraitAssets = new Asset[6];
		landscapeAssets = new Asset[6];
	}
}
