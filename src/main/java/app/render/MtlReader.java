/*
 * Reads an MTL text stream line by line and merges the materials it describes into a Model's
 * material list. All statements go into one MtlMaterialBuilder, which is flushed into the model
 * whenever a new material starts and once more at end of input, and then reset. Texture statements
 * become Map entries whose textures come from the settings field, so settings must be set before
 * parse reaches any map line. Colour and scalar values are copied to the material only when they
 * were given and the illumination value allows them.
 */
package app.render;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;

import daldador.io.ParserUtils;
import daldador.math.Color3;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.material.Map.MapType;
import daldador.model.material.MapList;
import daldador.model.material.Material;
import daldador.model.reader.ModelReaderSettings;

public final class MtlReader {
    /**
     * Supplies createTexture for every map line; parse dereferences it without checking for null.
     */
    public ModelReaderSettings settings;

    public final void parse(Model model, BufferedReader input) throws IOException {
        String line = "";
        AssetManager manager = model.assets;
        MtlMaterialBuilder materialBuilder = new MtlMaterialBuilder();

        while ((line = input.readLine()) != null) {
            StringTokenizer tok;
            // Blank lines produce no token and are skipped.
            if ((tok = new StringTokenizer(line)).hasMoreElements()) {
                String cmd = tok.nextToken();
                // The flush writes out the previous material before the new name is taken. On the
                // first newmtl the builder has no name yet, so nothing is added.
                if (cmd.startsWith("newmtl")) {
                    materialBuilder.applyToModel(model);
                    materialBuilder.name = ModelReaderSettings.materialName(tok.nextToken());
                } else {
                    if (cmd.startsWith("#")) {
                        continue;
                    }

                    if (cmd.equals("Tf")) {
                        parseColor(tok);
                    } else if (cmd.equals("Ka")) {
                        materialBuilder.ambient = parseColor(tok);
                    } else if (cmd.equals("Kd")) {
                        materialBuilder.diffuse = parseColor(tok);
                    } else if (cmd.equals("Ks")) {
                        materialBuilder.specular = parseColor(tok);
                    } else if (cmd.equals("illum")) {
                        materialBuilder.illum = ParserUtils.parseInt(tok.nextToken());
                    } else if (cmd.equals("Ns")) {
                        materialBuilder.shininess = ParserUtils.parseFloat(tok.nextToken());
                    } else if (cmd.equals("Tr")) {
                        materialBuilder.transparency = ParserUtils.parseFloat(tok.nextToken());
                    } else if (cmd.equals("d")) {
                        materialBuilder.dissolve = ParserUtils.parseFloat(tok.nextToken());
                    } else if (cmd.equalsIgnoreCase("map_Kd")) {
                        // stripPrefix keeps the rest of the line rather than a single token, so
                        // "map_Kd tex/a b.png" yields the file name "tex/a b.png".
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Diffuse));
                    } else if (cmd.equalsIgnoreCase("map_Kd2")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Diffuse2));
                    } else if (cmd.equals("map_bump") || cmd.equals("bump")) {
                        Map dot3Map = loadMap(stripPrefix(line, cmd), manager, MapType.Normal);
                        // A bump line also seeds a height map from the same file unless one is
                        // already present. The clone is taken before dot3Map's texture is replaced
                        // by the one whose name ends in #DOT3#.
                        if (materialBuilder.maps.get(MapType.Height) == null) {
                            Map heightMap = dot3Map.clone();
                            heightMap.type = MapType.Height;
                            materialBuilder.maps.put(heightMap);
                        }

                        dot3Map.texture = this.settings.createTexture(manager, dot3Map.getName() + "#DOT3#");
                        materialBuilder.maps.put(dot3Map);
                    } else if (cmd.equals("map_normal")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Normal));
                    } else if (cmd.equalsIgnoreCase("map_Ks")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Specular));
                    } else if (cmd.equals("map_height")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Height));
                    } else if (cmd.equals("refl")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Reflect));
                    } else if (cmd.equals("refract")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Refract));
                    } else if (cmd.equals("map_opacity")) {
                        materialBuilder.maps.put(loadMap(stripPrefix(line, cmd), manager, MapType.Opacity));
                    }
                }
            }
        }

        // Flushes the last material, since no later newmtl triggers it.
        materialBuilder.applyToModel(model);
    }

    private final Map loadMap(String fileName, AssetManager manager, MapType mapType) {
        Map map = new Map();
        map.texture = this.settings.createTexture(manager, fileName);
        map.type = mapType;
        return map;
    }

    private static Color3 parseColor(StringTokenizer tok) {
        return new Color3(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()));
    }

    private static String stripPrefix(String line, String cmd) {
        return line.replaceFirst(cmd, "").trim();
    }

    /**
     * Holds the statements of one material; -1 and null mean "not given", and applyToModel copies
     * only values that are set.
     */
    static final class MtlMaterialBuilder {
        String name;
        int illum;
        Color3 ambient;
        Color3 diffuse;
        Color3 specular;
        float transparency;
        float dissolve;
        float shininess;
        MapList maps;

        MtlMaterialBuilder() {
            this.reset();
        }

        private void reset() {
            this.name = null;
            this.illum = -1;
            this.ambient = null;
            this.diffuse = null;
            this.specular = null;
            this.transparency = -1.0F;
            this.dissolve = -1.0F;
            this.shininess = -1.0F;
            this.maps = new MapList();
        }

        final void applyToModel(Model model) {
            // Without a name, as for lines before the first newmtl, nothing is written, but the
            // builder is still reset below.
            if (this.name != null) {
                String materialName = this.name;
                Model targetModel = model;
                Material material = null;
                // An existing material with the same name is updated in place rather than
                // duplicated, so a repeated newmtl merges into the first one.
                Iterator iterator = model.materials.iterator();

                while (iterator.hasNext()) {
                    Material current;
                    if ((current = (Material) iterator.next()).name.equals(materialName)) {
                        material = current;
                        break;
                    }
                }

                if (material == null) {
                    material = new Material();
                    material.name = materialName;
                    targetModel.materials.add(material);
                }

                Material target = material;
                // illum -1 means no illum line was seen. Ambient and diffuse are applied for -1 or
                // 1 to 9, so illum 0 or 10 leaves them untouched.
                if (this.illum == -1 || this.illum > 0 && this.illum <= 9) {
                    if (this.ambient != null) {
                        target.ambient.set(this.ambient);
                    }
                }

                if (this.illum == -1 || this.illum > 0 && this.illum <= 9) {
                    if (this.diffuse != null) {
                        // Diffuse alpha is forced to 1; opacity comes only from d or Tr below.
                        target.diffuse.set(this.diffuse.getR(), this.diffuse.getG(), this.diffuse.getB(), 1.0F);
                    }
                }

                // Specular and shininess need illum -1 or 2 to 9, so with illum 1 only ambient and
                // diffuse are copied. A shininess of 0 counts as unset.
                if (this.illum == -1 || this.illum >= 2 && this.illum <= 9) {
                    if (this.specular != null) {
                        target.specular.set(this.specular);
                    }

                    if (this.shininess > 0.0F) {
                        target.setShininess(this.shininess);
                    }
                }

                // A positive d takes precedence over Tr: d 0.25 gives transparency 0.75, and with
                // d absent, Tr 0.4 gives 0.6. Zero values are treated as not given.
                if (this.dissolve > 0.0F) {
                    target.setTransparency(1.0F - this.dissolve);
                } else if (this.transparency > 0.0F) {
                    target.setTransparency(1.0F - this.transparency);
                }

                Iterator mapIterator = this.maps.iterator();

                while (mapIterator.hasNext()) {
                    Map map = (Map) mapIterator.next();
                    target.maps.put(map);
                }
            }

            // The reset always runs, so attributes from one material never carry into the next.
            this.reset();
        }
    }
}
