/*
 * Reads MD3 files either straight into the model or, in character mode, as a character built from
 * separate lower, upper and head files with optional weapon and animation config. Character file
 * names are derived from the stream name, quality name and skin name. The parts are read through
 * app.render.Md3Reader into one shared tag map that attachTag later uses to chain head onto upper
 * and upper onto lower, and only lower is added to the model. An optional -90 degree X rotation
 * and postProcess apply to both modes.
 */
package daldador.model.reader.md3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

public final class Md3Reader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		// Back-face culling is enabled on the model before any part is read.
		model.setCullBackFace(true);
		app.render.Md3Reader render = new app.render.Md3Reader(settings);
	
		if(settings.character) {
			//Character made of lower, upper and head parts
			String location = Stream.appendsSeparator(render.settings.stream.getLocation());
			String name = render.settings.stream.getName();
			String qualityName = render.settings.qualityName;
			String skinName = render.settings.skinName;
	
			String extension = new Stream(name).getExtension();
			// A name without extension defaults to "md3"; otherwise the extension is cut at the
			// last dot, so "sarge.md3" gives "sarge".
			if(extension.equals("")) {
				extension = "md3";
			} else {
				name = name.substring(0, name.lastIndexOf("."));
			}
			String skinExtension = new Stream(skinName).getExtension();
			if(skinExtension.equals("")) {
				skinExtension = "skin";
			} else {
				skinName = skinName.substring(0, skinName.lastIndexOf("."));
			}
	
			// Underscores are added only before non-empty pieces, so empty names leave no stray
			// separators.
			if(!name.equals("")) {
				name = name + "_";
			}
			if(qualityName == null) {
				qualityName = "";
			} else if(!qualityName.equals("")) {
				qualityName = "_" + qualityName;
			}
			if(skinName == null) {
				skinName = "";
			} else if(!skinName.equals("")) {
				skinName = "_" + skinName;
			}
	
			// With name "sarge", quality "1", skin "red" and extension "md3", lowerFile is
			// "sarge_lower_1.md3" and lowerSkin is location plus "sarge_lower_red.skin"; model
			// files stay relative and are joined with location by Stream.
			String lowerFile = name + "lower" + qualityName + "." + extension;
			String upperFile = name + "upper" + qualityName + "." + extension;
			String headFile = name + "head" + qualityName + "." + extension;
			String lowerSkin = location + name + "lower" + skinName + "." + skinExtension;
			String upperSkin = location + name + "upper" + skinName + "." + skinExtension;
			String headSkin = location + name + "head" + skinName + "." + skinExtension;
	
			Model head = new Model(model.assets);
			head.name = "head";
			Model upper = new Model(model.assets);
			upper.name = "upper";
			Model lower = new Model(model.assets);
			lower.name = "lower";
	
			// One map collects tags from all three reads, so every readMd3 must finish before any
			// attachTag looks tags up.
			HashMap tags = new HashMap<>();
			render.readMd3(head, new Stream(location, headFile), tags);
			render.readMd3(upper, new Stream(location, upperFile), tags);
			render.readMd3(lower, new Stream(location, lowerFile), tags);
	
			render.loadSkins(lower, lowerSkin, qualityName);
			render.loadSkins(upper, upperSkin, qualityName);
			render.loadSkins(head, headSkin, qualityName);
	
			if(render.settings.animated) {
				// For name "sarge" this opens location plus "sarge_animation.cfg"; the stream is
				// closed even if parsing fails.
				Stream animationStream = new Stream(location + name + "animation.cfg");
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(animationStream.open()));
					render.settings.fireStreamAccess_(animationStream);
					// Animation ranges are applied only to the upper and lower parts.
					app.render.Md3Reader.readAnimationConfig(reader, upper, lower);
				} finally {
					animationStream.close();
				}
			}
	
			// Lower is the root: upper hangs at tag_torso and head hangs from upper at tag_head.
			render.attachTag(lower, upper, "tag_torso", tags);
			render.attachTag(upper, head, "tag_head", tags);
			model.addChild(lower);
	
			//Optional weapon
			Model weapon = null;
			if(render.settings.weaponStream != null) {
				weapon = new Model(model.assets);
				weapon.name = "weapon";
				try {
					render.settings.registerPath(model.assets, render.settings.weaponStream.getLocation());
					render.readMd3(weapon, render.settings.weaponStream, tags);
					// Weapon skins come from the weapon file's path with its extension replaced by
					// "shader".
					render.loadSkinFile(weapon, render.settings.weaponStream.withExtension("shader").getPath());
					render.attachTag(upper, weapon, "tag_weapon", tags);
				} catch(Throwable e) {
					// Any weapon failure is logged and the character loads without it; weapon
					// becomes null so the md3 flag below is skipped.
					Log.printStack(e);
					weapon = null;
				}
			}
	
			if(render.settings.animated) {
				// Default animations are set by the part names "lower" and "upper" given above.
				Md3Animation.setLegsAnimation(model, Md3Animation.LEGS_IDLE);
				Md3Animation.setTorsoAnimation(model, Md3Animation.TORSO_STAND);
				head.md3 = true;
				upper.md3 = true;
				lower.md3 = true;
				if(weapon != null) {
					weapon.md3 = true;
				}
			}
		} else {
			// Single-file mode passes no tag map.
			render.readMd3(model, stream, null);
		}
	
		//Rotate -90 degrees around X
		if(BonzaiEngine.get().isReaderMd3SwapPosition()) {
			Transform trans = new Transform();
			trans.setRotation(new Quat().setAxisAngle(Vec3.axisX, -1.5707964F));
			model.transform(trans);
		}
	
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// The check ignores case and only needs the extension to end with "MD3".
		return settings.getFormatExtension().toUpperCase().endsWith("MD3");
	}
}
