/*
 * Parses a binary MS3D model from a ByteInputStream in one pass inside the constructor. The result
 * is public arrays of vertices, triangles, groups, materials and joints, plus the animation
 * timing. Each nested record class reads its own fields from the shared stream field in its
 * constructor, so the sections must be read in exactly the order the constructor calls them. The
 * header is checked first and throws IOException on a wrong signature or a version other than 4.
 * After the joints, one optional trailing block is skipped and another optional block adds bone
 * ids and weights to the vertices already read.
 */
package app.render;

import java.io.IOException;
import java.util.Arrays;

import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.io.ByteInputStream;
import daldador.math.Color4;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.model.reader.KeyFramer;

public final class MS3DReader {
   public final MS3DReader.Vertex[] vertices;
   public final MS3DReader.Triangle[] triangles;
   public final Group[] groups;
   public final MS3DMaterial[] materials;
   public final Timing timing;
   public final MS3DJoint[] joints;
   /**
    * Shared read position for every nested record constructor; it is set only while the
    * constructor runs.
    */
   ByteInputStream stream;


   public MS3DReader(ByteInputStream stream) throws IOException {
      this.stream = stream;
      Header header = new Header();
      // Building the Header consumes the 10 signature bytes and the version int, so this check
      // runs before any section is read.
      if (!(new String(header.signature)).equals("MS3D000000") || header.version != 4) throw new IOException("Wrong MS3D format");
      // The order matters because each reader consumes its section from the current stream
      // position. The joints also scale their key times by timing.fps, so Timing must be read
      // before readJoints.
      this.vertices = this.readVertices();
      this.triangles = this.readTriangles();
      this.groups = this.readGroups();
      this.materials = this.readMaterials();
      this.timing = new Timing();
      this.joints = this.readJoints();
      this.skipExtraData();
      this.applyBoneWeights();
      // With the stream cleared, constructing any nested record after this point would dereference
      // null.
      this.stream = null;
   }

   private MS3DReader.Vertex[] readVertices() throws IOException {
      // Counts are stored as 16-bit values and the mask makes them unsigned, so a raw short of -1
      // becomes 65535 instead of a negative array size.
      int number = this.stream.readShort() & '\uffff';
      MS3DReader.Vertex[] vertices = new MS3DReader.Vertex[number];

      for(int i = 0; i < number; ++i) {
         vertices[i] = new MS3DReader.Vertex();
      }

      return vertices;
   }

   private MS3DReader.Triangle[] readTriangles() throws IOException {
      int number = this.stream.readShort() & '\uffff';
      MS3DReader.Triangle[] triangles = new MS3DReader.Triangle[number];

      for(int i = 0; i < number; ++i) {
         triangles[i] = new MS3DReader.Triangle();
      }

      return triangles;
   }

   private MS3DReader.Group[] readGroups() throws IOException {
      int number = this.stream.readShort() & '\uffff';
      MS3DReader.Group[] groups = new MS3DReader.Group[number];

      for(int i = 0; i < number; ++i) {
         groups[i] = new MS3DReader.Group();
      }

      return groups;
   }

   private MS3DReader.MS3DMaterial[] readMaterials() throws IOException {
      int number = this.stream.readShort() & '\uffff';
      MS3DReader.MS3DMaterial[] materials = new MS3DReader.MS3DMaterial[number];

      for(int i = 0; i < number; ++i) {
         materials[i] = new MS3DReader.MS3DMaterial();
      }

      return materials;
   }

   private MS3DReader.MS3DJoint[] readJoints() throws IOException {
      // startIndex here holds the joint count and is masked to an unsigned value like the other
      // counts.
      int startIndex = this.stream.readShort() & '\uffff';
      MS3DReader.MS3DJoint[] joints = new MS3DReader.MS3DJoint[startIndex];

      for(int i = 0; i < startIndex; ++i) {
         joints[i] = new MS3DReader.MS3DJoint();
      }

      return joints;
   }

   /**
    * Consumes an optional block whose first int is a sub-version. Only sub-version 1 is walked;
    * any other value returns after that int has been read. The vertex, triangle and group lists
    * each have an int count followed by entries of one int and a length-prefixed byte run. The
    * material part is a flag int that, when 1, is followed by one length-prefixed run.
    */
   private void skipExtraData() throws IOException {
      if (this.stream.available() > 0) {
         int subVersion = this.stream.readInt();
         if (subVersion != 1) return;

         int length;

         int n = this.stream.readInt();
         for (int i = 0; i < n; ++i) { // vertices
            this.stream.readInt();

            length = this.stream.readInt();
            if (length > 0) {
               this.stream.skip(length);
            }
         }
         n = this.stream.readInt();
         for (int i = 0; i < n; ++i) { // triangles
            this.stream.readInt();

            length = this.stream.readInt();
            if (length > 0) {
               this.stream.skip(length);
            }
         }
         n = this.stream.readInt();
         for (int i = 0; i < n; ++i) { // groups
            this.stream.readInt();

            length = this.stream.readInt();
            if (length > 0) {
               this.stream.skip(length);
            }
         }
         if (this.stream.readInt() == 1) { // materials
            length = this.stream.readInt();
            if (length > 0) {
               this.stream.skip(length);
            }
         }
      }
   }

   /**
    * Reads an optional block that widens each vertex from one bone to four. For sub-versions 1 and
    * 2, each vertex in array order gets three more bone ids and three weight bytes, and
    * sub-version 2 adds one trailing int per vertex. For any sub-version, the second loop then
    * rewrites every remaining 255 bone id to -1.
    */
   private void applyBoneWeights() throws IOException {
      if (this.stream.available() > 0) {
         int numSetBones = this.vertices.length;
         int subVersion = this.stream.readInt();
         if (subVersion == 1 || subVersion == 2) {
            for(int i = 0; i < numSetBones; ++i) {
               MS3DReader.Vertex vertex = this.vertices[i];
               vertex.boneIds[1] = this.readBoneId();
               vertex.boneIds[2] = this.readBoneId();
               vertex.boneIds[3] = this.readBoneId();
               vertex.weights[0] = this.stream.readByte();
               vertex.weights[1] = this.stream.readByte();
               vertex.weights[2] = this.stream.readByte();
               // The fourth weight is whatever remains of a total of 100; for read weights 60, 30
               // and 0 it becomes 10.
               vertex.weights[3] = 100 - (vertex.weights[0] + vertex.weights[1] + vertex.weights[2]);
               // If all three read weights are zero, the remainder is 100. That case is folded
               // back so the first bone carries the full 100 and the other three carry 0.
               if (vertex.weights[3] == 100) {
                  vertex.weights[0] = 100;
                  vertex.weights[1] = 0;
                  vertex.weights[2] = 0;
                  vertex.weights[3] = 0;
               }

               if (subVersion == 2) {
                  this.stream.readInt();
               }
            }
         }

         for(int i = 0; i < numSetBones; ++i) {
            MS3DReader.Vertex vertex2 = this.vertices[i];
            if (vertex2.boneIds != null) {
               for(int k = 0; k < vertex2.boneIds.length; ++k) {
                  // -1 is the no-bone sentinel, matching readBoneId and the Vertex default.
                  if (vertex2.boneIds[k] == 255) {
                     vertex2.boneIds[k] = -1;
                  }
               }
            }
         }
      }
   }

   /**
    * Reads one bone-id byte and maps 255 to -1, the no-bone sentinel used in Vertex.boneIds.
    */
   final int readBoneId() throws IOException {
      int boneId = this.stream.readByte();
      return boneId == 255 ? -1 : boneId;
   }

   /**
    * One joint record is laid out as a leading byte that is dropped, two 32-byte name fields, the
    * rest rotation and position, rotation keys, and then position keys. Each key is a time in
    * seconds followed by three floats.
    */
   public final class MS3DJoint {
      public final String name;
      public final String parentName;
      public final Transform transform;
      private final int rotationKeyCount;
      private final int positionKeyCount;
      public KeyFrame<Transform> keyFrames;
      public int flags;
      private MS3DReader owner;

      public MS3DJoint() throws IOException {
         this.owner = MS3DReader.this;
         byte[] nameBytes = new byte[32];
         byte[] parentNameBytes = new byte[32];
         KeyFramer keyFramer = new KeyFramer();
         MS3DReader.this.stream.readByte();
         MS3DReader.this.stream.readBytes(nameBytes, 0, nameBytes.length);
         MS3DReader.this.stream.readBytes(parentNameBytes, 0, parentNameBytes.length);
         Vec3 rotation = new Vec3(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         Vec3 position = new Vec3(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         // The key counts are read as signed shorts, so a negative count makes the loops below run
         // zero times.
         this.rotationKeyCount = MS3DReader.this.stream.readShort();
         this.positionKeyCount = MS3DReader.this.stream.readShort();

         int posMap;
         for(posMap = 0; posMap < this.rotationKeyCount; ++posMap) {
            KeyData<Vec3> keyData = this.readKeyData();
            // Rotation keys hold Euler angles, which are turned into a quaternion using ZYX order.
            Quat quat = (new Quat()).setAnglesZYX(keyData.value.getX(), keyData.value.getY(), keyData.value.getZ());
            // Key times are converted from seconds to frames by multiplying by the model fps; a
            // key at 0.5 s with fps 24 is stored at frame 12.
            keyFramer.rotMap.put(keyData.time * MS3DReader.this.timing.fps, quat);
         }

         for(posMap = 0; posMap < this.positionKeyCount; ++posMap) {
            KeyData<Vec3> keyData = this.readKeyData();
            keyFramer.posMap.put(keyData.time * MS3DReader.this.timing.fps, keyData.value);
         }

         this.transform = new Transform();
         Quat quat = (new Quat()).setAnglesZYX(rotation.getX(), rotation.getY(), rotation.getZ());
         // The rest rotation and position are set only when they differ from identity and zero;
         // otherwise the Transform keeps its defaults.
         if (!quat.isIdentity()) {
            this.transform.setRotation(quat);
         }

         if (!position.isZeroVector()) {
            this.transform.setPosition(position);
         }

         this.name = ByteInputStream.nullTerminalString(nameBytes);
         this.parentName = ByteInputStream.nullTerminalString(parentNameBytes);
         this.keyFrames = keyFramer.buildKeyFrame();
         // An empty key frame set is stored as null, so callers find unanimated joints by testing
         // keyFrames for null.
         if (this.keyFrames != null && this.keyFrames.size() <= 0) {
            this.keyFrames = null;
         }

      }

      private KeyData<Vec3> readKeyData() throws IOException {
         float timeInS = this.owner.stream.readFloat();
         Vec3 keyVec = new Vec3(this.owner.stream.readFloat(), this.owner.stream.readFloat(), this.owner.stream.readFloat());
         return new KeyData<>(timeInS, keyVec);
      }
   }

   /**
    * Reads a dropped byte, a 32-byte name, an unsigned triangle count with that many unsigned
    * triangle indices, and finally a material index byte.
    */
   public final class Group {
      public final String name;
      public final int[] triangleIndices;
      public final int materialIndex;
      public final int triangleCount;

      public Group() throws IOException {
         byte[] nameBytes = new byte[32];
         MS3DReader.this.stream.readByte();
         MS3DReader.this.stream.readBytes(nameBytes, 0, nameBytes.length);
         this.triangleCount = MS3DReader.this.stream.readShort() & '\uffff';
         this.triangleIndices = new int[this.triangleCount];

         for(int i = 0; i < this.triangleIndices.length; ++i) {
            this.triangleIndices[i] = MS3DReader.this.stream.readShort() & '\uffff';
         }

         this.materialIndex = MS3DReader.this.stream.readByte();
         this.name = ByteInputStream.nullTerminalString(nameBytes);
      }
   }

   /**
    * Reads a 32-byte name, four RGBA colours, shininess and transparency, a dropped byte, and then
    * 128-byte texture and alpha-map path fields. The fixed byte fields are turned into strings
    * with nullTerminalString.
    */
   public final class MS3DMaterial {
      public final String name;
      public final Color4 ambient;
      public final Color4 diffuse;
      public final Color4 specular;
      public final Color4 emissive;
      public final float shininess;
      public final float transparency;
      public final String texturePath;
      public final String alphaMapPath;

      public MS3DMaterial() throws IOException {
         byte[] nameBytes = new byte[32];
         byte[] textureBytes = new byte[128];
         byte[] alphaMapBytes = new byte[128];
         MS3DReader.this.stream.readBytes(nameBytes, 0, nameBytes.length);
         this.ambient = new Color4(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         this.diffuse = new Color4(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         this.specular = new Color4(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         this.emissive = new Color4(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         this.shininess = MS3DReader.this.stream.readFloat();
         this.transparency = MS3DReader.this.stream.readFloat();
         MS3DReader.this.stream.readByte();
         MS3DReader.this.stream.readBytes(textureBytes, 0, textureBytes.length);
         MS3DReader.this.stream.readBytes(alphaMapBytes, 0, alphaMapBytes.length);
         this.name = ByteInputStream.nullTerminalString(nameBytes);
         this.texturePath = ByteInputStream.nullTerminalString(textureBytes);
         this.alphaMapPath = ByteInputStream.nullTerminalString(alphaMapBytes);
      }
   }

   /**
    * Reads the frames-per-second float that joint key times are multiplied by, then discards the
    * float and the int that follow it.
    */
   public final class Timing {
      public float fps;

      public Timing() throws IOException {
         this.fps = MS3DReader.this.stream.readFloat();
         MS3DReader.this.stream.readFloat();
         MS3DReader.this.stream.readInt();
      }
   }

   /**
    * Reads a dropped 16-bit field, three unsigned vertex indices, three per-corner normals, all
    * three s coordinates and then all three t coordinates, a smoothing group byte, and a final
    * dropped byte.
    */
   public final class Triangle {
      public final int[] vertexIndices = new int[3];
      private Vec3[] normals = new Vec3[3];
      public final Vec2[] texCoords = new Vec2[3];
      public final int smoothingGroup;

      public Triangle() throws IOException {
         MS3DReader.this.stream.readShort();

         int i;
         for(i = 0; i < this.vertexIndices.length; ++i) {
            this.vertexIndices[i] = MS3DReader.this.stream.readShort() & '\uffff';
         }

         for(i = 0; i < this.normals.length; ++i) {
            this.normals[i] = new Vec3(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         }

         // The s and t values are stored as separate runs of three, so they are buffered first and
         // only then paired into Vec2 values.
         float[] s = new float[this.texCoords.length];
         float[] t = new float[this.texCoords.length];

         for(i = 0; i < s.length; ++i) {
            s[i] = MS3DReader.this.stream.readFloat();
         }

         for(i = 0; i < t.length; ++i) {
            // A stored t of 0.25 becomes 0.75.
            t[i] = 1.0F - MS3DReader.this.stream.readFloat(); // flip uv y
         }

         for(i = 0; i < this.texCoords.length; ++i) {
            this.texCoords[i] = new Vec2(s[i], t[i]);
         }

         this.smoothingGroup = MS3DReader.this.stream.readByte();
         MS3DReader.this.stream.readByte();
      }
   }

   /**
    * Starts with every bone id at -1 and every weight at 0, then reads a dropped byte, a position,
    * and a single bone id that gets weight 100. applyBoneWeights may later fill slots 1 to 3.
    */
   public final class Vertex {
      public final Vec3 position;
      public final int[] boneIds = new int[4];
      public final int[] weights = new int[4];

      public Vertex() throws IOException {
         Arrays.fill(this.boneIds, -1);
         Arrays.fill(this.weights, 0);
         MS3DReader.this.stream.readByte();
         this.position = new Vec3(MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat(), MS3DReader.this.stream.readFloat());
         this.boneIds[0] = MS3DReader.this.readBoneId();
         this.weights[0] = 100;
         MS3DReader.this.stream.readByte();
      }
   }

   /**
    * Read first by the MS3DReader constructor: a 10-byte signature followed by an int version.
    */
   final class Header {
      final byte[] signature = new byte[10];
      final int version;

      public Header() throws IOException {
         MS3DReader.this.stream.readBytes(this.signature, 0, this.signature.length);
         this.version = MS3DReader.this.stream.readInt();
      }
   }
}
