/*
 * Builds a Model from a text ASE stream by pulling tokens from a FileTokenizer and dispatching on
 * three keywords, skipping every other token. Material lists and geometry objects are parsed by
 * MaxModelReader, which shares one materials map between readMaterials and readMesh. Meshes are
 * linked under a parent already present in the model, or added at the top level. Spline shapes are
 * read only when extra data is enabled. The tokenizer is closed even on failure, and postProcess
 * runs only after a complete parse.
 */
package daldador.model.reader.ase;

import java.io.IOException;
import java.util.HashMap;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.asset.SplineLibrary;
import daldador.model.reader.FileTokenizer;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.util.ModelUtil;

import app.render.MaxModelReader;

public final class AseReader implements IModelReader {
  @Override
  public final void read(Model mesh, ModelReaderSettings param) throws IOException {
    Stream is = param.stream;
    mesh.name = param.getId();
    param.registerPath(mesh.assets, is.getLocation());
    FileTokenizer tokenizer = new FileTokenizer(is);
    tokenizer.open();
    param.fireStreamAccess_(is);
    try {
      MaxModelReader parser = new MaxModelReader(param, tokenizer);
      HashMap materials = new HashMap();
      while (parser.tokenizer.hasMoreTokens()) {
        String token = parser.tokenizer.nextString();
        if ("*MATERIAL_LIST".equals(token)) {
          parser.readMaterials(mesh, materials);
          continue;
        }
        if ("*GEOMOBJECT".equals(token)) {
          // Receives the name of the parent node, if the object has one
          StringBuffer parentName = new StringBuffer();
          Mesh child = parser.readMesh(parentName, materials);
          if (child != null) {
            // An empty buffer means readMesh found no parent name, so the mesh goes straight to
            // the top level.
            if (parentName.length() > 0) {
              // The parent is looked up among the meshes read so far; if it is not found, the
              // child is kept at the top level rather than dropped.
              Mesh parent = ModelUtil.getMesh(mesh, parentName.toString());
              if (parent != null) {
                parent.addChild(child);
                continue;
              }
              mesh.meshes.add(child);
              continue;
            }
            mesh.meshes.add(child);
          }
          continue;
        }
        // When this condition fails, the keyword is ignored and the loop moves past it one token
        // at a time, like any other unrecognised token.
        SplineLibrary splineLibrary;
        if ("*SHAPEOBJECT".equals(token) && (splineLibrary = mesh.assets.splineLibrary) != null
            && BonzaiEngine.get().isReaderReadExtraData()) {
          parser.readSplines(splineLibrary);
        }
      }
    } finally {
      tokenizer.close();
    }
    param.postProcess(mesh);
  }

  @Override
  public final boolean isSupported(ModelReaderSettings param) {
    // The match is case-insensitive and uses endsWith, so "ase" and "ASE" both pass.
    return param.getFormatExtension().toUpperCase().endsWith("ASE");
  }
}
