package daldador.util;

import java.math.BigDecimal;
import java.util.Arrays;

import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

/**
 * Utility class providing several static methods 
 * which perform some image processing
 */
public final class ImageProcessing
{
	private ImageProcessing()
	{
	}

	/**
	 * Perform an gaussian filter on given channel and texture
	 * @param channel     channel to process
	 * @param numWeights  number of weights on each side of the center (0 to 12)
	 * @return resulting texture
	 */
	public static final ITexture gaussianFilter(ITexture tex, int channel, int numWeights)
	{
		// Weights are binomial coefficients C(2n, k). At n = 12 the largest, C(24,12) = 2704156,
		// times 255 is 689559780, which still fits the int product at each tap. n = 13 would
		// overflow.
		if(numWeights<0 || numWeights>12) throw new IllegalArgumentException();

		int[] weightTable = new int[numWeights*2 + 1];
		for(int i=0; i<weightTable.length; ++i)
		{
			// Exact BigDecimal arithmetic, since 24! exceeds a long. Example: numWeights 1 gives
			// 1,2,1; numWeights 2 gives 1,4,6,4,1.
			weightTable[i] = factorial(weightTable.length-1).divide(factorial(i)).divide(factorial(weightTable.length-1-i)).intValue();
		}
		
		int width = tex.getWidth();
		int height = tex.getHeight();
		int numComponents = tex.getNumChannels();
		// Separable filter: horizontal pass into summed, vertical pass into ret
		ITexture summed = new TextureByte(numComponents, width, height);
		ITexture ret = new TextureByte(numComponents, width, height);
		
		// Weighted sums per component
		long[] sum = new long[numComponents];

		for(int y=0; y<height; ++y)
		{
			for(int x=0; x<width; ++x)
			{
				int nextTotalWeight = 0;
				Arrays.fill(sum, (long) 0);
				for(int k=0; k<weightTable.length; ++k)
				{
					int x0 = x + k - numWeights;
					// Taps outside the image are skipped and left out of the divisor, so borders
					// stay normalized. Example: x = 0 with 1,2,1 gives (2*p0 + p1) / 3.
					if(x0>=0 && x0<width)
					{
						int weight = weightTable[k];
						nextTotalWeight += weight;
						for(int i=0; i<numComponents; ++i) sum[i] += (long)((tex.getChannel(channel, i, x0, y) & 0xFF)*weight); 
					}
				}
				// Integer division truncates. Results are written to channel 0.
				for(int i=0; i<numComponents; ++i) summed.setChannel(0, i, x, y, (byte)(sum[i]/nextTotalWeight));
			}
		}
		// Vertical pass
		for(int y=0; y<height; ++y)
		{
			for(int x=0; x<width; ++x)
			{
				int nextTotalWeight = 0;
				Arrays.fill(sum, (long) 0);				
				for(int k=0; k<weightTable.length; ++k)
				{
					int y0 = y + k - numWeights;
					if(y0>=0 && y0<height)
					{
						int weight = weightTable[k];
						nextTotalWeight += weight;
						for(int i=0; i<numComponents; ++i) sum[i] += (long)((summed.getChannel(0, i, x, y0) & 0xFF)*weight); 
					}
				}
				for(int i=0; i<numComponents; ++i) ret.setChannel(0, i, x, y, (byte)(sum[i]/nextTotalWeight));
			}
		}
		
		return ret;
	}

	/**
	 * Factorial function
	 * @param n  number
	 * @return (n!)
	 */

	private static final BigDecimal factorial(int n)
	{
		// Returns 1 for n of 0 or 1.
		BigDecimal result = new BigDecimal(1);
		for(int  i=2; i<=n; i++) result = result.multiply(new BigDecimal(i));
		
		return result;
	}

	/**
	 * Perform an overlay blending mode (Adobe Photoshop like)
	 * @param base         base texture for the mode
	 * @param component    component to process from base texture
	 * @param top          top texture for the mode
	 * @param channel      channel from top texture
	 * @return resulting texture
	 */
	public static final ITexture overlay(ITexture base, int component, ITexture top, int channel)
	{
		return _blend(base, component, top, channel, true);
	}

	/**
	 * Perform a hard-light blending mode (Adobe Photoshop like)
	 * @param base         base texture for the mode
	 * @param component    component to process from base texture
	 * @param top          top texture for the mode
	 * @param channel      channel from top texture
	 * @return resulting texture
	 */
	public static final ITexture hardLight(ITexture base, int component, ITexture top, int channel)
	{
		return _blend(base, component, top, channel, false);
	}

	private static final ITexture _blend(ITexture base, int component, ITexture top, int channel, boolean overlay)
	{
		// Sizes
		int width = base.getWidth();
		int height = base.getHeight();
		int numComponents = base.getNumChannels();
		int twidth = top.getWidth();
		int theight = top.getHeight();
		int tnumComponents = top.getNumChannels();

		// Both textures must have the same width, height and component count.
		if(width!=twidth || height!=theight || numComponents!=tnumComponents) throw new IllegalArgumentException();
		
		// Blend
		ITexture ret = new TextureByte(numComponents, width, height);
		for(int y=0; y<height; ++y)
		{
			for(int x=0; x<width; ++x)
			{
				for(int i=0; i<numComponents; ++i)
				{
					int A = base.getChannel(component, i, x, y)& 0xFF;
					int B = top.getChannel(channel, i, x, y)& 0xFF;
					// Overlay chooses the branch from the base value, hard light from the top
					// value; 128 takes the multiply branch. Example: A = 200, B = 100 gives 255 -
					// 17050/255 = 189. A = 100, B = 100 gives 20000/255 = 78. Results stay within
					// 0..255.
					if((overlay && A>128) || (!overlay && B>128)) A = 255 - 2*(255-A)*(255-B)/255;
					else A = 2 * A * B / 255;
					ret.setChannel(0, i, x, y, (byte)A);
				}
			}
		}
		
		return ret;
	}
}
