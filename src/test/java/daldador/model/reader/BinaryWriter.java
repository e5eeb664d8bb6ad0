package daldador.model.reader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.texture.TextureList;

/** Writes the small binary files of the reader tests and reads them through the engine. */
public final class BinaryWriter
{
	private final ByteBuffer b;

	public BinaryWriter(ByteOrder order)
	{
		b = ByteBuffer.allocate(1 << 14).order(order);
	}

	public BinaryWriter id(String text)
	{
		b.put(text.getBytes());
		return this;
	}

	/** Text padded with zeros to length bytes */
	public BinaryWriter name(String text, int length)
	{
		b.put(Arrays.copyOf(text.getBytes(), length));
		return this;
	}

	/** Zero-terminated text padded to an even length (IFF) */
	public BinaryWriter s0(String text)
	{
		return name(text, (text.length() + 2) & ~1);
	}

	public BinaryWriter u8(int... v)
	{
		for(int x : v) b.put((byte) x);
		return this;
	}

	public BinaryWriter s(int... v)
	{
		for(int x : v) b.putShort((short) x);
		return this;
	}

	public BinaryWriter i(int... v)
	{
		for(int x : v) b.putInt(x);
		return this;
	}

	public BinaryWriter f(float... v)
	{
		for(float x : v) b.putFloat(x);
		return this;
	}

	public BinaryWriter chunk(String id, BinaryWriter body)
	{
		byte[] data = body.bytes();
		id(id).i(data.length);
		b.put(data);
		return this;
	}

	public BinaryWriter sub(String id, BinaryWriter body)
	{
		byte[] data = body.bytes();
		id(id).s(data.length);
		b.put(data);
		return this;
	}

	public int size()
	{
		return b.position();
	}

	public byte[] bytes()
	{
		return Arrays.copyOf(b.array(), b.position());
	}

	public Path write(Path file) throws IOException
	{
		return Files.write(file, bytes());
	}

	/** Reads the file through the engine's reader registry, with a texture list in the assets */
	public static Model read(AssetManager assets, ModelReaderSettings settings, Path file) throws IOException
	{
		if(assets.textures == null) assets.textures = new TextureList(null);
		settings.stream = new Stream(file.toString());
		return BonzaiEngine.get().read(assets, settings);
	}
}
