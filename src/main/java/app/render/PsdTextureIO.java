/*
 * Reads and writes Photoshop PSD images as 8-bit channel planes, raw or run-length encoded with
 * PackBits. Reading validates the fixed header and skips the three length-prefixed sections. It
 * then decodes raw or RLE planes, reducing 16-bit samples to their high byte and expanding 1-bit
 * data to bytes, keeps at most four channels and interleaves them with rows reversed into a
 * TextureByte. Writing produces the same layout: an 8-bit header, three empty sections and planes
 * with rows stored flipped, so a written file reads back in the source's row order.
 */
package app.render;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.Stream;
import daldador.math.MathFunc;
import daldador.texture.ITexture;
import daldador.texture.ITextureIO;
import daldador.texture.TextureWriterParam;
import daldador.texture.format.TextureByte;

public final class PsdTextureIO implements ITextureIO
{
    /**
     * Holds the validated header fields that size the channel buffers during decoding.
     */
    static final class PsdHeader
    {
        final int channels;
        final int width;
        final int height;
        final int bitDepth;

        public PsdHeader(int _channels, int _width, int _height, int _bitDepth)
        {
            channels = _channels;
            width = _width;
            height = _height;
            bitDepth = _bitDepth;
        }
    }

    @Override
    public final boolean isReadSupported(Stream stream)
    {
        // Matches only the extension psd, in any letter case.
        return stream.getExtension().toLowerCase().equals("psd");
    }

    @Override
    public final ITexture readTexture(Stream stream) throws IOException
    {
        // PSD stores every multi-byte field big-endian.
        final ByteInputStream reader = new ByteInputStream(stream,
            ByteOrder.BIG_ENDIAN);
        reader.open();
        try
        {
            final int signature = reader.readInt();
            // requireValid throws when its condition is true, so each check states the invalid
            // case. The signature must equal the constant that writeTexture emits.
            requireValid(0x38425053 != signature, "Invalid format: 0x%s",
                Integer.toHexString(signature));

            final short version = reader.readShort();
            requireValid(1 != version, "Invalid version %d", version);

            reader.skip(6);

            final short channels = reader.readShort();
            // Accepted ranges are 1 to 56 channels, 1 to 30000 pixels per side, and 1, 8 or 16
            // bits per channel.
            requireValid(channels <= 0 || channels > 56,
                "Invalid number of channels: %d", channels);

            final int height = reader.readInt();
            requireValid(height <= 0 || height > 30000, "Invalid height: %d",
                height);

            final int width = reader.readInt();
            requireValid(width <= 0 || width > 30000, "Invalid width: %d", width);

            final short bitDepth = reader.readShort();
            requireValid(bitDepth != 1 && bitDepth != 8 && bitDepth != 16,
                "Invalid bit per channel: %d", bitDepth);

            final short colorMode = reader.readShort();
            // The color mode is only range-checked; nothing in the decoding below depends on it.
            requireValid(colorMode < 0 || colorMode > 9 || colorMode == 5
                || colorMode == 6, "Invalid color mode: %d", colorMode);

            final PsdHeader header = new PsdHeader(channels, width, height,
                bitDepth);

            // Skip mode data section
            skipSection(reader);

            // Skip resources section
            skipSection(reader);

            // Skip layer and mask data
            skipSection(reader);

            // 1-bit rows pack eight pixels per byte and round up, so a 10-pixel row takes 2 bytes.
            // Other depths use one byte per pixel, because 16-bit samples are cut to 8 bits as
            // they are read.
            final int rowBytes = header.bitDepth == 1 ? (header.width + 7) / 8
                : header.width;
            byte[][] channelData = new byte[header.channels]
            [header.height * rowBytes];
            final short compression = reader.readShort();
            requireValid(compression < 0 || compression > 3,
                "Invalid compression: (%d", compression);
            // Code 0 is raw and 1 is PackBits RLE; codes 2 and 3 pass validation but are rejected
            // below.
            switch (compression)
            {
                case 0:
                {
                    if (header.bitDepth == 16)
                    {
                        // Converting from unsigned 16 bit to signed 8 bit
                        for (int i = 0; i < channelData.length; i++)
                        {
                            for (int j = 0; j < channelData[i].length; j++)
                            {
                                final short value = reader.readShort();
                                // Keeps the high byte of each big-endian sample, so 0xABCD becomes
                                // 0xAB.
                                channelData[i][j] = (byte)((value & 0xffff) >> 8);
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < header.channels; i++)
                        {
                            reader.readBytes(channelData[i],
                                0, channelData[i].length);
                        }
                    }
                    break;
                }

                case 1:
                {
                    if (header.bitDepth == 16)
                    {
                        throw new IOException(
                            "16 bit RLE not yet supported, contact support.");
                    }

                    // The RLE layout stores every row's byte count first, as channels × height
                    // unsigned 16-bit values grouped by channel, and only then the packed rows in
                    // the same order.
                    final int[][] lengths = new int[header.channels]
                    [header.height];
                    for (int i = 0; i < lengths.length; i++)
                    {
                        for (int j = 0; j < lengths[i].length; j++)
                        {
                            lengths[i][j] = reader.readShort() & 0xFFFF;
                        }
                    }

                    for (int i = 0; i < header.channels; i++)
                    {
                        int offset = 0;

                        for (int row = 0; row < header.height; row++)
                        {
                            final byte[] rleRow = new byte[lengths[i][row]];
                            reader.readBytes(rleRow, 0, rleRow.length);
                            // Row row of the plane starts at row * rowBytes. unpackBits is bounded
                            // by the end of the whole plane, not by the end of the row.
                            unpackBits(rleRow, channelData[i], offset);
                            offset += rowBytes;
                        }
                    }
                    break;
                }

                case 2:
                {
                    throw new IOException("ZIP without prediction unsupported");
                }

                case 3:
                {
                    throw new IOException("ZIP with prediction unsupported");
                }
            }

            if (header.bitDepth == 1)
            {
                channelData = expandBits(channelData, header.width,
                    header.height, rowBytes);
            }

            // Channels beyond the fourth are dropped, and the first four planes are kept.
            int numberChannels = header.channels;
            if (numberChannels > 4)
            {
                numberChannels = 4;
            }

            final byte[] bytes = interleaveChannelsFlipped(channelData,
                header.width, header.height, numberChannels);

            if (numberChannels <= 0 || numberChannels > 4)
            {
                throw new RuntimeException();
            }

            return new TextureByte(numberChannels, header.width, header.height, bytes);
        }
        finally
        {
            // Closes the stream on success and on every validation or decode failure.
            stream.close();
        }
    }

    /**
     * Turns each plane's packed bits into one byte per pixel, reading bits most significant first.
     * Pixel x = 10 sits in byte 1 of its row at shift 7 - 2 = 5. The padding bits at the end of
     * each packed row are never read.
     */
    private static byte[][] expandBits(byte[][] packed, final int width,
        final int height, final int rowBytes)
    {
        final byte[][] expanded = new byte[packed.length][width * height];
        for (int c = 0; c < packed.length; c++)
        {
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    final int bit = (packed[c][y * rowBytes + (x >> 3)]
                        >> (7 - (x & 7))) & 1;
                    // In bitmap data a set bit is black, a clear bit is white
                    expanded[c][y * width + x] = (byte)(bit != 0 ? 0 : 0xFF);
                }
            }
        }
        return expanded;
    }

    /**
     * Converts planar data to interleaved pixels and reverses the row order, so output row y
     * copies source row height - 1 - y. For a 2 × 2 image the bytes of source row 1 come first.
     * Only the first numberChannels planes are read.
     */
    private static byte[] interleaveChannelsFlipped(byte[][] channelData,
        final int width, final int height, final int numberChannels)
    {
        int destOffset = 0;
        final byte[] bytes = new byte[width * height * numberChannels];

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                final int srcOffset = x + ((height - 1 - y) * width);

                for (int c = 0; c < numberChannels; c++)
                {
                    bytes[destOffset++] = channelData[c][srcOffset];
                }
            }
        }
        return bytes;
    }

    /** Returns the number of bytes unpacked into unpackedData. */
    private static int unpackBits(byte[] bytes, byte[] unpackedData,
        int destOffset)
    {
        // Decodes one PackBits row into unpackedData starting at destOffset, and stops when either
        // the input row or the output array runs out. Both kinds of run are clamped to what
        // remains, so a truncated or overlong row never indexes past either array.
        int srcOffset = 0;
        int destIndex = destOffset;
        while (srcOffset < bytes.length && destIndex < unpackedData.length)
        {
            final byte marker = bytes[srcOffset++];

            // -128 is a no-op marker and consumes no data byte.
            if (marker == -128)
            {
                continue;
            }
            else if (marker < 0)
            {
                // A negative marker repeats the next byte (1 - marker) times.
                if (srcOffset >= bytes.length)
                {
                    break;
                }
                // A marker of -3, for example, writes the next byte 4 times.
                final int length = Math.min(1 - marker,
                    unpackedData.length - destIndex);
                final byte value = bytes[srcOffset++];

                for (int i = 0; i < length; i++)
                {
                    unpackedData[destIndex++] = value;
                }
            }
            else
            {
                // Otherwise, marker + 1 bytes are output as-is.
                final int length = Math.min(marker + 1, Math.min(
                    bytes.length - srcOffset, unpackedData.length - destIndex));

                // A marker of 2 copies the next 3 bytes, or fewer if the input or the output ends
                // first.
                for (int i = 0; i < length; i++)
                {
                    unpackedData[destIndex++] = bytes[srcOffset++];
                }
            }
        }
        return destIndex - destOffset;
    }

    private static void skipSection(ByteInputStream is) throws IOException
    {
        // Each section is a 4-byte length followed by that many bytes, and the three sections must
        // be passed in order because the image data follows them. A length of zero, or one that is
        // negative as a signed int, skips nothing.
        final int length = is.readInt();
        if (length > 0)
        {
            is.skip(length);
        }
    }

    private static void requireValid(boolean expression, String errorMessage,
        Object... args) throws IOException
    {
        if (expression)
        {
            throw new IOException(String.format(errorMessage, args));
        }
    }

    // /////////////////
    //
    // Writing PSD
    //
    // /////////////////

    @Override
    public final boolean isWriteSupported(Stream stream)
    {
        // Writing accepts exactly the extensions that reading does.
        return isReadSupported(stream);
    }

    @Override
    public final void writeTexture(TextureWriterParam param, ITexture texture)
        throws IOException
    {
        // useDefaultCompression selects PackBits rows (compression 1) instead of raw planes
        // (compression 0).
        boolean useCompression = param.useDefaultCompression;
        final ByteOutputStream out = new ByteOutputStream(param.stream,
            ByteOrder.BIG_ENDIAN);
        try
        {
            final ITexture source = texture;
            int width = source.getWidth();
            int height = source.getHeight();
            int numChannels = source.getNumChannels();

            // Write Signature
            out.writeInt(0x38425053);

            // Write Version (1 = PSD, 2 = PSB)
            out.writeShort((short)1);

            // Reserved
            out.writeBytes(new byte[6], 0, 6);

            // Write #channels
            out.writeShort((short)numChannels);

            // Write dimensions
            out.writeInt(height);
            // Height is written before width, the order readTexture reads them in.
            out.writeInt(width);

            // Write bit depth per channel
            out.writeShort((short)8);

            // Write color mode
            if (numChannels <= 2)
            {
                // 1 = greyscale
                out.writeShort((short)1);
            }
            else
            {
                // 3 = RGB
                out.writeShort((short)3);
            }

            // Write mode data
            // Skip mode data
            out.writeInt(0);

            // Write resources
            // No resources
            out.writeInt(0);

            // Write layer and mask data
            // No layers
            out.writeInt(0);

            // Write image data (one plane per channel)

            // Write compression type
            out.writeShort((short)(useCompression ? 1 : 0));
            // The switch repeats the flag just written, so the data layout always matches the
            // compression field.
            switch (useCompression ? 1 : 0)
            {
                case 0:
                {
                    final byte[][] channels = new byte[source.getNumChannels()]
                    [source.getWidth() * source.getHeight()];

                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {
                            // Source row y lands in plane row height - 1 - y, the flip that
                            // readTexture undoes.
                            final int destPos = x + ((height - 1 - y) * width);
                            for (int c = 0; c < numChannels; c++)
                            {
                                final byte value = source.getChannel(0, c,
                                    x, y);
                                channels[c][destPos] = value;
                            }
                        }
                    }

                    for (int c = 0; c < source.getNumChannels(); c++)
                    {
                        out.writeBytes(channels[c], 0, channels[c].length);
                    }
                    break;
                }

                default:
                {
                    // Every row of every channel is packed before anything is written, because the
                    // row-length table has to come before the data.
                    final int h = source.getHeight();
                    final int w = source.getWidth();
                    final int channels = source.getNumChannels();

                    // The row buffer is reused for each row. packBits returns a new array from its
                    // own buffer, so rows packed earlier are not affected.
                    final byte[] row = new byte[w];
                    final byte[][][] rleData = new byte[channels][h][];

                    // Packed rows are stored at index h - 1 - y, which flips the file's row order
                    // as the raw path does.
                    for (int c = 0; c < channels; c++)
                    {
                        // Compress each row
                        for (int y = 0; y < h; y++)
                        {
                            // Copy all of the pixels in the row
                            for (int x = 0; x < w; x++)
                            {
                                row[x] = source.getChannel(0, c, x, y);
                            }

                            // Pack the row and save it
                            rleData[c][h - 1 - y] = packBits(row);
                        }
                    }


                    // Write RLE row lengths
                    for (int c = 0; c < rleData.length; c++)
                    {
                        for (int y = 0; y < rleData[c].length; y++)
                        {
                            // Write the compressed row size
                            final byte[] compressed = rleData[c][y];
                            // Each length is written as a 16-bit value, which the reader reads
                            // back as unsigned.
                            out.writeShort((short)compressed.length);
                        }
                    }

                    // Write compressed data
                    for (int c = 0; c < numChannels; c++)
                    {
                        // Rows go out in the same channel-major order as the length table, which
                        // matches how readTexture consumes them.
                        for (int y = 0; y < height; y++)
                        {
                            final byte[] compressed = rleData[c][y];
                            out.writeBytes(compressed, 0, compressed.length);
                        }
                    }
                    break;
                }
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Encodes one row with PackBits. At each position a repeat run starts when the next byte
     * equals the current one, and every run is capped at 128 bytes. The header byte is count - 1,
     * negated for repeats. Five equal bytes give header -4, which the decoder expands to 1 - (-4)
     * = 5 copies. Three distinct bytes give header 2 followed by those three bytes.
     */
    private static final byte[] packBits(final byte[] bytes)
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(
            bytes.length);

        int offset = 0;
        while (offset < bytes.length)
        {
            final boolean repeat = countRun(bytes, offset, true) > 1;

            // Count the number of identical or different bytes
            final int value = countRun(bytes, offset, repeat);

            // Each repeat supports up to 128 repeated or distinct values
            final int count = MathFunc.min(value, MAX_REPEAT_COUNT);
            offset += count;

            // A full 128-byte run gives 127, or -127 for a repeat, so the header never reaches the
            // -128 no-op marker.
            byte repeatCount = (byte)(count - 1);

            // Repeating values are written as a negative byte, which is converted to positive in the
            // decoding step.  Distinct values are just written
            if (repeat)
            {
                repeatCount = (byte)-repeatCount;
            }

            // Write the current repeat count for this section
            baos.write(repeatCount);

            // Write the repeated byte, or all the distinct bytes
            if (repeat)
            {
                // offset has already moved past the run, so offset - count is the run's first
                // byte.
                baos.write(bytes[offset - count]);
            }
            else
            {
                baos.write(bytes, offset - count, count);
            }
        }

        // Return the packed data
        return baos.toByteArray();
    }


    /** Used for PackBits() Run Length Encoding */
    private static final int MAX_REPEAT_COUNT = 128;

    /**
     * Counts bytes from offset onward. In repeat mode it counts the consecutive bytes equal to
     * bytes[offset]; otherwise it counts the consecutive bytes that differ from bytes[offset], not
     * from their neighbours. For [1, 2, 2, 2, 1] at offset 0, repeat mode gives 1 and the other
     * mode gives 4, so a literal run can contain repeated bytes.
     */
    private static final int countRun(final byte[] bytes, final int offset, final boolean repeat)
    {
        // Already on last byte, which is unique
        if (offset == bytes.length - 1)
        {
            return 1;
        }

        // Always at least one
        int count = 1;

        // Search from the current byte to the end of the data
        for (int i = offset + 1; i < bytes.length; i++)
        {
            // The inner loop runs once and compares only bytes[offset] with bytes[i].
            boolean valuesMatch = true;

            // Compare with the first byte of the run
            for (int check = 0; check <= 0; check++)
            {
                // The next char is different
                if (bytes[offset + check] != bytes[i + check])
                {
                    valuesMatch = false;
                    break;
                }
            }

            // Repeat is still in progress
            if (repeat && valuesMatch)
            {
                count++;
            }
            // Repeat just ended
            else if (repeat && !valuesMatch)
            {
                break;
            }
            // Distinct continuation
            else if (!repeat && !valuesMatch)
            {
                count++;
            }
            // Distinct continuation just ended
            else
            {
                break;
            }
        }

        // Return the size of the run
        return count;
    }

    @Override
    public final String[] getExtensions(boolean forRead)
    {
        // The same single extension serves both reading and writing.
        return new String[] { "psd" };
    }
}
