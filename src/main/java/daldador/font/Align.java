/*
 * Enumerates four alignment choices: left, center, right and justify.
 */
package daldador.font;

public enum Align
{
	Left,
	Center,
	Right,
	Justify;
}
