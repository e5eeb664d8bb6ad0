/*
 * Reads an FBX model stream record by record into an FbxParser, then has the parser build the
 * Model. After a fixed preamble, each loop pass reads one node header and turns the node name into
 * a TokenType. It then dispatches on that token. A handler either changes the parser's state (the
 * section in objectType, the object kind in nodeType, the sub-element in propertyType) or stores
 * data into the most recently created object of the matching kind. That state carries over between
 * passes, so a data record only reaches the right object if its owning object record came earlier.
 * Bytes a handler leaves unread are skipped, so the next pass starts at the next header.
 */
package daldador.model.reader.fbx;

import java.io.IOException;

import app.render.FbxParser;
import app.render.FbxParser.CurveNode;
import app.render.FbxParser.CurveValue;
import app.render.FbxParser.Connection;
import app.render.FbxParser.Header;
import app.render.FbxParser.KeyTrack;
import app.render.FbxParser.MaterialData;
import app.render.FbxParser.MeshGeometry;
import app.render.FbxParser.ModelNode;
import app.render.FbxParser.PropertyType;
import app.render.FbxParser.SkinCluster;
import app.render.FbxParser.Template;
import app.render.FbxParser.TokenType;
import app.render.FbxParser.LayerElement;
import app.render.FbxParser.EmbeddedTexture;
import app.render.FbxParser.TextureRef;
import app.render.FbxParser.AnimationStack;
import app.render.FbxParser.AnimationLayer;
import app.render.FbxParser.CurveSet;
import app.render.FbxParser.BoneChannel;
import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.math.Vec3;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

/**
 * Keeps no fields of its own; each read call creates its own FbxParser, so no parse state carries
 * over from one call to the next.
 */
public final class FbxReader implements IModelReader {
    // IModelReader interface
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
        // The stream comes from the settings. The model's name is the settings id, and the stream
        // location is registered as an asset path before any byte is read.
        final Stream stream;
        stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        final FbxParser reader;
        final ByteInputStream bstream;
        reader = new FbxParser();
        // Both names refer to one ByteInputStream wrapping the settings stream; every read below
        // goes through it.
        ByteInputStream reader1 = bstream = new ByteInputStream(stream);
        reader1.open();
        settings.fireStreamAccess_(stream);
        // The parser gets the settings and the animation switch. readAnimation gates every skin
        // cluster, shape, take and animation-curve branch below, so with it false the data of
        // those records is skipped.
        reader.settings = settings;
        reader.readAnimation = settings.animated;
        // The finally clause closes the ByteInputStream whether the loop ends normally or an
        // exception escapes. On an exception, populateModel and postProcess are never reached.
        try {
	        //read header (18 chars)
	        bstream.readString(18);
	        //read 9 bytes
			reader.readBytes(bstream, 9);
			
	        //read all the nodes, one by one
	        READ_NODES:
	        while (true) {
        		// position counts only the bytes consumed within the current node. Resetting it
        		// here makes end below relative to this node, and the skip step at the bottom adds
        		// what it skips to the same counter.
        		reader.position = 0;
	            //read node header
	            final Header header = reader.header;
	            // A marker of -1 ends the loop before any other header field is read.
	            final int marker = reader.readByte(bstream);
	            header.type = (byte) marker;
	            if (marker == -1) {break READ_NODES;}
	            // Masked to 0..255 so the test against 188 below can match; as a signed byte that
	            // value would be negative.
	            header.size = reader.readByte(bstream) & 0xff;
	            header.flags = (byte) reader.readByte(bstream);
	            // One header byte is read and discarded to keep the int fields that follow in
	            // step.
	            reader.readByte(bstream);
	            // count is the number of values in the record, which many handlers pass to the
	            // array readers. offset is the record's byte length counted from just after the
	            // name.
	            header.count = reader.readInt(bstream);
	            header.offset = reader.readInt(bstream);
	            // mode holds the length of the node name; zero means the node has no name.
	            header.mode = (byte) reader.readByte(bstream);
	            //end marker node
	            if (header.type == -6 && header.size == 188 && header.flags != 0 && header.offset < 0) {break READ_NODES;}
	            
	            //read records:
	            final int mode;
	            // The name length is read unsigned, 0..255. A nameless node ends the pass at the
	            // else branch without reading or skipping anything more.
	            if((mode = (reader.header.mode&0xFF)) > 0) {
	            	//get record type
		            final TokenType type;
		            // Tokens without a case below fall to default and read nothing, so their whole
		            // record is dropped by the skip step.
		            type = TokenType.fromTokenName(reader.readString(bstream, mode));
		            //record target position
		            final int end;
		            // end marks where this record's data stops, on the same counter as position.
		            // For example, if the header and name took 20 bytes and offset is 36, end is
		            // 56 and at most 36 data bytes are read or skipped.
		            end = reader.position+reader.header.offset;
		            //record data length
		            int count;
		    		count = reader.header.count;
		            // Each case either changes parser state or writes into the latest object of a
		            // kind. A case that reads nothing leaves all its bytes to the skip step after
		            // the switch.
		            switch(type) {
			            case FBXVersion: {
			            	// A version value below 6000 sets embedTextures. The flag then selects
			            	// the other code paths below: Models opens the object section,
			            	// Children builds connections, and layer data is accepted without a
			            	// preceding LayerElement record.
			            	reader.embedTextures = (((Integer) reader.readValue(bstream)).intValue() < 6000);
			                break;
			            }
		                case Objects: {
		                	// Enters the object section. NodeAttribute, Geometry, Model, Material,
		                	// Video, Texture and SceneInfo only act while objectType is Objects.
		                	reader.objectType = TokenType.Objects;
		                    break;
		                }
		                case NodeAttribute: {
		                    // Starting an object sets nodeType so that the records which follow
		                    // are routed to it. It also clears propertyType so layer or shape
		                    // state from the previous object does not carry over. The same pattern
		                    // recurs for every object kind below.
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        reader.templates.add(new Template());
		                        reader.readObjectNames(bstream, end, reader.currentTemplate());
		                    }
		                    break;
	                	}
		                case Geometry: {
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        reader.geometries.add(new MeshGeometry());
		                        reader.readObjectNames(bstream, end, reader.lastGeometry());
		                    }
		                    break;
		                }
		                case Models: {
		                    // Only when embedTextures is set does a Models node open the object
		                    // section; otherwise it changes nothing.
		                    if (reader.embedTextures) {
		                    	reader.objectType = TokenType.Objects;
		                    }
		                    break;
		                }
		                case Model: {
		                    // The same token has two roles: in the object section it is a scene
		                    // model. Inside a Take of the Takes section it is a curve node
		                    // appended to the latest animation stack, and only when animating.
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        reader.modelNodes.add(new ModelNode());
		                        reader.readObjectNames(bstream, end, reader.lastModelNode());
		                    } else if (reader.isObjectType(TokenType.Takes)) {
		                        if (reader.nodeType == TokenType.Take && reader.readAnimation) {
		                        	reader.lastAnimationStack().curveNodes.add(new CurveNode());
		                            reader.readObjectNames(bstream, end, reader.lastCurveNode());
		                        }
		                    }
		                    break;
		                }
		                case TypeFlags: {
		                    // The string goes to the latest model or the current template,
		                    // depending on nodeType; under any other object kind the record is
		                    // skipped.
		                    if (reader.nodeType == TokenType.Model) {
		                    	reader.lastModelNode().subType = (String) reader.readValue(bstream);
		                    } else if (reader.nodeType == TokenType.NodeAttribute) {
		                    	reader.currentTemplate().templateType = (String) reader.readValue(bstream);
		                    }
		                    break;
		                }
		                case Property:
		                case P: {
		                    final PropertyType property;
		                    // A property record needs more than one value. With a count of 1 or
		                    // less nothing is read, not even the name, and the skip step drops the
		                    // record. Names that map to IGNORE are dropped the same way.
		                    if (count > 1 && (property = PropertyType.fromPropertyName((String) reader.readValue(bstream))) != PropertyType.IGNORE) {
		                        // Only Model and Material objects take properties. Under any other
		                        // nodeType the name has been read, but its values are left to the
		                        // skip step.
		                        switch (reader.nodeType) {
		                            case Model: {
		                                final ModelNode node = reader.lastModelNode();
		                                switch (property) {
		                                    // localTransform.values packs translation at 0..2,
		                                    // rotation at 3..5 and scaling at 6..8, each as x, y,
		                                    // z.
		                                    case Lcl_Translation: { final Vec3 v = reader.readVector3(bstream); node.localTransform.values[0] = v.getX(); node.localTransform.values[1] = v.getY(); node.localTransform.values[2] = v.getZ();
		                                                           break; }
		                                    case Lcl_Rotation: { final Vec3 v = reader.readVector3(bstream); node.localTransform.values[3] = v.getX(); node.localTransform.values[4] = v.getY(); node.localTransform.values[5] = v.getZ();
		                                                        break; }
		                                    case Lcl_Scaling: { final Vec3 v = reader.readVector3(bstream); node.localTransform.values[6] = v.getX(); node.localTransform.values[7] = v.getY(); node.localTransform.values[8] = v.getZ();
		                                                       break; }
		                                    case RotationOffset: { final Vec3 v = reader.readVector3(bstream); node.localTransform.rotationOffset = v;
		                                                           break; }
		                                    case RotationPivot: { final Vec3 v = reader.readVector3(bstream); node.localTransform.rotationPivot = v;
		                                                          break; }
		                                    case ScalingOffset: { final Vec3 v = reader.readVector3(bstream); node.localTransform.scalingOffset = v;
		                                                          break; }
		                                    case ScalingPivot: { final Vec3 v = reader.readVector3(bstream); node.localTransform.scalingPivot = v;
		                                                         break; }
		                                    // A zero pre- or post-rotation vector is stored as
		                                    // null, so only non-zero ones are kept.
		                                    case PreRotation: { final Vec3 v = reader.readVector3(bstream); node.localTransform.preRotation = v.isZeroVector()?null:v;
		                                                        break; }
		                                    case PostRotation: { final Vec3 v = reader.readVector3(bstream); node.localTransform.postRotation = v.isZeroVector()?null:v;
		                                                         break; }
		                                    // geometricTransform uses the same nine-slot layout as
		                                    // localTransform.
		                                    case GeometricTranslation: { final Vec3 v = reader.readVector3(bstream); node.geometricTransform.values[0] = v.getX(); node.geometricTransform.values[1] = v.getY(); node.geometricTransform.values[2] = v.getZ();
		                                                                 break; }
		                                    // newFormat is set only here. It is true when the
		                                    // property came in a P record and false when it came
		                                    // in a Property record.
		                                    case GeometricRotation: { final Vec3 v = reader.readVector3(bstream); node.geometricTransform.values[3] = v.getX(); node.geometricTransform.values[4] = v.getY(); node.geometricTransform.values[5] = v.getZ(); node.geometricTransform.newFormat = (type == TokenType.P);
		                                                              break; }
		                                    case GeometricScaling: { final Vec3 v = reader.readVector3(bstream); node.geometricTransform.values[6] = v.getX(); node.geometricTransform.values[7] = v.getY(); node.geometricTransform.values[8] = v.getZ();
		                                                             break; }
		                                    default: break;
		                                }
		                                break;
		                            }
		                            case Material: {
		                                final MaterialData m = reader.lastMaterial();
		                                switch (property) {
		                                    // Colors and scalar values use the parser's own
		                                    // readers; material properties not listed here are
		                                    // skipped.
		                                    case DiffuseColor: { m.diffuseColor = reader.readColor(bstream); break; }
		                                    case AmbientColor: { m.ambientColor = reader.readColor(bstream); break; }
		                                    case EmissiveColor: { m.emissiveColor = reader.readColor(bstream); break; }
		                                    case SpecularColor: { m.specularColor = reader.readColor(bstream); break; }
		                                    case ShininessExponent: { m.shininess = reader.readFloatValue(bstream); break; }
		                                    case Opacity: { m.opacity = reader.readFloatValue(bstream); break; }
		                                    default: break;
		                                }
		                                break;
		                            }
		                            default: break;
		                        }
		                    }
		                    break;
		                }
		                case Vertices: {
		                    // Vertex data is taken only while a Model or Geometry object is
		                    // current.
		                    if (reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry)
		                        break;
		                    // Inside a Shape, the positions go to the latest layer element, first
		                    // array only. propertyType is then reset to IGNORE, so records after
		                    // this one are no longer treated as shape data.
		                    if (reader.readAnimation && reader.propertyType == TokenType.Shape) {
		                        if (reader.currentLayerElement().positions == null) {
		                        	reader.currentLayerElement().positions = reader.readFloatArray(bstream, count);
		                        }
		                        reader.propertyType = TokenType.IGNORE;
		                        break;
		                    }
		                    MeshGeometry mesh;
		                    // Only the first Vertices array of the current object is kept; a later
		                    // one is left for the skip step.
		                    if ((mesh = reader.currentObject()).vertices == null) {
		                    	mesh.vertices = reader.readFloatArray(bstream, count);
		                    }
		                    break;
		                }
		                case PolygonVertexIndex: {
		                	MeshGeometry mesh;
		                    // The nodeType test short-circuits, so currentObject is only called
		                    // when a Model or Geometry is current. The indices are read only if
		                    // the object has none yet.
		                    if ((reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry) || (mesh = reader.currentObject()).vertexIndices != null)
		                        break;
		                    mesh.vertexIndices = reader.readIntArray(bstream, count);
		                    break;
		                }
		                case Edges:
		                case GeometryVersion: {
		                    if (reader.nodeType != TokenType.Model) {
		                        final TokenType geometry = TokenType.Geometry;
		                    }
		                    break;
		                }
		                case LayerElementNormal:
		                case LayerElementUV:
		                case LayerElementMaterial:
		                case LayerElementTexture:
		                case LayerElementSmoothing:
		                case LayerElementTangent:
		                case LayerElementBinormal:
		                case LayerElementColor: {
		                    // Remembers which layer element is open so that the data records after
		                    // it know whether they belong to it. Tangent, binormal and color
		                    // elements also set it, which keeps their data out of the normal, UV
		                    // and index arrays.
		                    reader.propertyType = type;
		                    break;
		                }
		        		case Normals: {
		                    // Unless embedTextures is set, a Normals record counts as mesh data
		                    // only inside a LayerElementNormal. Otherwise it is either a shape's
		                    // normals (animation on, Shape open, first array only) or it is
		                    // skipped.
		                    if (!reader.embedTextures && reader.propertyType != TokenType.LayerElementNormal) {
		                        if(reader.readAnimation && reader.propertyType == TokenType.Shape && reader.currentLayerElement().normals == null) {
		                            reader.currentLayerElement().normals = reader.readFloatArray(bstream, count);
		                        }
		                        break;
		                    }
		                    MeshGeometry mesh;
		                    // Same guard as the other mesh arrays: a Model or Geometry must be
		                    // current and must have no normals yet.
		                    if ((reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry) || (mesh = reader.currentObject()).normals != null)
		                        break;
		                    mesh.normals = reader.readFloatArray(bstream, count);
		                    break;
		                }
		                case UV:
		                case TextureUV: {
		                    // UV and TextureUV follow the Normals logic, with LayerElementUV as
		                    // the required element and the shape's uvs as the alternative target.
		                    if (!reader.embedTextures && reader.propertyType != TokenType.LayerElementUV) {
		                        if(reader.readAnimation && reader.propertyType == TokenType.Shape && reader.currentLayerElement().uvs == null) {
		                            reader.currentLayerElement().uvs = reader.readFloatArray(bstream, count);
		                        }
		                        break;
		                    }
		                    MeshGeometry mesh;
		                    if ((reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry) || (mesh = reader.currentObject()).uvs != null)
		                        break;
		                    mesh.uvs = reader.readFloatArray(bstream, count);
		                    break;
		                }
		                case UVIndex: {
		                    MeshGeometry mesh;
		                    // Index arrays need three things: their layer element open (unless
		                    // embedTextures is set), a current Model or Geometry, and an empty
		                    // slot. The first failing test skips the record.
		                    if ((!reader.embedTextures && reader.propertyType != TokenType.LayerElementUV)
		                            || (reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry)
		                            || (mesh = reader.currentObject()).uvIndices != null)
		                        break;
		                    mesh.uvIndices = reader.readIntArray(bstream, count);
		                    break;
		                }
		                case Materials: {
		                    MeshGeometry mesh;
		                    // Same three tests, with LayerElementMaterial as the required element.
		                    if ((!reader.embedTextures && reader.propertyType != TokenType.LayerElementMaterial)
		                            || (reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry)
		                            || (mesh = reader.currentObject()).materialIndices != null)
		                        break;
		                    mesh.materialIndices = reader.readIntArray(bstream, count);
		                    break;
		                }
		                case TextureId: {
		                    MeshGeometry mesh;
		                    // Same three tests, with LayerElementTexture as the required element.
		                    if ((!reader.embedTextures && reader.propertyType != TokenType.LayerElementTexture)
		                            || (reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry)
		                            || (mesh = reader.currentObject()).textureIndices != null)
		                        break;
		                    mesh.textureIndices = reader.readIntArray(bstream, count);
		                    break;
		                }
		                case Smoothing: {
		                    MeshGeometry mesh;
		                    // Same three tests, with LayerElementSmoothing as the required
		                    // element; the ints land in smoothGroups.
		                    if ((!reader.embedTextures && reader.propertyType != TokenType.LayerElementSmoothing)
		                            || (reader.nodeType != TokenType.Model && reader.nodeType != TokenType.Geometry)
		                            || (mesh = reader.currentObject()).smoothGroups != null)
		                        break;
		                    mesh.smoothGroups = reader.readIntArray(bstream, count);
		                    break;
		                }
		        		case Children: {
		                    // Only with embedTextures set, and under a Model, does this record
		                    // list child names. Each becomes a Connection from the child to the
		                    // latest model's lookup key, the same type Connect and C records
		                    // produce.
		                    if (reader.embedTextures && reader.nodeType == TokenType.Model) {
		                        final ModelNode node = reader.lastModelNode();
		                        // checkCount rejects a negative count, or one larger than the
		                        // bytes left in the record, before the array is allocated. For
		                        // example, count 4 with 3 bytes left throws IOException.
		                        String[] buff = new String[checkCount(count, end - reader.position)];
		                        for (int i = 0; i < count; i++) {
		                            buff[i] = (String) reader.readValue(bstream);
		                        }
		                        //each child is connected to the current model
		                        for (String buf : buff) {
		                        	reader.connections.add(new Connection(buf, node.lookupKey()));
		                        }
		                    }
		                    break;
		                }
		                case Shape: {
		                    // A Shape opens a new layer element on the current Model or Geometry
		                    // and sets propertyType to Shape. Vertices, Normals, UV and Indexes
		                    // test for that value.
		                    if (reader.readAnimation && (reader.nodeType == TokenType.Model || reader.nodeType == TokenType.Geometry)) {
		                        reader.currentObject().layerElements.add(new LayerElement());
		                        reader.readObjectNames(bstream, end, reader.currentLayerElement());
		                        reader.propertyType = TokenType.Shape;
		                    }
		                    break;
		                }
		        		case Deformer:
		                case SubDeformer: {
		                    // nodeType changes even with animation off, which stops property and
		                    // mesh records from landing on the previous object. The SkinCluster is
		                    // only created and named when animating.
		                    reader.nodeType = type;
		                    reader.propertyType = TokenType.IGNORE;
		                    if(reader.readAnimation) {
		                        reader.skinClusters.add(new SkinCluster());
		                        reader.readObjectNames(bstream, end, reader.lastCluster());
		                    }
		                    break;
		                }
		                case Indexes: {
		                    if (reader.readAnimation) {
		                        // Indexes is shared between two owners. Under a Deformer or
		                        // SubDeformer it fills the latest cluster; under a Model or
		                        // Geometry with a Shape open it fills the shape's polygon indices.
		                        if (reader.nodeType == TokenType.Deformer || reader.nodeType == TokenType.SubDeformer) {
		                            reader.lastCluster().indexes = reader.readIntArray(bstream, count);
		                        } else if ((reader.nodeType == TokenType.Model || reader.nodeType == TokenType.Geometry) && reader.propertyType == TokenType.Shape) {
		                            reader.currentLayerElement().polygonIndices = reader.readIntArray(bstream, count);
		                        }
		                    }
		                    break;
		                }
		        		case Weights:
		                    // Weights, TransformLink and Transform write to the latest skin
		                    // cluster without checking nodeType, so a Deformer or SubDeformer
		                    // record must have created one first.
		                    if (reader.readAnimation) {
		                    	reader.lastCluster().weights = reader.readFloatArray(bstream, count);
		                    }
		                    break;
		                case TransformLink:
		                    if (reader.readAnimation) {
		                    	// Link and transform matrices are stored in separate fields of the
		                    	// same cluster.
		                    	reader.lastCluster().linkMatrix = reader.readMatrix(bstream, count);
		                    }
		                    break;
		                case Transform:
		                    if (reader.readAnimation) {
		                    	reader.lastCluster().transformMatrix = reader.readMatrix(bstream, count);
		                    }
		                    break;
		                case Takes: {
		                    // Enters the take section. Take, and Model in its curve-node role, act
		                    // only while objectType is Takes.
		                    reader.objectType = TokenType.Takes;
		                    break;
		                }
		                case Take: {
		                    // Each Take starts a new animation stack when animating. nodeType Take
		                    // is what the curve-node Model, Channel, Default, KeyCount and Key
		                    // records check for.
		                    if (reader.isObjectType(TokenType.Takes)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        if (reader.readAnimation) {
		                        	reader.animationStacks.add(new AnimationStack());
		                            reader.readObjectNames(bstream, end, reader.lastAnimationStack());
		                        }
		                    }
		                    break;
		                }
		                case Channel:
		                    // Channel records nest. Each one pushes a CurveValue onto the latest
		                    // curve node's stack, so names pushed earlier, such as T, R or S, stay
		                    // below the axis entries.
		                    if (reader.nodeType == TokenType.Take && reader.readAnimation) {
		                    	final CurveNode curveNode;
		                        if ((curveNode = reader.lastCurveNode()) == null) break;
		                        CurveValue value = new CurveValue();
		                        reader.readObjectNames(bstream, end, value);
		                        curveNode.valueStack.push(value);
		                        //the channel name (T, R or S) sits below the axis values on the stack
		                        final int axis = curveNode.axisIndex();
		                        final int channelIndex;
		                        if (!curveNode.valueStack.isEmpty() && axis >= 0) {
		                            // The channel name sits axis + 1 entries below the top. For
		                            // example, with a stack ending T, X, Y and an axis index of 1,
		                            // size - 3 picks T.
		                            final String channelName = curveNode.valueStack.get(curveNode.valueStack.size() - 2 - axis).lookupKey();
		                            // T, R and S map to rows 0, 1 and 2 of channelValues; any
		                            // other name gives -1.
		                            channelIndex = channelName.equals("T") ? 0
		                                    : channelName.equals("R") ? 1 : channelName.equals("S") ? 2 : -1;
		                        } else {
		                            channelIndex = -1;
		                        }
		                        final int arrayIndex;
		                        arrayIndex = curveNode.axisIndex();
		                        // Each channelValues[channel][axis] slot is filled once. A second
		                        // value for the same slot within one curve node throws
		                        // RuntimeException, which ends the parse.
		                        if (channelIndex >= 0 && arrayIndex >= 0) {
		                            if(curveNode.channelValues[channelIndex][arrayIndex] != null) {
	                                    throw new RuntimeException();
		                            }
		                            curveNode.channelValues[channelIndex][arrayIndex] = value;
		                        }
		                    }
		                    break;
		                case Default:
		                    // Default and KeyCount apply to the latest curve value, and only if
		                    // the latest curve node holds it. The default arrives as a Double and
		                    // is narrowed to float.
		                    if (reader.nodeType == TokenType.Take && reader.readAnimation) {
		                    	final CurveValue currentValue;
		                        if ((currentValue = reader.lastCurveValue()) == null)
		                            break;
		                        if(reader.lastCurveNode().containsValue(currentValue)) {
		                            currentValue.value = ((Double)reader.readValue(bstream)).floatValue();
		                        }
		                    }
		                    break;
		                case KeyCount:
		                    if (reader.nodeType == TokenType.Take && reader.readAnimation) {
		                    	final CurveValue currentValue;
		                        if ((currentValue = reader.lastCurveValue()) == null)
		                            break;
		                        if(reader.lastCurveNode().containsValue(currentValue)) {
		                            // index holds the key count. The Key record uses it to size
		                            // its arrays, so KeyCount has to come before Key.
		                            currentValue.index =(Integer)reader.readValue(bstream);
		                        }
		                    }
		                    break;
		                case Key: {
		                    if (reader.nodeType == TokenType.Take && reader.readAnimation) {
		                    	CurveValue value;
		                    	final KeyTrack track;
		                    	final int valueCount;
		                    	if ((value = reader.lastCurveValue()) == null) { break;	}
		                        if(reader.lastCurveNode().containsValue(value)) {
		                        	// The key count is checked against the bytes left before
		                        	// allocating. For example, an index of 1000 with 200 bytes
		                        	// left throws IOException.
		                        	valueCount = checkCount(value.index, end - reader.position);
		                        	(track = new KeyTrack()).times = new long[valueCount];
		                        	track.values = new float[valueCount];
		                        	value.track = track;
		                        	// Keys are read as time and value pairs until either the count
		                        	// or the record's bytes run out. Slots not reached keep 0 and
		                        	// 0.0f.
		                        	for (int i = 0; (end > reader.position) && (i < valueCount); i++) {
		                        		final Long time = reader.readLongValue(bstream);
		                        		final Double keyValue = (Double) reader.readValue(bstream);
		                        		track.times[i] = time;
		                        		track.values[i] = keyValue.floatValue();
		                        	}
		                        }
		                    }
		                    break;
		                }
		                case Material: {
		                    // Material, Video and Texture each start a new object in the object
		                    // section, reset the sub-element state and read the object's names.
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        reader.materials.add(new MaterialData());
		                        reader.readObjectNames(bstream, end, reader.lastMaterial());
		                    }
		                    break;
		                }
		                case Video: {
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        reader.embeddedTextures.add(new EmbeddedTexture());
		                        reader.readObjectNames(bstream, end, reader.lastEmbeddedTexture());
		                    }
		                    break;
		                }
		                case Texture: {
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        reader.fileRefs.add(new TextureRef());
		                        reader.readObjectNames(bstream, end, reader.lastTextureRef());
		                    }
		                    break;
		                }
		                case RelativeFilename: {
		                    // RelativeFilename is taken only for Texture objects and Filename only
		                    // for Video objects, while FileName below serves both.
		                    if (reader.nodeType == TokenType.Texture) {
		                    	reader.lastTextureRef().relativeFileName = (String) reader.readValue(bstream);
		                    }
		                    break;
		                }
		                case Filename: {
		                    if (reader.nodeType == TokenType.Video) {
		                    	reader.lastEmbeddedTexture().fileName = (String) reader.readValue(bstream);
		                    }
		                    break;
		                }
		        		case FileName: {
		                    if (reader.nodeType == TokenType.Texture) {
		                        reader.lastTextureRef().fileName = (String) reader.readValue(bstream);
		                    } else if (reader.nodeType == TokenType.Video) {
		                    	reader.lastEmbeddedTexture().fileName = (String) reader.readValue(bstream);
		                    }
		                    break;
		                }
		                case Relations: {
		                    // Leaving the object section stops every case that requires objectType
		                    // Objects.
		                    reader.objectType = TokenType.Relations;
		                    break;
		                }
		                case Connections: {
		                    // Connect and C records act only after this section switch.
		                    reader.objectType = TokenType.Connections;
		                    break;
		                }
		                case Connect:
		                case C: {
		                    if (reader.isObjectType(TokenType.Connections)) {
		                        // Both forms hold three values: a kind that is discarded, then a
		                        // child id and a parent id. Setting nodeType here also stops later
		                        // property and mesh records from landing on the last object.
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                        final Connection connection;
		                        if (reader.nodeType == TokenType.Connect) {
		                            //skip the connection kind
		                            reader.readValue(bstream);
		                            final String child = (String) reader.readValue(bstream);
		                            final String parent = (String) reader.readValue(bstream);
		                            connection = new Connection(child, parent);
		                        } else if (reader.nodeType == TokenType.C) {
		                            //skip the connection kind
		                            reader.readValue(bstream);
		                            // C records carry Long ids, which are turned into decimal
		                            // strings so that every connection is keyed by String, just
		                            // like Connect records.
		                            final String child = ((Long) reader.readValue(bstream)).toString();
		                            final String parent = ((Long) reader.readValue(bstream)).toString();
		                            connection = new Connection(child, parent);
		                        } else {
		                            connection = null;
		                        }
		                        if (connection != null) {
		                            reader.connections.add(connection);
		                        }
		                    }
		                    break;
		                }
		                case AnimationLayer: {
		                    // An AnimationLayer record adds a CurveSet. Like the other animation
		                    // object cases below, it sets nodeType without a section check and
		                    // creates its object only when animating.
		                    reader.nodeType = type;
		                    reader.propertyType = TokenType.IGNORE;
		                    if (reader.readAnimation) {
		                    	reader.curveSets.add(new CurveSet());
		                    	reader.readObjectNames(bstream, end, (CurveSet) reader.curveSets.get(reader.curveSets.size()-1));
		                    }
		                    break;
		                }
		                case AnimationStack: {
		                    // An AnimationStack record adds an AnimationLayer object.
		                    reader.nodeType = type;
		                    reader.propertyType = TokenType.IGNORE;
		                    if (reader.readAnimation) { 
		                    	reader.animationLayers.add(new AnimationLayer());
		                    	reader.readObjectNames(bstream, end, (AnimationLayer) reader.animationLayers.get(reader.animationLayers.size()-1));
		                    }
		                    break;
	                	}
		                case AnimationCurveNode: {
		                    // An AnimationCurveNode record adds a BoneChannel.
		                    reader.nodeType = type;
		                    reader.propertyType = TokenType.IGNORE;
		                    if (reader.readAnimation) {
		                    	reader.channels.add(new BoneChannel());
		                    	reader.readObjectNames(bstream, end, (BoneChannel) reader.channels.get(reader.channels.size()-1));
		                    }
		                    break;
		                }
		                case AnimationCurve: {
		                    reader.nodeType = type;
		                    reader.propertyType = TokenType.IGNORE;
		                    if (reader.readAnimation) {
		                    	// KeyTime and KeyValueFloat fill the latest KeyTrack, times as
		                    	// longs and values as floats, so they need an AnimationCurve
		                    	// record before them.
		                    	reader.keyTracks.add(new KeyTrack());
		                        reader.readObjectNames(bstream, end, reader.lastKeyTrack());
		                    }
		                    break;
		                }
		                case KeyTime: {
		                    if (reader.readAnimation) {
		                        reader.lastKeyTrack().times = reader.readLongArray(bstream, count);
		                    }
		                    break;
		                }
		                case KeyValueFloat: {
		                    if (reader.readAnimation) {
		                        reader.lastKeyTrack().values = reader.readFloatArray(bstream, count);
		                    }
		                    break;
		                }
		                case SceneInfo: {
		                    // SceneInfo creates nothing. Changing nodeType only keeps its property
		                    // records away from the last Model or Material.
		                    if (reader.isObjectType(TokenType.Objects)) {
		                        reader.nodeType = type;
		                        reader.propertyType = TokenType.IGNORE;
		                    }
		                    break;
		                }
		                case Content: {
		                    // Content bytes are kept only under a Video object, and only when the
		                    // record has values.
		                    if (reader.nodeType == TokenType.Video && count > 0) {
		                        reader.lastEmbeddedTexture().content = (byte[]) reader.readValue(bstream);
		                    }
		                    break;
		                }
		                default: break;
		            }
		            //skip what was not read from the record
		            if (end > reader.position) {
		                int skip;
		                bstream.skip(skip = (end - reader.position));
		                reader.position += skip;
		            }
	            } else {
	            	// A nameless node has only its header consumed; no data bytes are skipped for
	            	// it.
	            	continue READ_NODES;
	            }
	        }
        }
        finally {
	        //close the input stream
	        bstream.close();
        }
        // Reached only when the loop ended without an exception. The parser turns the collected
        // objects and connections into the model, and the settings then post-process it.
        reader.populateModel(model);
        settings.postProcess(model);
    }
    
    /**
     * Checks an element count read from the file against the bytes left in the record.
     */
    private static int checkCount(final int count, final int available) throws IOException {
        // A negative remainder is clamped to 0, so then only a count of 0 passes. A count of 0 is
        // always accepted.
        if (count < 0 || count > Math.max(0, available)) {
            throw new IOException("Invalid element count: " + count);
        }
        return count;
    }
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean isSupported(final ModelReaderSettings settings) {
    	// The extension is upper-cased before the test, so fbx and Fbx match as well. Only the
    	// ending counts, so any extension ending in those three letters is accepted.
    	return( settings.getFormatExtension().toUpperCase().endsWith("FBX") );
    }
}
