/*
 * Keeps a stack of 4x4 matrices whose entries may be null, taking instances from a StackGarbager
 * so that popped ones are reused. push copies the top matrix into a fresh instance, or pushes null
 * when the top is null or the stack is empty. set and multiply change only the top entry and
 * create it on first use.
 */
package daldador.util;

import daldador.math.Mat4x4;

public class MatrixStack
{
	private final StackGarbager<Mat4x4> stack;

	public MatrixStack()
	{
		this.stack = new StackGarbager<Mat4x4>(Mat4x4.class);
	}

	public final void clear()
	{
		while(!stack.isEmpty()) pop();
	}

	public final void push()
	{
		Mat4x4 mat = peek();
		Mat4x4 c = null;
		if(mat!=null)
		{
			c = stack.alloc();
			c.set(mat);
		}
		stack.push(c);
	}

	public final void set(Mat4x4 mat)
	{
		Mat4x4 cur = peek();
		if(mat!=null)
		{
			if(cur==null)
			{
				cur = stack.alloc();
				// With an empty stack the new entry becomes the bottom, otherwise it replaces a
				// null top.
				if(stack.isEmpty()) stack.push(cur); else stack.set(cur);
			}
			cur.set(mat);
		}
		else if(cur!=null)
		{
			stack.set(null);
			stack.free(cur);
		}
	}

	public final Mat4x4 multiply(Mat4x4 mat)
	{
		Mat4x4 cur = peek();
		if(mat!=null)
		{
			if(cur==null)
			{
				cur = stack.alloc();
				cur.set(mat);
				if(stack.isEmpty()) stack.push(cur); else stack.set(cur);
			}
			else cur.multiply(cur, mat);
		}
		
		return cur;
	}

	public final Mat4x4 peek()
	{
		return (stack.isEmpty()) ? null : stack.peek();
	}

	public final Mat4x4 pop()
	{
		if(stack.isEmpty()) throw new IllegalStateException();
		
		Mat4x4 mat = stack.pop();
		if(mat!=null) stack.free(mat);

		return mat;
	}

	public final int depth()
	{
		return stack.size();
	}

}
