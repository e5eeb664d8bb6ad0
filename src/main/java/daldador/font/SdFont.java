/*
 * A BmfFont variant that always passes true as the last constructor argument; the theme is null
 * unless the font is built from a UI.
 */
package daldador.font;

import daldador.io.Stream;
import daldador.model.asset.AssetManager;
import daldador.ui.UI;

public class SdFont extends BmfFont {

	public SdFont(AssetManager assets, Stream stream) {
		super(assets, null, stream, true);
	}
	
	public SdFont(UI ui, Stream stream) {
		super(ui.getAssets(), ui.getTheme(), stream, true);
	}
	
}
