/*
 * Writes each material of a model as a Wavefront MTL text block into the given stream. write opens
 * the stream, reports the access to the settings, passes the materials to write_material in list
 * order and closes the writer in every case. write_material emits a fixed illumination model, an
 * optional transparency, the ambient, diffuse and specular colours, the shininess and one line per
 * named texture map, then a blank separator line.
 */
package app.render;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.writer.ModelWriterSettings;
import daldador.model.writer.obj.ObjWriter;

public final class MtlWriter {
	public static void write(ModelWriterSettings settings, Model model, Stream stream) throws IOException {
		BufferedWriter mtlWriterBuffer = null;
		try {
			// With no charset given, OutputStreamWriter encodes material and map names in the
			// platform default charset.
			mtlWriterBuffer = new BufferedWriter(new OutputStreamWriter(stream.openOut()));
			// Access is reported only after openOut succeeded; if openOut throws,
			// fireStreamAccess_ is skipped and nothing is closed, because mtlWriterBuffer is still
			// null.
			settings.fireStreamAccess_(stream);

			// Mtl
			for(Material material : model.materials) {
				write_material(mtlWriterBuffer, material);
			}
		} finally {
			if(mtlWriterBuffer != null) {
				// Closing the BufferedWriter flushes it and closes the wrapped stream, even when
				// writing a material threw.
				mtlWriterBuffer.close();
			}
		}
	}

	private static void write_material(final BufferedWriter writerBuffer, final Material material) throws IOException {
		// The US locale keeps '.' as the decimal separator, so a reader of the file never sees
		// commas inside numbers.
		final Locale usLocale = Locale.US;

		// new mtl
		writerBuffer.write(String.format(usLocale, "%s %s", "newmtl", ObjWriter.formatMaterialName(material)));
		writerBuffer.newLine();

		// Illumination mode
		writerBuffer.write(String.format(usLocale, "%s %d", "illum", 2));
		writerBuffer.newLine();

		// Opaque materials get no Tr line; otherwise the stored value is inverted, so a
		// transparency of 0.25 writes "Tr 0.750000", since %f prints six decimals.
		if(material.getTransparency()!=0f) {
			writerBuffer.write(String.format(usLocale, "%s %f", "Tr", 1f-material.getTransparency()));
			writerBuffer.newLine();
		}
		
		writerBuffer.write(String.format(usLocale, "%s %f %f %f", "Ka", material.ambient.getR(), material.ambient.getG(), material.ambient.getB()));
		writerBuffer.newLine();
		writerBuffer.write(String.format(usLocale, "%s %f %f %f", "Kd", material.diffuse.getR(), material.diffuse.getG(), material.diffuse.getB()));
		writerBuffer.newLine();
		writerBuffer.write(String.format(usLocale, "%s %f %f %f", "Ks", material.specular.getR(), material.specular.getG(), material.specular.getB()));
		writerBuffer.newLine();
		writerBuffer.write(String.format(usLocale, "%s %f", "Ns", material.getShininess()));
		writerBuffer.newLine();

		for(Map map : material.maps) {
			Map texture = map;
			final String name;
			// Maps whose name is null are skipped completely.
			if((name=texture.getName())!=null) {
				switch (texture.type) {
				case Diffuse:
					writerBuffer.write(String.format(usLocale, "%s %s", "map_Kd", name));
					writerBuffer.newLine();
					break;
				case Specular:
					writerBuffer.write(String.format(usLocale, "%s %s", "map_Ks", name));
					writerBuffer.newLine();
					break;
				case Normal:
					writerBuffer.write(String.format(usLocale, "%s %s", "map_bump", name));
					writerBuffer.newLine();
					break;
				case Diffuse2:
					writerBuffer.write(String.format(usLocale, "%s %s", "map_Kd2", name));
					writerBuffer.newLine();
					break;
				case Opacity:
					writerBuffer.write(String.format(usLocale, "%s %s", "map_opacity", name));
					writerBuffer.newLine();
					break;
				case Height:
					writerBuffer.write(String.format(usLocale, "%s %s", "map_height", name));
					writerBuffer.newLine();
					break;
				case Reflect:
					writerBuffer.write(String.format(usLocale, "%s %s", "refl", name));
					writerBuffer.newLine();
					break;
				case Refract:
					writerBuffer.write(String.format(usLocale, "%s %s", "refract", name));
					writerBuffer.newLine();
					break;
				// Glossiness and Shininess maps produce no line, and a map type matching no case
				// also writes nothing, because the switch has no default.
				case Glossiness:
				case Shininess:
					break;
				}
			}
		}
		// The trailing blank line ends the block, so consecutive newmtl entries stay separated.
		writerBuffer.newLine();
	}
}
