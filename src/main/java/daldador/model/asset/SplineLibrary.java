/*
 * Registers splines under string keys; all lookup and removal behaviour comes from AssetRegistry.
 */
package daldador.model.asset;

import java.util.Map;

import daldador.spline.Spline;

import app.render.AssetRegistry;

public class SplineLibrary extends AssetRegistry<String, Spline> {

	public SplineLibrary(){
		super();
	}
	public SplineLibrary(Map<String, Spline> splines){
		super(splines);
	}
	
}
