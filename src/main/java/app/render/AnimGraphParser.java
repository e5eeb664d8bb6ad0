/*
 * Turns a stream of animation-graph tags into an AnimGraphLibraryIO through the ITagParser
 * callbacks: parseTag runs on each opening tag and parseTagEnd on each closing one. An animGraphs
 * tag creates the library and each animGraph tag adds a named graph. Keyframe, skeleton, morph and
 * input tags create or reuse graph nodes and hook them into the current graph or into the parent
 * node. nodeStack holds the object being configured, so field, times and values tags act on its
 * top, and parseTagEnd must pop exactly what parseTag pushed. getTagOrdinals turns each tag into
 * the case number both switches use.
 */
package app.render;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;

import daldador.animation.KeyFrame;
import daldador.animation.graph.AnimGraph;
import daldador.animation.graph.AnimNode;
import daldador.animation.graph.GraphNode;
import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.io.log.Log;
import daldador.math.Percent;
import daldador.model.io.AnimGraphLibraryIO;
import daldador.model.io.ModelLibraryIO;
import daldador.model.io.ModelLibraryIO.Attrib;

public final class AnimGraphParser implements ITagParser{

	private AnimGraphLibraryIO graphLibrary;
	/**
	 * Graph that receives the skeleton, morph and keyframe nodes; each animGraph tag replaces it,
	 * so node tags attach to the most recent graph.
	 */
	private AnimGraph currentGraph;

	/**
	 * Objects being configured, innermost on top: nodes pushed by keyframe, skeleton, morph and
	 * input tags, and sub-objects pushed by field tags that carry a type attribute.
	 */
	private final Stack<Object> nodeStack = new Stack<>();
	// One entry per open field tag: true when that field pushed an object onto nodeStack
	private final Stack<Boolean> flagStack = new Stack<Boolean>();
	/**
	 * Nodes registered under their id attribute, so a later tag with the same id reuses the same
	 * instance. It is never cleared, so ids are shared across every graph this instance parses.
	 */
	private final HashMap<Integer, GraphNode> nodesById = new HashMap<Integer, GraphNode>();

	/**
	 * Instantiates through the no-argument constructor. Unchecked exceptions are rethrown
	 * unchanged, and anything else, including checked reflection exceptions, is wrapped in a
	 * RuntimeException.
	 */
	private static Object createInstance(String className) {
		try {
			Class cls = Class.forName(className);
			Object instance = null;
			return cls.newInstance();
		} catch (Throwable t) {
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
	}

	private static Object createInstance(String className, Class<?> expectedType) {
		Class<?> cls;
		try {
			// Loads the class without initializing it, so the type check below runs before the
			// class is used; it is initialized only when createInstance then instantiates it.
			cls = Class.forName(className, false, AnimGraphParser.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Rejects a type attribute naming a class that cannot be used here, e.g. a non-GraphNode
		// class on a node tag, or a class unrelated to the setter's parameter type on a field tag.
		if (!expectedType.isAssignableFrom(cls))
			throw new IllegalArgumentException(className + " is not a " + expectedType.getName());
		return createInstance(className);
	}

	@Override
	public void parseEnd() {
	}

	public AnimGraphLibraryIO getGraphLibrary() {
		return graphLibrary;
	}

	// Format: "count:v0;v1;..."
	private static final float[] parseFloatArray(String content) {
		// Example: "3:0;0.5;1" yields [0.0, 0.5, 1.0]. Tokens past the count are ignored, and too
		// few tokens make nextToken throw NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(content, ":;");
		int length = ParserUtils.parseInt(tokenizer.nextToken());
		float[] data = new float[length];
		for (int i = 0; i < data.length; i++) {
			data[i] = ParserUtils.parseFloat(tokenizer.nextToken());
		}
		return data;
	}

	@Override
	public void parseTagContains(Object tag, TagContains contains) {
	}

	@Override
	public Object getTab(String name) {
		return AnimGraphLibraryIO.AnimGraphTag.find(name);
	}

	@Override
	public Object getAttrib(String name) {
		return Attrib.findAttrib(name);
	}

	@Override
	public void parseTagEnd(Object o, TagAttributes attrs) {
		// Closing keyframe, skeleton, morph and input tags pop the node their opening tag pushed,
		// which puts the parent back on top.
		switch (getTagOrdinals()[((AnimGraphLibraryIO.AnimGraphTag) o).ordinal()]) {
		default:
			break;
		case 4:
		case 5:
		case 3:
		case 7:
			nodeStack.pop();
			break;

		case 6:
			// A field tag pushed only when it created a sub-object, so its recorded flag decides
			// whether there is anything to pop.
			boolean mustPop = flagStack.pop()
					.booleanValue();
			if (mustPop)
				nodeStack.pop();
			break;
		}
	}

	@Override
	public void parseTag(Object o, TagAttributes attrs) {
		AnimGraphLibraryIO.AnimGraphTag animGraphTag = (AnimGraphLibraryIO.AnimGraphTag) o;
		TagAttributes attributes = attrs;
		switch (getTagOrdinals()[animGraphTag.ordinal()]) {
		default:
			break;

		// Must come before any animGraph tag, because case 2 adds to graphLibrary.
		case 1:
			graphLibrary = new AnimGraphLibraryIO();
			break;

		case 2:
			String graphName = attributes.findAttrib(Attrib.name);
			currentGraph = new AnimGraph();
			graphLibrary.add(graphName, currentGraph);
			break;

		case 3:
		case 4:
		case 5:
		case 7:
			String idStr = attributes.findAttrib(Attrib.id);
			// Without an id the node is never registered, so every such tag creates a fresh
			// instance.
			int nodeId = idStr != null ? Integer.parseInt(idStr) : -1;
			GraphNode node = nodesById.get(Integer
					.valueOf(nodeId));
			// A reused node keeps its original type and name; the type and name attributes of the
			// later tag are not read.
			if (node == null) {
				node = (GraphNode) createInstance(attributes
						.findAttrib(Attrib.type), GraphNode.class);
				String nodeName = attributes
						.findAttrib(Attrib.name);
				if (nodeName != null)
					node.setName(nodeName);
				if (nodeId != -1)
					nodesById.put(Integer.valueOf(nodeId), node);
			}
			switch (getTagOrdinals()[animGraphTag.ordinal()]) {
			case 3:
				// The keyframe node must be an AnimNode, or the cast throws ClassCastException.
				currentGraph.setKeyFrameNode((AnimNode) node);
				break;

			case 4:
				currentGraph.setSkeletonGraph(node);
				break;

			case 5:
				currentGraph.setMorphGraph(node);
				break;

			case 7:
				// The parent is still on top of nodeStack, so the input is wired before the new
				// node is pushed. The index attribute must be present and numeric, or parseInt
				// throws.
				int index = Integer.parseInt(attributes
						.findAttrib(Attrib.index));
				((GraphNode) nodeStack.peek()).setInput(index, node);
				break;
			}
			// Pushed for all four tag kinds, so parseTagEnd can pop it for each of them.
			nodeStack.push(node);
			break;
			
		// Sets the property named by the name attribute on the top object, using the setter
		// SetterIntrospector finds for it. Only setters with a getter of the same type qualify.
		case 6:
			if (nodeStack.isEmpty())
				throw new IllegalStateException();
			Object objNode = nodeStack.peek();
			String parameterName;
			if ((parameterName = attributes.findAttrib(Attrib.name)) == null)
				throw new RuntimeException("name attribute missing");
			SetterIntrospector setterIntrospector = new SetterIntrospector(
					objNode);
			Method setter;
			if ((setter = setterIntrospector.findSetter(parameterName)) == null)
				throw new IllegalStateException((new StringBuilder(
						"setter missing in ")).append(
						objNode.getClass().getSimpleName()).append(
						" for parameter ").append(parameterName)
						.toString());
			String paramValue = attributes.findAttrib(Attrib.value);
			String paramType = attributes.findAttrib(Attrib.type);
			if (paramValue == null && paramType == null) {
				throw new RuntimeException("value or type attribute missing");
			}
			// When both value and type are present, value wins and no sub-object is created.
			if (paramValue != null) {
				try {
					Method method = setter;
					Class clazz = setter.getParameterTypes()[0];
					String value = paramValue;
					Object object;
					// The literal text null clears the property. Otherwise the setter's parameter
					// type picks the parser, e.g. value "0.5" on a float setter becomes 0.5f.
					if ("null".equals(value)) {
						object = null;
					} else if (clazz == String.class) {
						object = value;
					} else if (clazz == Boolean.TYPE || clazz == Boolean.class) {
						object = ParserUtils.parseBool(value);
					} else if (clazz == Integer.TYPE || clazz == Integer.class) {
						object = ParserUtils.parseInt(value);
					} else if (clazz == Float.TYPE || clazz == Float.class) {
						object = ParserUtils.parseFloat(value);
					} else {
						// Any other parameter type cannot be set from text. This exception and any
						// failure of the reflective call are logged, and parsing continues.
						throw new IllegalStateException();
					}
					method.invoke(objNode, object);
				} catch (Throwable t) {
					Log.printStack(t);
				}
				// Nothing was pushed, so the matching close must not pop.
				flagStack.push(Boolean.valueOf(false));
				break;
			}
			// The created object must fit the setter's parameter type. It is pushed even if the
			// setter call fails, so nested fields still have a target and the close stays
			// balanced.
			Object subNode = createInstance(paramType, setter.getParameterTypes()[0]);
			try {
				setter.invoke(objNode, subNode);
			} catch (Throwable t) {
				Log.printStack(t);
			}
			nodeStack.push(subNode);
			flagStack.push(Boolean.valueOf(true));
			break;

		case 10:
			KeyFrame keyFrame = (KeyFrame) nodeStack.peek();
			String timesStr;
			// Each parsed time is inserted with a fresh Percent and its position i.
			if ((timesStr = attributes.findAttrib(Attrib.value)) != null) {
				float times[] = parseFloatArray(timesStr);
				for (int i = 0; i < times.length; i++)
					keyFrame.insertOrdered(times[i], new Percent(), i);

			}
			break;

		case 11:
			KeyFrame keyFrame2 = (KeyFrame) nodeStack.peek();
			String valuesStr;
			// Each parsed value is wrapped in a Percent and stored at position i of the key frame
			// on top of nodeStack.
			if ((valuesStr = attributes.findAttrib(Attrib.value)) != null) {
				float values[] = parseFloatArray(valuesStr);
				for (int i = 0; i < values.length; i++)
					keyFrame2.setValueAt(i, new Percent(values[i]));

			}
			break;
		}
	}
	
	/**
	 * Maps each AnimGraphTag ordinal to the fixed case number the switches use, builds the table
	 * once and caches it in tagOrdinals. Because the ordinals are read at run time, reordering the
	 * enum does not change which branch runs. A tag without an entry maps to 0 and reaches
	 * default, and animation and track get numbers that no case handles. Each assignment sits in
	 * its own try, so a constant absent at run time only leaves its slot at 0.
	 */
	private static final int[] getTagOrdinals()
    {
        int ordinals[] = tagOrdinals;
        if(ordinals != null)
            return ordinals;
        ordinals = new int[AnimGraphLibraryIO.AnimGraphTag.values().length];
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.animGraph.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.animGraphs.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.animation.ordinal()] = 9;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.field.ordinal()] = 6;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.input.ordinal()] = 7;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.keyframe.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.morph.ordinal()] = 5;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.skeleton.ordinal()] = 4;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.times.ordinal()] = 10;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.track.ordinal()] = 8;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[AnimGraphLibraryIO.AnimGraphTag.values.ordinal()] = 11;
        }
        catch(NoSuchFieldError ignored) { }
        tagOrdinals = ordinals;
        return ordinals;
    }
	private static int tagOrdinals[];

}
