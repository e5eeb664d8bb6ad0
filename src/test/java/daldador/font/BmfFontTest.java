/*
 * Reads a bitmap font description written to a temporary file with one page image and two glyphs.
 * It checks that the page becomes a texture, the bold flag, text measurement on one and two lines
 * and with a given width, and how anchors place a text area. It then reads the same file as a
 * distance-field font. load polls until loading ends either way, then requires success.
 */
package daldador.font;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.engine.WorkerQueue;
import daldador.io.Stream;
import daldador.model.asset.AssetManager;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;

class BmfFontTest
{
	/**
	 * Polls every 5 ms and stops on load or failure; the assertion turns a failed load into a test
	 * failure.
	 */
	static BmfFont load(BmfFont font) throws InterruptedException
	{
		while(!font.isLoaded() && !font.isFailed()) Thread.sleep(5);
		assertTrue(font.isLoaded());
		return font;
	}

	@Test
	void readsMeasuresAndAnchorsText(@TempDir Path dir) throws Exception
	{
		// Installs a WorkerQueue as the engine worker before any font is created.
		BonzaiEngine.get().setWorker(new WorkerQueue());
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		// The 16 by 16 grey image is the page the file names as "p.png", found next to the .fnt
		// file.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY), "png", dir.resolve("p.png").toFile());
		Path fnt = dir.resolve("f.fnt");
		Files.writeString(fnt, "info face=\"T\" size=10 bold=1\ncommon lineHeight=12 base=8\npage id=0 file=\"p.png\"\n"
			+ "char id=65 x=0 y=0 width=5 height=8 xoffset=1 yoffset=0 xadvance=7\n"
			+ "char id=66 x=6 y=0 width=4 height=10 xoffset=0 yoffset=2 xadvance=6\n");
		BmfFont font = load(new BmfFont(assets, new Stream(fnt.toString())));
		assertNotNull(assets.textures.getTextureSw(assets.textures.getTexture("font-bmf:" + dir.resolve("p.png"))));
		assertTrue(font.isBold());

		TextSize size = font.getTextSize(new TextSize(0, 0, 0, 0), "AB", -1);
		assertEquals(6 + 4, size.getWidth());
		// Base is 8 and glyph B reaches from yoffset 2 down to 2 + 10 = 12, which is 4 below the
		// base, so the height is 8 + 4.
		assertEquals(8 + 4, size.getHeight());
		assertEquals(4, size.getHeightUnderBaseLine());
		TextSize lines = font.getTextSize(new TextSize(0, 0, 0, 0), "A\nB", -1);
		assertEquals(5, lines.getWidth());
		// Two lines: first base 8, plus lineHeight 12, plus the 4 that B hangs below its base.
		assertEquals(8 + 12 + 4, lines.getHeight());
		// With 20 as the third argument the reported width is 20, not the measured 10 that -1
		// gives.
		assertEquals(20, font.getTextSize(new TextSize(0, 0, 0, 0), "AB", 20).getWidth());

		TextArea area = new TextArea(0, 0, 0, 0, 0, 0);
		Anchor.TopLeft.getTextArea(area, size);
		// For the size above (height 12, 4 under the baseline) TopLeft gives y = -12 + 4 = -8.
		assertEquals(-12 + 4, area.getY());
		Anchor.Center.getTextArea(area, size);
		// Center shifts x by half the width of 10.
		assertEquals(-5, area.getX());

		// The distance-field font reads the same file with its glyph offsets going up.
		BmfFont sd = load(new SdFont(assets, new Stream(fnt.toString())));
		assertEquals(8 + 2, sd.getTextSize(new TextSize(0, 0, 0, 0), "AB", -1).getHeight());
	}
}
