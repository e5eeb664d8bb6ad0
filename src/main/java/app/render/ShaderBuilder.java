package app.render;

import java.util.HashSet;
import java.util.LinkedHashSet;

import daldador.shader.glsl.GlslShader;
import daldador.shader.glsl.ShaderAttribute;
import daldador.shader.glsl.ShaderUniform;
import daldador.util.FastVector;
import daldador.util.IValueCopy;
import app.render.ShaderSource.ShaderBlock;
import app.render.ShaderSource.ShaderNode;
import app.render.ShaderSource.GuardedShaderNode;
import app.render.ShaderSource.FunctionBlock;
import app.render.ShaderSource.ShaderDeclarations.DefineDecl;
import app.render.ShaderSource.ShaderDeclarations.UniformDecl;
import app.render.ShaderSource.ShaderDeclarations.VaryingDecl;
import app.render.ShaderSource.ShaderDeclarations.AttributeDecl;
import app.render.Builtins.Dependency;
import app.render.Builtins.DefineConstant;
import app.render.Builtins.UniformConstant;
import app.render.Builtins.VaryingConstant;

/**
 * Shader builder
 *
 */
public final class ShaderBuilder
{

	public static final Object sentinel = new Object();
	
	private final FastVector<ShaderNode> nodes = new FastVector<ShaderNode>(0);
	private VertexSection vertexSection = new VertexSection();
	private FragmentSection fragmentSection = new FragmentSection();
	private FastVector<ShaderNode> vertexOrder;
	private FastVector<ShaderNode> fragmentOrder;
	private GlslShader shader;
	
	/**
	 * Create a new instance
	 */
	public ShaderBuilder()
	{
	}
	
	/**
	 * Search for a node in the collected shader unit list.<br>
	 * The node is identified by its name.
	 * @param name node name
	 * @return true if the node has already been added to the collected nodes.
	 */
	private boolean containsName(String name)
	{
		// This is a linear scan comparing names with equals, so a node with a null name throws
		// here.
		for(ShaderNode node : nodes)
		{
			if(node.name.equals(name))
				return true;
		}
		return false;
	}
	
	/**
	 * Resolve all shader units required dependencies.<br>
	 * The source shader must have been previously finalized to operate.
	 * @param source input shader source
	 */
	public final void resolve(ShaderSource source)
	{		
		//add the blocks from the source that have not already been added to the graph
		for(Dependency b : source.blocks)
		{
			// Blocks whose name is already a node are skipped, since addNode would throw on them.
			if(!containsName(b.name()))
				addNode(source, b.getNode());
		}
		
		//compute the enable flags of the guarded nodes
		resolveFlags();
		
		//now examine nodes that can be enabled
		for(;;)
		{
			//propagate the requirements until nothing is added

			int added = 0;
			// Size is re-read on every step, so nodes appended by propagate during this pass are
			// visited in the same pass.
			for(int i=0; i<nodes.size(); i++)
			{
				final ShaderNode node = nodes.get(i);
				
				//propagate the requirements from the vertex shader
				if(node.function != null)
				{
					int res = propagate(source, node, true);
					added += res;
				}
				
				//propagate the requirements from the fragment shader
				if(node.unit != null)
				{
					int res = propagate(source, node, false);
					added += res;
				}
			}
			
			// The loop ends only after a full pass over all nodes adds nothing; propagate throws
			// rather than returning 0 when a missing name cannot be provided.
			if(added != 0)
				continue;//try again with a new node
			break;
		}
		
		//apply the declarations of each node and of its enabled children
		for(ShaderNode node : nodes)
		{
			if(node.function != null)
			{
				ShaderBuilder.applyDeclarations(node.function, vertexSection);
			}
			if(node.unit != null)
			{
				ShaderBuilder.applyDeclarations(node.unit, fragmentSection);
			}
			//apply for enabled children
			for (GuardedShaderNode child : node.children)
			{
				// Only children enabled by the last resolveFlags contribute declarations.
				if (child.functionUsed)
				{
					ShaderBuilder.applyDeclarations(child.function,
							vertexSection);
				}
				if (child.unitUsed)
				{
					ShaderBuilder.applyDeclarations(child.unit,
							fragmentSection);
				}
			}
		}
		
		//after everything we merge the varyings from one section to
		//the other
		ShaderBuilder.mergeUniforms(vertexSection, fragmentSection);
		// Called in both directions, so both sections end with the same varying names: each keeps
		// its own first, then gains the ones only the other had.
		ShaderBuilder.mergeUniforms(fragmentSection, vertexSection);
	}

	/**
	 * Add the nodes used by a shader block.<br>
	 * @param source input shader source
	 * @param block shader block
	 */
	private void addRequirements(ShaderSource source, ShaderBlock block)
	{
		for(Dependency b : block.usedBlocks)
		{
			if(!containsName(b.name()))
			{
				addNode(source, b.getNode());
			}
		}
	}
	
	/**
	 * Add a shader node to the processing graph.
	 * @param source input shader source
	 * @param node shader node
	 * @return true if the node was added
	 */
	private final boolean addNode(ShaderSource source, ShaderNode node)
	{
		//check node first
		final boolean res;
		if(node == null)
			res = false;
		else if(containsName(node.name))
			res = false;
		else
		{
			// reset is called only on a node newly put in the list, never on one already present.
			boolean b = nodes.add(node);
			if(b)
				node.reset();
			res = b;
		}
		// Both a null node and an already present name end here, so callers check containsName
		// first and the method either returns true or throws.
		if(!res)
			throw new RuntimeException();
		//add the nodes used by the node
		if(node.function != null)
		{
			// Used blocks are added depth first, so they are all in the list before addNode
			// returns.
			addRequirements(source, node.function);
		}
		if(node.unit != null)
		{
			addRequirements(source, node.unit);
		}
		return res;
	}
		
	/**
	 * Try propagating the requirements of the specified shader node.
	 * @param source input shader source
	 * @param node shader node
	 * @param vertex true to propagate function declarations, false to propagate unit declarations 
	 * @return the number of nodes added to the processing graph
	 */
	private int propagate(ShaderSource source, ShaderNode node, boolean vertex)
	{	
		//vertex or fragment block?
		final ShaderBlock block = vertex?node.function:node.unit;

		//// list all requirements from the node ////
		FastVector<String> requirements = new FastVector<String>(block.structs.size()+block.functions.size());
		requirements.addAll(block.structs);
		requirements.addAll(block.functions);
		
		//contains requirements that are not satisfied in the current stack
		FastVector<String> requiredBlocks = new FastVector<String>();
		
		//// list requirements not provided by existing nodes ////
		dependencies_loop: for(String a2 : requirements)
		{
			//we search among declared nodes
			for(ShaderNode node2 : nodes)
			{
				FastVector<String> available = new FastVector<String>();
				// Only names provided for the same stage count.
				node2.collect(available, vertex, false);
				for(String a3 : available)
				{
					if(a3.equals(a2))
						continue dependencies_loop;//dependency found
				}
				
			}		
			//dependency not found: add as an unsatisfied dependency
			requiredBlocks.add(a2);
		}
		
		//every requirement is already provided
		if(requiredBlocks.size() <= 0)
			return 0;

		//// try to satisfy requirements ////
		int added = 0;
		// Candidates are tried in declaration order; one is added only if it provides at least one
		// still-missing name.
		for(Dependency b : block.requiredBlocks)
		{
			//skip a missing node or a node already used
			final ShaderNode d = b.getNode();
			if(d == null || containsName(b.name()))
				continue;
			//list everything the node provides
			FastVector<String> depsFor = new FastVector<String>();
			d.collect(depsFor, vertex, false);
			boolean needed = false;
			//check for an unsatisfied dependency provided by the node
			unsatisfied_loop: for (String a2 : requiredBlocks)
			{
				for (String a3 : depsFor)
				{
					if (!a3.equals(a2))
						continue;
					//add node to processing graph
					needed = addNode(source, d);
					// addNode either returns true or throws, so needed is true whenever this line
					// is reached.
					added++;
					break unsatisfied_loop;
				}
			}
			//dependency found that can be satisfied
			if (needed)
			{
				//dependencies provided by the node can be removed from the unsatisfied list
				for (int u = requiredBlocks.size() - 1; u >= 0; u--)
				{
					// The walk runs from the end so remove(u) does not shift entries not yet
					// visited.
					final String a2 = requiredBlocks.get(u);
					for (String a3 : depsFor)
					{
						if (!a3.equals(a2))
							continue;
						requiredBlocks.remove(u);
						break;
					}
				}
			}// end if
			//nothing is missing anymore
			if(requiredBlocks.size() <= 0)
				break;
		}// end for
		// New nodes may let guarded children pass canEnable, so flags are recomputed; names still
		// missing are left for the next pass of the loop in resolve.
		if(added > 0)//something was added: try to compute flags again
		{			
			resolveFlags();
		}
		else if(!requiredBlocks.isEmpty())//something is still missing
		{
			throw new RuntimeException();
		}
		
		// effective propagation
		return added;
	}
	
	/**
	 * Compute enable flags for all guarded nodes
	 */
	private void resolveFlags()
	{
		// A flag is set only when the child has a block for that stage; otherwise the previous
		// value stays.
		for (ShaderNode node : nodes)
		{
			// check all children
			// to see their enable status
			for (GuardedShaderNode child : node.children)
			{
				if (child.function != null)
					child.functionUsed = canEnable(child, true);
				if (child.unit != null)
					child.unitUsed = canEnable(child, false);
			}
		}
	}

	/**
	 * Check if a guarded shader node can be safely enabled.
	 * @param guarded guarded shader node
	 * @param vertex if true check the function, if false check the unit
	 * @return true if all used nodes are declared and all requirements can be satisfied
	 */
	private boolean canEnable(GuardedShaderNode guarded, boolean vertex)
	{
		final ShaderBlock guardedBlock = vertex?guarded.function:guarded.unit;
		// Every used block must already be a node by name; one absent name disables the child for
		// this stage.
		for(Dependency b : guardedBlock.usedBlocks)
		{
			//find associated declared node
			declared_loop: for(;;)
			{
				for(ShaderNode node2 : nodes)
				{
					if(!node2.name.equals(b.name()))
						continue;
					//associated node found
					break declared_loop;
				}
				//associated node not found: we cannot enable this
				return false;
			}
		}
		//gather node requirements
		final ShaderBlock block = vertex?guarded.function:guarded.unit;
		FastVector<String> requiredBlocks = new FastVector<String>(block.structs.size()+block.functions.size());
		requiredBlocks.addAll(block.structs);
		requiredBlocks.addAll(block.functions);
		//find one node matching each requirement
		boolean res = true;
		// An empty requirement list leaves res true.
		dependencies_loop: for(String required : requiredBlocks)
		{
			//we search among declared nodes
			for(ShaderNode node2 : nodes)
			{
				FastVector<String> deps2;
				
				//function and fragment shader usage differ...
				if(vertex)
				{
					deps2 = new FastVector<String>();
					node2.collect(deps2, true,false);
				}
				else
				{
					deps2 = new FastVector<String>();
					node2.collect(deps2, false,false);
				}

				//check for values in the node provided list
				for(String provided : deps2)
				{
					if(provided.equals(required))
						continue dependencies_loop;//dependency found
				}
			}
			
			//not all dependencies could be met
			res = false;
			break dependencies_loop;
		}
		return res;
	}
		
	/**
	 * Apply all declarations from a shader unit to a shader section.
	 * @param block shader unit
	 * @param section output section
	 */
	private static void applyDeclarations(ShaderBlock block, Section section)
	{	
		// apply define declarations
		defines_loop: for(String varName : block.uniformDecls)
		{
			//check if the define is not already present in the output section
			if(!section.hasDeclaration(varName))
			{
				//look among predefined defines
				for(DefineConstant uc : DefineConstant.values())
				{
					if(!uc.name().equals(varName))
						continue;
					boolean res = true;
					//define found: add its declaration
					DefineDecl decl = uc.declaration();
					// This also throws when the constant has no declaration, or when its
					// declaration's own name is already present, which can happen when it differs
					// from the enum name checked above.
					if(decl == null)
						res = false;
					else if(section.hasDeclaration(decl.name))
						res = false;
					else
						res = section.declarations.add(decl);
					if(!res)
						throw new RuntimeException();
					//move to next
					continue defines_loop;
				}
				//the define is not declared
				throw new RuntimeException();
			}
		}
		for(String varName : block.attributeDecls)
		{
			//check if the uniform is not already present in the output section
			if(!section.hasUniform(varName))
			{
				// UniformConstant is searched before ShaderUniform.Predefined, so a name in both
				// gets the constant's type and value with array length -1.
				UniformDecl newUniform = null;
				//we first look among uniform constants
				for(UniformConstant uc : UniformConstant.values())
				{
					if(!uc.name().equals(varName))
						continue;
					newUniform = new UniformDecl(
							uc.type,
							uc.precision,
							-1,
							uc.name(),
							uc.value);
					break;
				}
				if(newUniform == null)
				{
					//then among predefined uniforms
					for(ShaderUniform.Predefined uc : ShaderUniform.Predefined.values())
					{
						if(!uc.name().equals(varName))
							continue;
						newUniform = new UniformDecl(
								uc.type,
								uc.precision,
								uc.arrayLength,
								uc.name(),
								uc.defaultValue);
						break;
					}
					//we could not find the uniform because it is not declared
					if(newUniform == null)
						throw new RuntimeException();
				}
				boolean res = section.hasUniform(newUniform.varName) ? false : section.uniforms.add(newUniform);
				if(!res)
					throw new RuntimeException();
			}
		}
		// apply vertex specific attributes
		if(section.getClass() == VertexSection.class)
		{
			// Any block applied to a VertexSection must be a FunctionBlock or this cast fails;
			// resolve passes only node.function and child.function here.
			VertexSection vs = (VertexSection)section;
			FunctionBlock function = (FunctionBlock)block;
			entries_loop: for(String name : function.entries)
			{
				if(vs.hasAttribute(name))
					continue;

				//vertex shader input not found
				//add it to the output vertex shader
				ShaderAttribute[] vis = ShaderAttribute.values();
				for(ShaderAttribute vi : vis)
				{
					if(!vi.name().equals(name))
						continue;
					
					if(!vs.addAttribute(new AttributeDecl(vi.type, vi.precision, vi.name())))
						throw new RuntimeException();
					//attribute added to vertex shader
					//move on to next
					continue entries_loop;
				}
				//unknown attribute
				throw new RuntimeException();
			}
		}
		// apply varying declarations
		declarations_loop: for(String dv : block.declarations)
		{
			//avoid including duplicate declarations
			if(section.hasVarying(dv))
				continue declarations_loop;
			//we search among predefined varyings
			for(VaryingConstant dvc : VaryingConstant.values())
			{
				//wrong name
				if(!dvc.name().equals(dv))
					continue;
				//declaration match
				//add to shader
				boolean res = true;
				VaryingDecl decl = dvc.declaration();
				if(decl == null)
					res = false;
				else if(section.hasVarying(decl.varName))
					res = false;
				else
					res = section.varyings.add(decl);
				if(!res)
					throw new RuntimeException();
				//move to next
				continue declarations_loop;
			}
			//unknown varying
			throw new RuntimeException();
		}
		//varyings shared by both shaders are merged later
		//because other varyings may be added after
	}
	
	/**
	 * Add the varyings of a section that are missing from the other one.
	 * @param source section to copy the varyings from
	 * @param target section receiving the varyings
	 */
	private static void mergeUniforms(Section source, Section target)
	{
		for(VaryingDecl vv : source.varyings)
		{
			if(target.hasVarying(vv.varName))
				continue;

			target.addVarying(vv);
		}
	}
	
	/**
	 * This must follow resolve, since it reads the functionUsed and unitUsed flags; build throws
	 * unless this has run.
	 */
	public final void orderNodes()
	{
		vertexOrder = new FastVector<ShaderNode>(0);
		fragmentOrder = new FastVector<ShaderNode>(0);
		
		//gather vertex shader units
		FastVector<ShaderNode> liste = new FastVector<ShaderNode>(0);
		// liste is reused for both stages; sortNodes either empties it or throws, so the same
		// check holds before the fragment gathering.
		if(!liste.isEmpty()) throw new RuntimeException();
		for(ShaderNode node : nodes)
		{
			if(node.function != null)
				liste.add(node);
			for(GuardedShaderNode child : node.children)
			{
				if(child.functionUsed)
					liste.add(child);
			}
		}
		//sort vertex units
		sortNodes(vertexOrder, liste, true);
		
		//gather fragment shader units
		if(!liste.isEmpty()) throw new RuntimeException();
		for(ShaderNode	node : nodes)
		{
			if(node.unit != null)
				liste.add(node);
			for(GuardedShaderNode child : node.children)
			{
				if(child.unitUsed)
					liste.add(child);
			}
		}
		//sort fragment units
		sortNodes(fragmentOrder, liste, false);
	}
	
	/**
	 * Sort nodes so that each node comes after the nodes it depends on.
	 * Throws when no node could be sorted in two passes in a row.
	 */
	private void sortNodes(FastVector<ShaderNode> output, FastVector<ShaderNode> liste, boolean vertex)
	{
		boolean abort = false;
		while(!liste.isEmpty())
		{
			int count = 0;
			// Walking backwards keeps remove(i) from shifting entries not yet visited; among nodes
			// ready in the same pass, higher indexes are output first.
			for(int i=liste.size()-1; i>=0; i--)
			{
				ShaderNode node = liste.get(i);
				// vertex or fragment block?
				final ShaderBlock block = vertex ? node.function : node.unit;
				// get list of everything provided by sorted nodes
				FastVector<String> requiredBlocks = new FastVector<String>();
				// Fragment blocks may also use anything provided by nodes that have no fragment
				// unit, whether sorted or not.
				if(!vertex)
				{
					for(ShaderNode d2 : nodes)
					{
						if(d2.unit != null)
							continue;
						d2.collectAll(requiredBlocks);
					}
				}
				// This is re-collected for each node, so a node moved earlier in this pass already
				// counts as provided.
				for (ShaderNode d2 : output)
				{
					d2.collect(requiredBlocks, vertex, true);
				}

				// get list of all requirements of the node
				FastVector<String> usedBlocks = new FastVector<String>(block.structs.size()+block.functions.size());
				usedBlocks.addAll(block.structs);
				usedBlocks.addAll(block.functions);
				// check that each requirement is in the provided list
				FastVector<String> unavailable = new FastVector<String>();
				usedBlocks_loop: for (String d : usedBlocks)
				{
					for (String a2 : requiredBlocks)
					{
						if (a2.equals(d))
							continue usedBlocks_loop;
					}
					//not found
					unavailable.add(d);
				}
				// A node is ready only when every struct and function name it needs is provided;
				// e.g. needing A and B with only A provided leaves it pending.
				boolean fix = unavailable.size() <= 0;
				if(fix)
				{
					// a function used by the node must not be declared by another pending node
					final ShaderBlock nodeBlock = vertex ? node.function : node.unit;
					// Even then it waits while any other pending node for this stage lists one of
					// its function names among its varyings or structs.
					functions_loop: for (String d : nodeBlock.functions)
					{
						// look among all pending nodes
						for (ShaderNode other : liste)
						{
							if (other == node)
								continue;
							final ShaderBlock otherBlock = vertex ? other.function : other.unit;
							for (String d2 : otherBlock.varyings)
							{
								if (d2.equals(d))
								{
									fix = false;
									break functions_loop;
								}
							}
							for (String d2 : otherBlock.structs)
							{
								if (d2.equals(d))
								{
									fix = false;
									break functions_loop;
								}
							}
						}
					}
				}

				// move the node to the output list
				if(fix)
				{
					final ShaderBlock sorted = vertex ? node.function : node.unit;
					if (sorted == null)
						throw new RuntimeException();
					// Marks the block as ordered for this stage.
					sorted.resolved = true;
					output.add(node);
					liste.remove(i);
					count++;
				}
			}// end loop

			// An empty pass leaves output and liste unchanged, so the next pass is empty as well;
			// the throw therefore comes on the pass right after the first one that moves nothing.
			if (count <= 0)
			{
				if (abort)
					throw new RuntimeException();
				abort = true;
			}
		}// end loop
	}

	
	//	************************************************************* *
	//	****  BUILDER
	//	************************************************************* *
		
	/**
	 * Build the shader from the collected shader nodes
	 */
	public final void build(String name)
	{
		final StringBuffer vs = new StringBuffer();
		final StringBuffer fs = new StringBuffer();
		vs.append("/*\n * ===================================\n"
				+ " * Shader generated by Sample Engine.\n"
				+ " * http://engine.example/\n"
				+ " * Copyright \u00a9 2007-2011 Sample Author\n"
				+ " * ===================================\n */\n\n");
		// On GL_ES the macros expand to precision qualifiers; elsewhere they expand to nothing.
		vs.append("#ifdef GL_ES\n"
			+"#define HIGHP highp\n"
			+"#define MEDIUMP mediump\n"
			+"#define LOWP lowp\n"
			+"#else\n"
			+"#define HIGHP \n"
			+"#define MEDIUMP \n"
			+"#define LOWP \n"
			+"#endif\n\n");
		fs.append("/*\n * ===================================\n"
				+ " * Shader generated by Sample Engine.\n"
				+ " * http://engine.example/\n"
				+ " * Copyright \u00a9 2007-2011 Sample Author\n"
				+ " * ===================================\n */\n\n");
		fs.append("#ifdef GL_ES\n"
			+"#define HIGHP highp\n"
			+"#define MEDIUMP mediump\n"
			+"#define LOWP lowp\n"
			+"#else\n"
			+"#define HIGHP \n"
			+"#define MEDIUMP \n"
			+"#define LOWP \n"
			+"#endif\n\n");
		//step1
		FastVector<ShaderNode> vb = new FastVector<ShaderNode>();
		FastVector<ShaderNode> fb = new FastVector<ShaderNode>();

		// orderNodes must have run first.
		if(vertexOrder == null)
			throw new RuntimeException();
		vb.addAll(vertexOrder);		
		if(fragmentOrder == null)
			throw new RuntimeException();
		fb.addAll(fragmentOrder);

		// The sets drop lines repeated across blocks and keep the sorted order of first occurrence.
		HashSet<String> vbs = new LinkedHashSet<String>();
		HashSet<String> vbp = new LinkedHashSet<String>();
		HashSet<String> fbs = new LinkedHashSet<String>();
		HashSet<String> fbp = new LinkedHashSet<String>();
		for(ShaderNode b : vb)
		{
			for(String s : b.function.defines)
				vbs.add(s);
			for(String s : b.function.prologue)
				vbp.add(s);
		}
		for(ShaderNode b : fb)
		{
			for(String s : b.unit.defines)
				fbs.add(s);
			for(String s : b.unit.prologue)
				fbp.add(s);
		}
		
		//append the define declarations
		ShaderBuilder.appendDeclarations(vs, vertexSection);
		ShaderBuilder.appendDeclarations(fs, fragmentSection);
		//step2
		for(String s : vbs)
		{
			vs.append(s);
			vs.append("\n");
		}
		for(String s : fbs)
		{
			fs.append(s);
			fs.append("\n");
		}
		//step3
		ShaderBuilder.appendSection(vs, vertexSection);
		ShaderBuilder.appendSection(fs, fragmentSection);
		//step4
		for(String s : vbp)
		{
			vs.append(s);
			vs.append("\n");
		}
		for(String s : fbp)
		{
			fs.append(s);
			fs.append("\n");
		}

		//main
		vs.append("void main() {");
		vs.append("\n");
		// main holds each block's name line in sorted order, so a block's line comes after those
		// of the blocks it depends on.
		for(ShaderNode b : vb)
		{
			vs.append(b.function.name);
			vs.append("\n");			
		}
		vs.append("}");
		vs.append("\n");
		fs.append("void main() {");
		fs.append("\n");
		for(ShaderNode b : fb)
		{
			fs.append(b.unit.name);
			fs.append("\n");			
		}		
		fs.append("}");
		fs.append("\n");
				
		GlslShader shader = new GlslShader(name, vs.toString(), fs.toString());
		// Vertex uniforms are added before fragment ones.
		ShaderBuilder.addUniforms(shader, vertexSection);
		ShaderBuilder.addUniforms(shader, fragmentSection);
		this.shader = shader;
	}
		
	/**
	 * Append all define declarations to a buffer
	 */
	private static void appendDeclarations(StringBuffer output, Section section)
	{
		for(int i=0; i<section.declarations.size(); i++)
		{
			final DefineDecl decl = section.declarations.get(i);
			output.append(decl.toString());
			output.append("\n");
		}
		if(section.declarations.size() > 0)
			output.append("\n");
	}
	
	/**
	 * Append a section to a buffer
	 */
	private static void appendSection(StringBuffer output, Section section)
	{
		if(section.getClass() == VertexSection.class)
		{
			VertexSection vs = (VertexSection)section;
			for(int i=0; i<vs.getAttributeCount(); i++)
			{
				final AttributeDecl attr = vs.getAttribute(i);
				output.append(attr.toString());
				output.append("\n");
			}
			if(vs.getAttributeCount() > 0)
				output.append("\n");
		}
		for(int i=0; i<section.uniforms.size(); i++)
		{
			final UniformDecl uniform = section.getUniform(i);
			output.append(uniform.toString());
			output.append("\n");
		}
		if(section.uniforms.size() > 0)
			output.append("\n");
		for(int i=0; i<section.varyings.size(); i++)
		{
			final VaryingDecl varying = section.varyings.get(i);
			output.append(varying.toString());
			output.append("\n");
		}
		if(section.varyings.size() > 0)
			output.append("\n");
	}

	/**
	 * Append all uniforms to a shader
	 */
	private static void addUniforms(GlslShader shader, Section section)
	{
		for(int i=0; i<section.uniforms.size(); i++)
		{
			final UniformDecl uniform = section.getUniform(i);
			// A null value source is passed on as null; any other is cloned for each built shader.
			IValueCopy value = uniform.valueSource;
			if(value != null)
				value = value.clone();
			shader.addUniform(new ShaderUniform(uniform.varName, uniform.type, value));
		}
	}
	
	/**
	 * Return the resulting shader
	 */
	public final GlslShader getShader()
	{
		return shader;
	}

	
	//// *********** ////
	//// BUILD STATS ////
	//// *********** ////	

	/**
	 * Compute shader statistics
	 * @return shader statistics
	 */
	public final ShaderStatistics computeStats()
	{
		final ShaderStatistics stats = new ShaderStatistics();
		// The counts reflect the sections as filled by resolve; before resolve every count is
		// zero.
		stats.attributeCount = vertexSection.attributes.size();
		for(AttributeDecl v : vertexSection.attributes)
		{
			if(v.varName.equals(ShaderAttribute.uv.name()))
				stats.uvAttributeCount++;
			else if(v.varName.equals(ShaderAttribute.uv2.name()))
				stats.uvAttributeCount++;
		}
		for(UniformDecl u : vertexSection.uniforms)
		{
			if(!u.type.isTextureUnit())
			{
				// e.g. a type of 4 floats with length 3 adds 12.
				int s = u.type.sizeInFloats() * u.getLength();
				stats.vertexUniformFloats += s;
			}
			else
			{
				stats.vertexTextureUnits++;
			}
		}
		for(UniformDecl u : fragmentSection.uniforms)
		{
			if(!u.type.isTextureUnit())
			{
				int s = u.type.sizeInFloats() * u.getLength();
				stats.fragmentUniformFloats += s;
			}
			else
			{
				stats.fragmentTextureUnits++;
			}
		}
		VaryingDecl v;
		// Only the vertex section is counted; after resolve merges, both sections hold the same
		// varying names.
		for(VaryingDecl decl : vertexSection.varyings)
		{
			v = decl;
			// A varying of a texture type throws.
			if(v.type.isTextureUnit())
				throw new RuntimeException();
			int s = v.type.sizeInFloats() * v.getLength();
			stats.varyingFloats += s;
		}
		// The total sums both stages, so a texture uniform present in both sections counts twice.
		stats.textureUnits = stats.vertexTextureUnits + stats.fragmentTextureUnits;
		return stats;
	}
	
	
	//// *************** ////
	//// INNER CLASSES ////
	//// *************** ////
	
	/**
	 * Vertex shader section
	 */
	static final class VertexSection extends Section
	{

		private final FastVector<AttributeDecl> attributes = new FastVector<AttributeDecl>(0);
		
		/**
		 * Create a new instance
		 */
		public VertexSection()
		{
		}
		
		/**
		 * Return the number of vertex shader inputs
		 */
		public final int getAttributeCount()
		{
			return attributes.size();
		}
		
		/**
		 * Return the vertex shader input at the given index
		 */
		public final AttributeDecl getAttribute(int i)
		{
			return attributes.get(i);
		}
				
		/**
		 * Check if the vertex shader input is present in the shader
		 */
		private boolean hasAttribute(String name)
		{
			for(AttributeDecl a : attributes)
			{
				if(a.varName.equals(name))
					return true;
			}
			return false;
		}
		
		/**
		 * Add a vertex shader input
		 * @return true if the vertex shader input was added
		 */
		public final boolean addAttribute(AttributeDecl a)
		{
			if(a == null)
				return false;
			// Attribute names are kept unique within the section.
			if(hasAttribute(a.varName))
				return false;
			return attributes.add(a);
		}
		
	}
	
	/**
	 * Fragment shader section
	 */
	static final class FragmentSection extends Section
	{
		/**
		 * Create a new instance
		 */
		public FragmentSection()
		{
		}
		
	}
	
	/**
	 * Input/Output shader interface section
	 */
	abstract static class Section
	{

		
		final FastVector<DefineDecl> declarations = new FastVector<DefineDecl>(0);
		final FastVector<UniformDecl> uniforms = new FastVector<UniformDecl>(0);
		final FastVector<VaryingDecl> varyings = new FastVector<VaryingDecl>(0);
		
		/**
		 * Check if a declaration is present
		 * @return true if present, false otherwise
		 */
		final boolean hasDeclaration(String name)
		{
			for(DefineDecl d : declarations)
			{
				if(d.name.equals(name))
					return true;
			}
			return false;
		}
		
		/**
		 * Return a uniform by its index
		 */
		public final UniformDecl getUniform(int i)
		{
			return uniforms.get(i);
		}
		
		/**
		 * Check if a uniform is present
		 * @return true if present, false otherwise
		 */
		final boolean hasUniform(String name)
		{
			for(UniformDecl u : uniforms)
			{
				if(u.varName.equals(name))
					return true;
			}
			return false;
		}
				
		/**
		 * Check if a varying is present
		 * @return true if present, false otherwise
		 */
		final boolean hasVarying(String name)
		{
			for(VaryingDecl v : varyings)
			{
				if(v.varName.equals(name))
					return true;
			}
			return false;
		}
		
		/**
		 * Add a varying
		 * @return true if the varying was added
		 */
		private boolean addVarying(VaryingDecl v)
		{
			if(v == null)
				return false;
			// Varying names are kept unique within the section.
			if(hasVarying(v.varName))
				return false;
			return varyings.add(v);
		}
		
	}

}
