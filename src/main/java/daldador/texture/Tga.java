/*
 * Converts between TGA files and ITexture objects, using the header, colorMap and texels fields
 * inherited from TgaRead as working state. On read, readTexture fills those fields via the
 * inherited read, validates them in checkTexels, builds a TextureByte in createTexture (expanding
 * palette indices through copyPixels and flipping by origin bits), then clears them with reset. On
 * write, writeTexture loads a texture into the fields with setTexture, and write emits header,
 * colormap and texel data, picking a raw or run-length encoder by image type and pixel depth,
 * before reset clears the fields. Because every public read or write path shares these three
 * fields, calls on one instance must not overlap.
 */
package daldador.texture;

import java.io.IOException;
import java.nio.ByteOrder;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.Stream;
import daldador.math.MathFunc;
import daldador.texture.format.TextureByte;

import thirdparty.TgaRead;

/**
 * Texture reader and writer for TGA data; each instance holds at most one image's header, colormap
 * and texels between the start and end of a read or write.
 */
public final class Tga extends TgaRead implements Cloneable, ITextureIO
{
    @Override
    public final Tga clone()
    {
        // Deep copy: the header is cloned and both byte arrays are copied element by element, so
        // edits to the clone's texels or colorMap never reach this instance.
        Tga clone = new Tga();

        clone.header = (header == null ? null : header.clone());

        if(colorMap != null)
        {
            clone.colorMap = new byte[colorMap.length];
            System.arraycopy(colorMap, 0, clone.colorMap, 0, colorMap.length);
        }
        else clone.colorMap = null;

        if(texels != null)
        {
            clone.texels = new byte[texels.length];
            System.arraycopy(texels, 0, clone.texels, 0, texels.length);
        }
        else clone.texels = null;

        return clone;
    }

    private void writeUncompressed(ByteOutputStream output) throws IOException
    {
        // Writes exactly width*height bytes from the start of texels, one byte per texel, whatever
        // the array's actual length.
        output.writeBytes(texels, 0, getWidth() * getHeight());
    }

    /**
     * Scans forward from pos, texel by texel, and reports in output[0] how many identical texels
     * start there and in output[1] how many differing texels start there, never looking past 128
     * texels or the array end. Example with one byte per texel, data A A A B: the two matches give
     * repeatCount 3, then B ends the loop, giving {3,1}. For A B C C: rawCount climbs to 3, then C
     * C matches and the last C is taken back, giving {1,2} so C C can start the next packet.
     */
    private static void measureRun(byte[] src, int pos, int bytesPerTexel, int output[])
    {
        boolean repeat = true; // true if sequence begins with identical colors
        boolean raw    = true; // true if sequence begins with different colors

        // Encode repeat packets up to 128 levels
        int repeatCount = 1;
        // Both counts start at 1 because the texel at pos always belongs to whichever packet is
        // chosen.
        int rawCount    = 1;
        // Caps the scan at 128 texels, the largest count a TGA packet header can hold, or at the
        // array end if that comes first.
        int max         = pos + (128 * bytesPerTexel);
        max = MathFunc.min(max, src.length);

        // Starts at the second texel, since each step compares a texel with the one just before
        // it.
        pos += bytesPerTexel;
        // The loop runs until both kinds of sequence are ruled out, so the counts describe how
        // the sequence starts.
        while((raw || repeat) && pos < max)
        {
            boolean identical = true;

            // Determine if this texel is different from previous
            for(int i = 0; i < bytesPerTexel; i++)
            {
                if(src[pos + i] != src[pos - bytesPerTexel + i])
                {
                    identical = false;
                    break;
                }
            }

            if(identical)
            {
                if(repeat) repeatCount++;
                else rawCount--; // the previous texel starts a run, so it leaves the raw packet
                raw    = false;
            }
            else
            {
                if(raw) rawCount++;
                repeat = false;
            }
            pos += bytesPerTexel;
        }

        output[0] = repeatCount;
        output[1] = rawCount;
    }

    /**
     * Run-length encodes one-byte texels (palette indices or 8-bit mono) into TGA packets until
     * every byte of texels is consumed. Each loop measures the run at pos, picks a repeat packet
     * if at least two texels match, otherwise a raw packet, and advances pos by the packet's texel
     * count.
     */
    private void writeRle8(ByteOutputStream output) throws IOException
    {
        int packetSize;
        int[] tmp = new int[2];
        int repeatCount, rawCount;

        // While data remains
        int pos = 0;
        while(pos < texels.length)
        {
            boolean repeat; // true if sequence begins with identical colors
            measureRun(texels, pos, 1, tmp);
            repeatCount = tmp[0];
            rawCount = tmp[1];

            // A single matching texel is not worth a repeat packet, so repeatCount 1 falls back to
            // a raw packet of rawCount texels.
            repeat = (repeatCount > 1);
            packetSize = (repeat ? repeatCount : rawCount);
            if(packetSize > 128) packetSize = 128;

            // Write packet header byte
            packetSize--;
            // The header keeps the count minus one in its low seven bits; a value needing bit 7
            // would be read back as the repeat flag, so it is rejected. Example: a repeat of 3
            // texels writes 2 | 0x80 = 0x82, and 128 writes 0xFF.
            if((packetSize & 0x80) != 0) throw new IOException("Wrong packet header.");
            if(repeat)
            {
                // Turn on RLE encoding bit
                output.writeByte((byte)(packetSize | 0x80));
            }
            else
            {
                // Turn off RLE encoding bit
                output.writeByte((byte)packetSize);
            }

            // Write packet pixels
            packetSize++;
            if(repeat)
            {
                // A repeat packet stores one texel and skips all texels it stands for.
                output.writeByte(texels[pos]);
                pos += packetSize;
            }
            else
            {
                output.writeBytes(texels, pos, packetSize);
                pos += packetSize;
            }
        }
    }

    /**
     * Run-length encoder that reads three bytes per texel and writes each texel as one 16-bit
     * 5-5-5 value, using the same packet logic as writeRle8 with runs measured over three-byte
     * groups.
     */
    private void writeRle16(ByteOutputStream output) throws IOException
    {
        int packetSize;
        int[] tmp = new int[2];
        int repeatCount, rawCount;

        // While data remains
        int pos = 0;
        while(pos < texels.length)
        {
            boolean repeat; // true if sequence begins with identical colors
            measureRun(texels, pos, 3, tmp);
            repeatCount = tmp[0];
            rawCount = tmp[1];

            repeat = (repeatCount > 1);
            packetSize = (repeat ? repeatCount : rawCount);
            if(packetSize > 128) packetSize = 128;

            // Write packet header byte
            packetSize--;
            if((packetSize & 0x80) != 0) throw new IOException("Wrong packet header.");
            if(repeat)
            {
                // Turn on RLE encoding bit
                output.writeByte((byte)(packetSize | 0x80));
            }
            else
            {
                // Turn off RLE encoding bit
                output.writeByte((byte)packetSize);
            }

            // Write packet pixels
            packetSize++;
            if(repeat)
            {
                // Keeps the top five bits of each byte: the first byte goes to bits 10 to 14, the
                // second to bits 5 to 9, the third to bits 0 to 4. The masks also remove sign
                // extension; for a byte 0xFF (value -1), -1 >> 3 << 10 is 0xFFFFFC00, and & 0x7C00
                // leaves 0x7C00.
                output.writeShort((short)(((texels[pos + 0x00] >> 3) << 10) & 0x7C00 | ((texels[pos + 0x01] >> 3) << 5) & 0x03E0 | (texels[pos + 0x02] >> 3) & 0x001F));
                // Skips the whole run in the source, which holds three bytes per texel even though
                // only two were written.
                pos += packetSize * 3;
            }
            else
            {
                for(int i = 0; i < packetSize; i++)
                {
                    output.writeShort((short)(((texels[pos + 0x00] >> 3) << 10) & 0x7C00 | ((texels[pos + 0x01] >> 3) << 5) & 0x03E0 | (texels[pos + 0x02] >> 3) & 0x001F));
                    pos += 3;
                }
            }
        }
    }

    /**
     * Run-length encoder for three-byte texels; each texel is written with its first and third
     * bytes swapped, so data held as RGB is stored in the BGR order TGA expects.
     */
    private void writeRle24(ByteOutputStream output) throws IOException
    {
        int packetSize;
        int[] tmp = new int[2];
        int repeatCount, rawCount;

        // While data remains
        int pos = 0;
        while(pos < texels.length)
        {
            boolean repeat; // true if sequence begins with identical colors
            measureRun(texels, pos, 3, tmp);
            repeatCount = tmp[0];
            rawCount = tmp[1];

            repeat = (repeatCount > 1);
            packetSize = (repeat ? repeatCount : rawCount);
            if(packetSize > 128) packetSize = 128;

            // Write packet header byte
            packetSize--;
            if((packetSize & 0x80) != 0) throw new IOException("Wrong packet header.");
            if(repeat)
            {
                // Turn on RLE encoding bit
                output.writeByte((byte)(packetSize | 0x80));
            }
            else
            {
                // Turn off RLE encoding bit
                output.writeByte((byte)packetSize);
            }

            // Write packet pixels
            packetSize++;
            if(repeat)
            {
                output.writeByte(texels[pos + 2]);
                output.writeByte(texels[pos + 1]);
                output.writeByte(texels[pos + 0]);
                pos += packetSize * 3;
            }
            else
            {
                for(int i = 0; i < packetSize; i++)
                {
                    output.writeByte(texels[pos + 2]);
                    output.writeByte(texels[pos + 1]);
                    output.writeByte(texels[pos + 0]);
                    pos += 3;
                }
            }
        }
    }

    /**
     * Run-length encoder for four-byte texels, written in the order 2, 1, 0, 3 so RGBA in memory
     * becomes BGRA in the file; pos advances by packetSize << 2, four bytes per texel.
     */
    private void writeRle32(ByteOutputStream output) throws IOException
    {
        int packetSize;
        int[] tmp = new int[2];
        int repeatCount, rawCount;

        // While data remains
        int pos = 0;
        while(pos < texels.length)
        {
            boolean repeat; // true if sequence begins with identical colors
            measureRun(texels, pos, 4, tmp);
            repeatCount = tmp[0];
            rawCount = tmp[1];

            repeat = (repeatCount > 1);
            packetSize = (repeat ? repeatCount : rawCount);
            if(packetSize > 128) packetSize = 128;

            // Write packet header byte
            packetSize--;
            if((packetSize & 0x80) != 0) throw new IOException("Wrong packet header.");
            if(repeat)
            {
                // Turn on RLE encoding bit
                output.writeByte((byte)(packetSize | 0x80));
            }
            else
            {
                // Turn off RLE encoding bit
                output.writeByte((byte)packetSize);
            }

            // Write packet pixels
            packetSize++;
            if(repeat)
            {
                output.writeByte(texels[pos + 2]);
                output.writeByte(texels[pos + 1]);
                output.writeByte(texels[pos + 0]);
                output.writeByte(texels[pos + 3]);
                pos += packetSize << 2;
            }
            else
            {
                for(int i = 0; i < packetSize; i++)
                {
                    output.writeByte(texels[pos + 2]);
                    output.writeByte(texels[pos + 1]);
                    output.writeByte(texels[pos + 0]);
                    output.writeByte(texels[pos + 3]);
                    pos += 4;
                }
            }
        }
    }

    /**
     * Run-length encoder for two-byte mono texels; the byte pairs are compared and written
     * unchanged, with pos advancing by packetSize << 1.
     */
    private void writeRleWord(ByteOutputStream output) throws IOException
    {
        int packetSize;
        int[] tmp = new int[2];
        int repeatCount, rawCount;

        // While data remains
        int pos = 0;
        while(pos < texels.length)
        {
            boolean repeat; // true if sequence begins with identical colors
            measureRun(texels, pos, 2, tmp);
            repeatCount = tmp[0];
            rawCount = tmp[1];

            repeat = (repeatCount > 1);
            packetSize = (repeat ? repeatCount : rawCount);
            if(packetSize > 128) packetSize = 128;

            // Write packet header byte
            packetSize--;
            if((packetSize & 0x80) != 0) throw new IOException("Wrong packet header.");
            if(repeat)
            {
                // Turn on RLE encoding bit
                output.writeByte((byte)(packetSize | 0x80));
            }
            else
            {
                // Turn off RLE encoding bit
                output.writeByte((byte)packetSize);
            }

            // Write packet pixels
            packetSize++;
            if(repeat)
            {
                output.writeByte(texels[pos]);
                output.writeByte(texels[pos + 1]);
                pos += packetSize << 1;
            }
            else
            {
                output.writeBytes(texels, pos, packetSize << 1);
                pos += packetSize << 1;
            }
        }
    }

    /**
     * Builds a TextureByte from the current fields, choosing the channel count from image type and
     * pixel depth: colour and palette images give 3 channels up to 24 bits and 4 above, mono gives
     * 1 at 8 bits and 2 otherwise. An unlisted image type leaves texture null, and null is
     * returned unflipped.
     */
    public final ITexture createTexture()
    {
        final int width  = getWidth ();
        final int height = getHeight();

        TextureByte texture = null;
        switch(header.imageType)
    	{
            case 2:  // color
            case 10: // color, RLE
            case 1:  // palette
            case 9:  // palette, RLE
                if(header.pixelDepth <= 24)
                {
                    // Palette images land here with pixelDepth 8, so copyPixels expands each index
                    // into a three-byte colour and this array is sized for three channels.
                    byte[] texels = new byte[width * height * 3];
                    copyPixels(texels);
                    texture = new TextureByte(3, width, height, texels);
                }
                else
                {
                    byte[] texels = new byte[width * height << 2];
                    copyPixels(texels);
                    texture = new TextureByte(4, width, height, texels);
                }
                break;

            case 3:  // mono
            case 11: // mono, RLE
                if(header.pixelDepth == 8)
                {
                    byte[] texels = new byte[width * height];
                    copyPixels(texels);
                    texture = new TextureByte(1, width, height, texels);
                }
                else
                {
                    byte[] texels = new byte[width * height << 1];
                    copyPixels(texels);
                    texture = new TextureByte(2, width, height, texels);
                }
                break;

            default: break;
    	}

        // Bit 4: right-to-left origin, bit 5: top-to-bottom origin
    	if(texture != null) texture.flip((header.imageDescriptor & 0x10) != 0, (header.imageDescriptor & 0x20) != 0);
    	return texture;
    }

    /**
     * Fills the given array from this.texels: palette indices are expanded through colorMap as
     * three-byte entries, and other images are copied byte for byte. Example: index 5 reads
     * colorMap[15..17] into texels[i*3..i*3+2].
     */
    private void copyPixels(byte[] texels)
    {
        if(isPaletted())
        {
            for(int i = 0; i < this.texels.length; i++)
            {
                // The & 0xFF makes indices above 127 positive, so byte 0xC8 gives 200, not -56.
                int id = (this.texels[i] & 0xFF) * 3;
                int to = i * 3;

                texels[to]     = colorMap[id];
                texels[to + 1] = colorMap[id + 1];
                texels[to + 2] = colorMap[id + 2];
            }
        }
        else System.arraycopy(this.texels, 0, texels, 0, this.texels.length);
    }

    /**
     * Derives bits per texel from the array size: for a 64x64 image with 12288 bytes, 12288 / 4096
     * = 3, shifted left by 3 gives 24. Integer division drops any extra bytes.
     */
    public final int getBitsPerPixel()
    {
        return ((this.texels.length / (getWidth() * getHeight())) << 3);
    }

    public final byte[] getTexels()
    {
        return texels;
    }

    /**
     * Replaces texels after checking that the array length matches width, height and the depth the
     * image type implies; getWidth() * getHeight() << 2 groups as (w*h) << 2 because
     * multiplication binds tighter than the shift. Image type 0 accepts any array without storing
     * it, and colour types accept only 24 or 32 bits per texel.
     */
    public final void setTexels(byte[] texels, int bitsPerTexel)
    {
        switch(header.imageType)
    	{
            case 0: // no image data
                break;

            case 1: // palette
            case 9: // palette, RLE
                if(texels.length != getWidth() * getHeight())
                    throw new IllegalArgumentException(String.format("Input bits per texel must be %d.", 8));
                this.texels = texels;
                // Palette indices are one byte each, so the header depth is forced to 8 to match.
                header.pixelDepth = 8;
                break;

            case 2:  // color
            case 10: // color, RLE
                switch(bitsPerTexel)
                {
                    case 32:
                        if(texels.length != getWidth() * getHeight() << 2)
                            throw new IllegalArgumentException(String.format("Input bits per texel must be %d.", 32));
                        this.texels = texels;
                        break;

                    case 24:
                        if(texels.length != getWidth() * getHeight() * 3)
                            throw new IllegalArgumentException(String.format("Input bits per texel must be %d.", 24));
                        this.texels = texels;
                        break;

                    default:
                        throw new IllegalArgumentException("Not supported. Contact support.");
                }
                break;

            case 3:  // mono
            case 11: // mono, RLE
                if(header.pixelDepth == 8)
                {
                    if(texels.length != getWidth() * getHeight())
                        throw new IllegalArgumentException(String.format("Input bits per texel must be %d.", 8));
                    this.texels = texels;
                }
                else
                {
                    if(texels.length != getWidth() * getHeight() << 1)
                        throw new IllegalArgumentException(String.format("Input bits per texel must be %d.", 16));
                    this.texels = texels;
                }
                break;

            default: throw new IllegalArgumentException(String.format("Unknown TGA image type: %d.", header.imageType));
    	}
    }

    public final boolean isPaletted()
    {
        return (header.imageType == 1 || header.imageType == 9);
    }

    public final int getBitsPerColor()
    {
        return header.colorMapSize;
    }

    public final int getNumColors()
    {
        return header.colormapLength;
    }

    public final byte[] getColorMap()
    {
        return colorMap;
    }

    /**
     * A null map clears all colormap header fields. Otherwise the bytes per entry come from length
     * / numColors, so 768 bytes for 256 colours gives 3 bytes, stored as 24 bits; numColors 0
     * throws ArithmeticException.
     */
    public final void setColorMap(byte[] colorMap, int numColors)
    {
        if(colorMap == null)
        {
            header.colorMapType       = 0;
            header.colorMapFirstEntry = 0;
            header.colormapLength     = 0;
            header.colorMapSize       = 0;

            this.colorMap = null;
        }
        else
        {
            int bitsPerColor = (colorMap.length / numColors) << 3;

            header.colorMapType       = 1;
            header.colorMapFirstEntry = 0;
            header.colormapLength     = numColors;
            header.colorMapSize       = (byte)bitsPerColor;

            this.colorMap = colorMap;
        }
    }

    /**
     * Replaces the whole header with one describing the texture: depth is 8 bits per channel, and
     * the image type is mono for up to 16 bits and colour above that, each in a run-length form
     * when asked. The texture's texel array is stored as returned by getTexels, and any colormap
     * is dropped.
     */
    public final void setTexture(ITexture texture, boolean useRLECompression)
    {
        byte[] texels = texture.getTexels();

        header = new TgaHeader();
    	header.idLength = 0;
        header.width  = texture.getWidth();
        header.height = texture.getHeight();
        header.pixelDepth = (byte)(8 * texture.getNumChannels());

        // Mono (3, RLE 11) for one or two channels, color (2, RLE 10) otherwise
        if(header.pixelDepth <= 16) header.imageType = useRLECompression ? (byte)11 : (byte)3;
        else header.imageType = useRLECompression ? (byte)10 : (byte)2;

        this.texels = texels;

        // Colormap
        this.colorMap = null;
    }

    /**
     * Clears all image state so the instance keeps no texels or colormap after a read or write
     * finishes.
     */
    private void reset()
    {
        header = null;
        texels = null;
        colorMap = null;
    }

    /**
     * Rejects parsed data that createTexture or copyPixels could not handle. The texel count is
     * computed in long so a large width times height cannot wrap, and it is capped at
     * Integer.MAX_VALUE >> 2 so the four-byte-per-texel array sizes built later still fit in an
     * int. Only too-long texel arrays are rejected, not shorter ones.
     */
    private void checkTexels() throws IOException
    {
        long texelCount = (long)getWidth() * getHeight();
        if(texelCount < 0 || texelCount > (Integer.MAX_VALUE >> 2))
            throw new IOException("Invalid TGA image size.");
        if(texels == null) return;

        switch(header.imageType)
        {
            case 1: // palette
            case 9: // palette, RLE
            {
                if(texels.length > texelCount) throw new IOException("Invalid TGA image data size.");
                // copyPixels reads three bytes per entry, so the colour count is the map length
                // divided by 3; with no map every index fails. Example: a 768-byte map allows
                // indices 0 to 255.
                int numColors = (colorMap == null ? 0 : colorMap.length / 3);
                for(byte texel : texels)
                {
                    if((texel & 0xFF) >= numColors) throw new IOException("Invalid TGA color map index.");
                }
                break;
            }
            case 2:  // color
            case 10: // color, RLE
                if(texels.length > texelCount * (header.pixelDepth <= 24 ? 3 : 4))
                    throw new IOException("Invalid TGA image data size.");
                break;
            case 3:  // mono
            case 11: // mono, RLE
                if(texels.length > texelCount * (header.pixelDepth == 8 ? 1 : 2))
                    throw new IOException("Invalid TGA image data size.");
                break;
            default: break;
        }
    }

    @Override
    public final boolean isReadSupported(Stream stream)
    {
        // Accepts a stream by extension alone, ignoring case, so "TGA" and "tga" both match.
        return stream.getExtension().toLowerCase().equals("tga");
    }

    /**
     * The stream is closed as soon as parsing ends, even when read throws, and the fields are
     * cleared whether or not validation succeeds, so a failed read leaves no partly checked data
     * for the next call.
     */
    @Override
    public final ITexture readTexture(Stream stream) throws IOException
    {
        ByteInputStream input = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
        input.open();
        try
        {
            read(input);
        }
        finally
        {
            input.close();
        }

        try
        {
            checkTexels();
        }
        catch(IOException e)
        {
            reset();
            throw e;
        }

        // createTexture copies texels into a new array before reset drops the fields, so the
        // returned texture holds no reference to this instance's state.
        ITexture texture = createTexture();
        reset();
        return texture;
    }

    @Override
    public final boolean isWriteSupported(Stream stream)
    {
        return isReadSupported(stream);
    }

    @Override
    public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
    {
        // setTexture must come first, because write reads only the header, colorMap and texels
        // fields; the finally block clears them even when writing fails.
        setTexture(texture, param.useDefaultCompression);
        try
        {
            write(param.stream);
        }
        finally
        {
            reset();
        }
    }

    /**
     * Writes in TGA order: header, then colormap entries when colorMapType is nonzero, then texel
     * data chosen by image type and, for colour images, by pixel depth. All multi-byte values go
     * out little-endian.
     */
    public final void write(Stream stream) throws IOException
    {
        ByteOutputStream output = new ByteOutputStream(stream, ByteOrder.LITTLE_ENDIAN);

        try
        {
            // Save the header
            header.write(output);

            // Save the colormap if present
            if(header.colorMapType != 0)
            {
                // Entry size in bytes comes from the bit count in the header, so a 24-bit map
                // gives 3 and a 32-bit map gives 4, and the fourth byte is written only in the
                // latter case.
                int bytesPerColor = header.colorMapSize >> 3;
                for(int i = 0; i < header.colormapLength; i++)
                {
                    int id = bytesPerColor * i;
                    // Store as BGR
                    output.writeByte(colorMap[id + 2]);
                    output.writeByte(colorMap[id + 1]);
                    output.writeByte(colorMap[id]);
                    if(bytesPerColor >= 4) output.writeByte(colorMap[id + 3]);
                }
            }

            // Save the data
            switch(header.imageType)
            {
                case 0: // no image data
                    break;

                case 1: // palette
                    writeUncompressed(output);
                    break;

                case 9: // palette, RLE
                    writeRle8(output);
                    break;

                case 2: // color
                {
                    switch(header.pixelDepth)
                    {
                        case 32:
                        {
                            // The 32-bit loop runs over texels.length / 4 texels, the 24-bit loop
                            // over width*height texels, and the 16-bit loop over texels.length /
                            // 3, each swapping the first and third channel bytes.
                            for(int i = 0; i < texels.length / 4; i++)
                            {
                                // Store as BGRA
                                int id = i << 2;
                                output.writeByte(texels[id + 2]);
                                output.writeByte(texels[id + 1]);
                                output.writeByte(texels[id]);
                                output.writeByte(texels[id + 3]);
                            }
                            break;
                        }
                        case 24:
                        {
                            for(int i = 0; i < getWidth() * getHeight(); i++)
                            {
                                // Store as BGR
                                int id = i * 3;
                                output.writeByte(texels[id + 2]);
                                output.writeByte(texels[id + 1]);
                                output.writeByte(texels[id]);
                            }
                            break;
                        }
                        case 16:
                        {
                            // The 16-bit path reads three bytes per source texel and packs them
                            // into the same 5-5-5 layout as writeRle16.
                            for(int i = 0; i < texels.length / 3; i++)
                            {
                                // Pack 3 bytes into 5-5-5 bits
                                int id = i * 3;
                                output.writeShort((short)(((texels[id]     >> 3) << 10) & 0x7C00 |
                                                          ((texels[id + 1] >> 3) << 5)  & 0x03E0 |
                                                          (texels[id + 2]  >> 3) & 0x001F));
                            }
                            break;
                        }
                        default:
                            throw new IOException("Not supported. Contact support.");
                    }
                    break;
                }

                case 10: // color, RLE
                {
                    switch(header.pixelDepth)
                    {
                        case 24:
                            writeRle24(output);
                            break;

                        case 32:
                            writeRle32(output);
                            break;

                        case 16:
                            writeRle16(output);
                            break;

                        default:
                            throw new IOException("Not supported. Contact support.");
                    }

                    break;
                }

                case 3: // mono
                    if(header.pixelDepth == 8) writeUncompressed(output);
                    else
                    {
                        // 16-bit mono data goes out raw, two bytes per texel in memory order.
                        output.writeBytes(texels, 0, (getWidth() * getHeight()) << 1);
                    }
                    break;

                case 11: // mono, RLE
                    if(header.pixelDepth == 8) writeRle8(output);
                    else writeRleWord(output);
                    break;

                default:
                    // The stream is closed before the exception is thrown, so the caller gets no
                    // partly written output.
                    output.close();
                    throw new IOException(String.format("Unknown TGA image type: %d.", header.imageType));
            }

            // Closing
            output.close();
        }
        finally
        {
            output.close();
        }
    }

    @Override
    public final String[] getExtensions(boolean write)
    {
        // The same single extension is returned for reading and writing, so the write flag is not
        // used.
        return new String[]{"tga"};
    }
}
