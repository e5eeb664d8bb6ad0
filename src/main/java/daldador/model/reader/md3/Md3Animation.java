/*
 * Names MD3 character animations and gives static helpers that find a character's part models by
 * name and start a named animation on one of them. applyAnimation finds the part through
 * ModelUtil.getModel, then scans that part's animations for one whose name equals the enum
 * constant's name and sets it on the part's animation context. It returns false when the part is
 * missing or no animation matches.
 */
package daldador.model.reader.md3;

import daldador.animation.Animation;
import daldador.model.Model;
import daldador.model.util.ModelUtil;

public enum Md3Animation {

	BOTH_DEATH1,
	BOTH_DEAD1,
	BOTH_DEATH2,
	BOTH_DEAD2,
	BOTH_DEATH3,
	BOTH_DEAD3,
	TORSO_GESTURE,
	TORSO_ATTACK,
	TORSO_ATTACK2,
	TORSO_DROP,
	TORSO_RAISE,
	TORSO_STAND,
	TORSO_STAND2,
	LEGS_WALKCR,
	LEGS_WALK,
	LEGS_RUN,
	LEGS_BACK,
	LEGS_SWIM,
	LEGS_JUMP,
	LEGS_LAND,
	LEGS_JUMPB,
	LEGS_LANDB,
	LEGS_IDLE,
	LEGS_IDLECR,
	LEGS_TURN;
	
	/**
	 * These part names equal the model names Md3Reader gives the head, upper, lower and weapon
	 * models, which is how the lookups find them.
	 */
	protected static final String BONE_HEAD = "head";
	protected static final String BONE_UPPER = "upper";
	protected static final String BONE_LOWER = "lower";
	protected static final String BONE_WEAPON = "weapon";
	
	/**
	 * The tag names equal the literal strings Md3Reader passes to attachTag.
	 */
	protected static final String TAG_TORSO = "tag_torso";
	protected static final String TAG_HEAD = "tag_head";
	protected static final String TAG_WEAPON = "tag_weapon";
	
	private Md3Animation() {
	}
	
	/**
	 * Torso animations go to the "upper" part and leg animations to the "lower" part.
	 */
	public static boolean setTorsoAnimation(Model model, Md3Animation animation) {
		return applyAnimation(model, BONE_UPPER, animation);
	}
	
	public static boolean setLegsAnimation(Model model, Md3Animation animation) {
		return applyAnimation(model, BONE_LOWER, animation);
	}
	
	private static boolean applyAnimation(Model model, String bone, Md3Animation animation) {
		Model modelBone = ModelUtil.getModel(model, bone);
	
		if(modelBone != null) {
			Animation anim = null;
			for(int j = 0; j < modelBone.getNumAnimations(); j++) {
				anim = modelBone.getAnimation(j);
				// toString returns the constant name, so LEGS_IDLE only matches an animation named
				// exactly "LEGS_IDLE"; the comparison is case-sensitive.
				if(anim.name.equals(animation.toString())) {
					modelBone.getAnimationContext().setAnimation(anim);
					return true;
				}
			}
		}
	
		// Reached when the part is absent or no animation name matched.
		return false;
	}
		
	public static Model getHead(Model model) {
		return ModelUtil.getModel(model, BONE_HEAD);
	}
	
	public static Model getUpper(Model model) {
		return ModelUtil.getModel(model, BONE_UPPER);
	}
	
	public static Model getLower(Model model) {
		return ModelUtil.getModel(model, BONE_LOWER);
	}
	
	public static Model getWeapon(Model model) {
		return ModelUtil.getModel(model, BONE_WEAPON);
	}
}
