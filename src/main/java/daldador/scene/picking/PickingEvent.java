/*
 * Pointer actions that can start a pick; Picker gathers every hit only for Area and Drag.
 */
package daldador.scene.picking;

public enum PickingEvent {
	None,
	
	LeftPress,
	RightPress,
	LeftClick,
	RightClick,
	DoubleLeftClick,
	DoubleRightClick,
	Drag,
	Area,
	Move
}
