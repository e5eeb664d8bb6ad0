/*
 * Builds a ModelLibraryIO from a stream of model-library tags, turning each opening tag into one
 * setting on a ModelReaderSettings. A model_library tag creates the library and takes its name.
 * Each model tag starts a new settings object and adds it to the library at once, and every later
 * tag writes its value attribute into that current model, so settings tags must follow their model
 * tag. Closing tags and tag contents are ignored, so all state comes from opening tags and the
 * currentModel pointer.
 */
package app.render;

import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.io.ModelLibraryIO;
import daldador.model.io.ModelLibraryIO.Attrib;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.util.Optimizer;

public final class ModelLibraryParser implements ITagParser{

		/**
		 * Created by the model_library tag and null until then; model tags add to it, so
		 * model_library must come first.
		 */
		private ModelLibraryIO modelLibrary;
		/**
		 * Settings of the most recent model tag. Every value tag writes here, so value tags need a
		 * model tag before them.
		 */
		private ModelReaderSettings currentModel = null;

		@Override
		public void parseEnd() {
		}

		public ModelLibraryIO getModelLibrary() {
			return modelLibrary;
		}

		@Override
		public void parseTagContains(Object o, TagContains tagcontains) {
		}

		@Override
		public Object getTab(String s) {
			return ModelLibraryIO.ModelTag.find(s);
		}

		@Override
		public Object getAttrib(String s) {
			return Attrib.findAttrib(s);
		}

		@Override
		public void parseTagEnd(Object o, TagAttributes tagattributes) {
		}

		@Override
		public void parseTag(Object o, TagAttributes attrs) {
			ModelLibraryIO.ModelTag modelTag = (ModelLibraryIO.ModelTag) o;
            TagAttributes attributes = attrs;
            ModelLibraryIO.ModelTag modelTag1 = modelTag;
            // Tags without a mapping get case 0 and match nothing here. Heightmap (13) also has no
            // case of its own and is used only as the parent of maxFaces.
            switch(getTagOrdinals()[modelTag1.ordinal()])
            {
            case 1:
                modelLibrary = new ModelLibraryIO();
                // The library name is whatever findAttrib returns for name, which may be null when
                // the attribute is absent.
                modelLibrary.setName(attributes.findAttrib(Attrib.name));
                break;

            // The id starts as the model's name attribute, and the settings object is registered
            // at once, so later tags change an object the library already holds.
            case 2:
                currentModel = new ModelReaderSettings();
                currentModel.id = attributes.findAttrib(Attrib.name);
                modelLibrary.addModel(currentModel);
                break;

            case 3:
                // The value attribute is wrapped in a Stream; a repeated modelStream tag replaces
                // the earlier stream.
                currentModel.stream = new Stream(attributes.findAttrib(Attrib.value));
                break;

            // modelId only fills in an id the model tag left null, so a name on the model tag
            // takes precedence.
            case 4:
                if(currentModel.id == null)
                {
                    currentModel.id = attributes.findAttrib(Attrib.value);
                    break;
                } else
                {
                    break;
                }

            case 5:
                currentModel.modelFormatExt = attributes.findAttrib(Attrib.value);
                break;

            case 6:
                currentModel.weaponStream = new Stream(attributes.findAttrib(Attrib.value));
                break;

            case 7:
                currentModel.animated = ParserUtils.parseBool(attributes.findAttrib(Attrib.value));
                break;

            // The first animationStream tag becomes the main stream, and each later one is
            // appended to animationAdditional by copying into an array one longer. Example: three
            // tags give animationStream = first and animationAdditional = [second, third].
            case 8:
            	Stream stream = new Stream(attributes.findAttrib(Attrib.value));
                if(currentModel.animationStream == null)
                {
                    currentModel.animationStream = stream;
                } else
                {
                    Stream additionalStreams[];
                    if(currentModel.animationAdditional != null)
                    {
                    	additionalStreams = new Stream[currentModel.animationAdditional.length + 1];
                        for(int i = 0; i < currentModel.animationAdditional.length; i++)
                            additionalStreams[i] = currentModel.animationAdditional[i];

                        additionalStreams[additionalStreams.length - 1] = stream;
                    } else
                    {
                    	additionalStreams = new Stream[1];
                        additionalStreams[0] = stream;
                    }
                    currentModel.animationAdditional = additionalStreams;
                }
                break;

            case 9:
                currentModel.textureStream = new Stream(attributes.findAttrib(Attrib.value));
                break;

            case 10:
                currentModel.character = ParserUtils.parseBool(attributes.findAttrib(Attrib.value));
                break;

            case 11:
                currentModel.qualityName = attributes.findAttrib(Attrib.value);
                break;

            case 12:
                currentModel.skinName = attributes.findAttrib(Attrib.value);
                break;

            case 14:
                // Height and the grid sizes are read as floats from the value attribute.
                currentModel.heightmapHeight = ParserUtils.parseFloat(attributes.findAttrib(Attrib.value));
                break;

            case 15:
                currentModel.heightmapGridWidth = ParserUtils.parseFloat(attributes.findAttrib(Attrib.value));
                break;

            case 16:
                currentModel.heightmapGridDepth = ParserUtils.parseFloat(attributes.findAttrib(Attrib.value));
                break;

            // scale sets grid width and depth to one value. A later gridWidth or gridDepth tag
            // overrides just that axis, and an earlier one is overwritten.
            case 17:
                currentModel.heightmapGridWidth = currentModel.heightmapGridDepth = ParserUtils.parseFloat(attributes.findAttrib(Attrib.value));
                break;

            // Each optimizerParam tag replaces the previous Optimizer instead of combining with
            // it, and its value is read as hexadecimal.
            case 18:
                Optimizer optimizer = new Optimizer();
                optimizer.setOptimizations(ParserUtils.parseHexInt(attributes.findAttrib(Attrib.value)));
                currentModel.optimizer = optimizer;
                break;

            // The value must match a LightingMode constant name exactly, as Enum.valueOf requires.
            // An unknown or missing name is logged and the previous lighting setting stays.
            case 19:
                try
                {
                    currentModel.lighting = LightingMode.valueOf(attributes.findAttrib(Attrib.value));
                }
                catch(Throwable t)
                {
                    Log.printStack(t);
                }
                break;

            case 20:
                currentModel.lightingSmoothAngle = ParserUtils.parseFloat(attributes.findAttrib(Attrib.value));
                break;

            // octree needs no value: its presence alone turns space partitioning on, and its child
            // tags then set the octree limits.
            case 21:
                currentModel.spacePartitioning = true;
                break;

            case 22:
                // maxSubdivisions is parsed as a decimal int, unlike the hexadecimal
                // optimizerParam.
                currentModel.octreeMaxSubdivisions = ParserUtils.parseInt(attributes.findAttrib(Attrib.value));
                break;

            case 23:
                // maxFaces applies to the enclosing heightmap or octree tag
                ModelLibraryIO.ModelTag tag = (ModelLibraryIO.ModelTag)attributes.getTagAt(1);
                // Case 13 is heightmap and 21 is octree, so the value goes to
                // heightmapOctreeMaxFaces or octreeMaxFaces. Any other parent hits default and the
                // value is dropped.
                switch(getTagOrdinals()[tag.ordinal()])
                {
                default:
                    break;

                case 13:
                    currentModel.heightmapOctreeMaxFaces = ParserUtils.parseInt(attributes.findAttrib(Attrib.value));
                    break;

                case 21:
                    currentModel.octreeMaxFaces = ParserUtils.parseInt(attributes.findAttrib(Attrib.value));
                    break;
                }
                break;

            case 24:
                // minVolume and optimize apply to the octree settings whether or not an octree tag
                // was seen.
                currentModel.octreeMinVolume = ParserUtils.parseFloat(attributes.findAttrib(Attrib.value));
                break;

            case 25:
                // This flag is separate from the Optimizer that optimizerParam sets.
                currentModel.octreeOptimizeMesh = ParserUtils.parseBool(attributes.findAttrib(Attrib.value));
                break;

            case 26:
                currentModel.addPathInTextureFinder = ParserUtils.parseBool(attributes.findAttrib(Attrib.value));
                break;

            case 27:
                // The prefix is stored as raw text, or null when the value attribute is absent.
                currentModel.prependTexturePath = attributes.findAttrib(Attrib.value);
                break;

            case 28:
                currentModel.useDiffuseAlpha = ParserUtils.parseBool(attributes.findAttrib(Attrib.value));
                break;

            case 29:
                currentModel.forceAlphaTest = ParserUtils.parseBool(attributes.findAttrib(Attrib.value));
                break;
            }
		}

		/**
		 * Maps each ModelTag ordinal to the fixed case number the switch uses, builds the table
		 * once and caches it in tagOrdinals. Because the ordinals are read at run time, reordering
		 * the enum does not change which branch runs. Each assignment has its own try, so a
		 * constant missing at run time leaves its slot at 0, and that tag is ignored.
		 */
		private static final int[] getTagOrdinals()
	    {
	        int ordinals[] = tagOrdinals;
	        if(ordinals != null)
	            return ordinals;
	        ordinals = new int[ModelLibraryIO.ModelTag.values().length];
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.addPathInTextureFinder.ordinal()] = 26;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.animated.ordinal()] = 7;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.animationStream.ordinal()] = 8;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.character.ordinal()] = 10;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.forceAlphaTest.ordinal()] = 29;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.gridDepth.ordinal()] = 16;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.gridWidth.ordinal()] = 15;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.height.ordinal()] = 14;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            // heightmap needs its number even though the main switch has no case 13, because
	            // the maxFaces branch compares the parent tag against it.
	            ordinals[ModelLibraryIO.ModelTag.heightmap.ordinal()] = 13;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.lighting.ordinal()] = 19;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.lightingSmoothAngle.ordinal()] = 20;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.maxFaces.ordinal()] = 23;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.maxSubdivisions.ordinal()] = 22;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.minVolume.ordinal()] = 24;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.model.ordinal()] = 2;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.modelFormatExt.ordinal()] = 5;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.modelId.ordinal()] = 4;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.modelStream.ordinal()] = 3;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.model_library.ordinal()] = 1;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            // octree's 21 serves both the main switch and the maxFaces parent check.
	            ordinals[ModelLibraryIO.ModelTag.octree.ordinal()] = 21;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.optimize.ordinal()] = 25;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.optimizerParam.ordinal()] = 18;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.prependTexturePath.ordinal()] = 27;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.qualityName.ordinal()] = 11;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.scale.ordinal()] = 17;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.skinName.ordinal()] = 12;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.textureStream.ordinal()] = 9;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.useDiffuseAlpha.ordinal()] = 28;
	        }
	        catch(NoSuchFieldError ignored) { }
	        try
	        {
	            ordinals[ModelLibraryIO.ModelTag.weaponStream.ordinal()] = 6;
	        }
	        catch(NoSuchFieldError ignored) { }
	        tagOrdinals = ordinals;
	        return ordinals;
	    }
	    /**
	     * Cache for getTagOrdinals; null until the first parseTag call.
	     */
	    private static int tagOrdinals[];
	}
