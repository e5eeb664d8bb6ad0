/*
 * Base output settings: the target stream, the lzma flag and an optional key. Cloning copies the
 * stream but shares the key array.
 */
package daldador.model.writer;

import daldador.io.Stream;

public class WriterSettings implements Cloneable
{
	public Stream stream;
	public boolean useLzmaCompression=false;
	public byte[] key=null;
	
	@Override
	public WriterSettings clone()
	{
		WriterSettings clone=new WriterSettings();
		clone.stream=this.stream==null?null:this.stream.clone();
		clone.useLzmaCompression=this.useLzmaCompression;
		clone.key=key;
		return clone;
	}
}
