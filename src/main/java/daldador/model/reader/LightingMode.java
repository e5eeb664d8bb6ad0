/*
 * Lighting options for readers. postProcess turns lighting on for every value except None.
 */
package daldador.model.reader;

public enum LightingMode {
	None,
	PerFace,
	PerVertex,
	SmoothGroup,
	SmoothAngle,
	SmoothGroupAndAngle,
	
	Default,
}
