/*
 * Adapts the javax.imageio readers and writers to the texture I/O interface. Support checks match
 * a stream's extension, ignoring case, against the format names ImageIO registers. Reading
 * converts the decoded image to a texture, and writing converts a texture to an image and hands it
 * to the writer named by the extension.
 */
package app.render;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import daldador.io.Stream;
import daldador.texture.ITexture;
import daldador.texture.ITextureIO;
import daldador.texture.TextureWriterParam;
import daldador.util.awt.TextureUtilsAwt;

public class ImageIOTextureIO implements ITextureIO
{
    static
    {
        // Turns off ImageIO's disk cache, so its image streams buffer in memory rather than in
        // temporary files. This runs once, when the class loads.
        ImageIO.setUseCache(false);
    }

    @Override
    public boolean isReadSupported(Stream stream)
    {
        String ext;

        // A stream without an extension can never match a format name.
        if ((ext = stream.getExtension()) == null)
        {
            return false;
        }

        ext = ext.toLowerCase();

        final String[] supportedExtensions = getExtensions(true);
        for (String supported : supportedExtensions)
        {
            if (ext.equals(supported.toLowerCase()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public ITexture readTexture(Stream stream) throws IOException
    {
        try
        {
            // The stream opened here is closed in the finally block whether decoding succeeds or
            // throws.
            return TextureUtilsAwt.fromBufferedImage(ImageIO.read(stream.open()));
        }
        finally
        {
            stream.close();
        }
    }

    @Override
    public boolean isWriteSupported(Stream stream)
    {
        String ext;

        if ((ext = stream.getExtension()) == null)
        {
            return false;
        }

        ext = ext.toLowerCase();

        final String[] supportedExtensions = getExtensions(false);
        for (String supported : supportedExtensions)
        {
            if (ext.equals(supported.toLowerCase()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void writeTexture(TextureWriterParam param, ITexture texture)
        throws IOException
    {
        final BufferedImage image = TextureUtilsAwt.convertToBufferedImage(
            texture, 0);

        final String ext = param.stream.getExtension();
        final OutputStream stream = param.stream.openOut();
        try
        {
            // ImageIO.write returns false rather than throwing when no writer handles the format,
            // so that case is turned into an IOException here.
            if (!ImageIO.write(image, ext, new BufferedOutputStream(stream)))
            {
                throw new IOException("No image writer for format: " + ext);
            }
        }
        finally
        {
            stream.close();
        }
    }

    @Override
    public String[] getExtensions(boolean forRead)
    {
        if (forRead)
        {
            return ImageIO.getReaderFormatNames();
        }

        return ImageIO.getWriterFormatNames();
    }
}
