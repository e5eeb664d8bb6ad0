/*
 * Reads a scene as trimmed text lines and groups them into blocks. A line starting with "{" opens
 * a block, and the rest of that line becomes the block's first line. Nested "{" lines become child
 * blocks, and a line ending in "}" closes the current block. Every line is split at its first
 * space into a token, classified as a SceneAnim keyword, and a value. readNext returns one
 * top-level block per call and wraps a plain line in its own one-line block. reset closes the
 * source and reopens it from the Stream.
 */
package app.render;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import daldador.io.Stream;
import daldador.util.FastVector;

/**
 * Lightweight LWS text parser.
 */
final class SceneReader implements Closeable {
    /**
     * Block of parsed scene data with nested children.
     */
    static final class SceneBlock {
        FastVector<SceneLine> lines = new FastVector<>(1);
        FastVector<SceneBlock> children = new FastVector<>(1);

        /**
         * Returns a line by index.
         *
         * @param index line index
         * @return scene line
         */
        public final SceneLine getLine(int index) {
            return lines.get(index);
        }
    }

    /**
     * Single parsed line with keyword and value.
     */
    static final class SceneLine {
        final SceneAnim.SceneKeyword keyword;
        final String token;
        final String value;

        /**
         * Splits at the first space only. "FramesPerSecond 30" gives the token FramesPerSecond and
         * the value "30", and "Key 0 1 2" keeps "0 1 2" as the value. A line with no space, such
         * as "LWSC", becomes the token with a null value.
         */
        SceneLine(String line) {
            if (line == null) {
                token = null;
                value = null;
            } else {
                int p = line.indexOf(" ");
                if (p > 0) {
                    token = line.substring(0, p).trim();
                    value = line.substring(p+1).trim();
                } else {
                    token = line;
                    value = null;
                }
            }
            keyword = SceneAnim.SceneKeyword.fromString(token);
        }
    }

    private BufferedReader reader;
    private Stream stream;

    public SceneReader(Stream stream) {
        this.stream = stream;
        // The first reader wraps whatever stream the Stream currently holds. A later reset uses
        // open instead.
        setStream(stream.getStream());
    }

    /**
     * Reopens the stream and resets the reader.
     *
     * @throws IOException if the stream cannot be opened
     */
    public final void reset() throws IOException {
        close();
        setStream(stream.open());
    }

    @Override
    public final void close() {
        this.stream.close();
        setStream((InputStream)null);
    }

    /**
     * A null stream leaves reader null, which close uses to drop the reader.
     */
    private final void setStream(InputStream stream) {
        if (stream != null) {
            reader = new BufferedReader(new InputStreamReader(stream));
        } else {
            reader = null;
        }
    }

    /**
     * Reads the next scene block or line.
     *
     * @return next block, or null at end of stream
     */
    public final SceneBlock readNext() {
        final String line = readLine();
        if (line == null) {
            return null;
        }
        SceneBlock block;
        if (line.startsWith("{")) {
            block = readBlock(line);
        } else {
            block = new SceneBlock();
            block.lines.add(new SceneLine(line));
        }
        return block;
    }

    private SceneBlock readBlock(String line) {
        SceneBlock block = new SceneBlock();
        // Drops the opening brace, so "{ Envelope" records the line "Envelope".
        line = line.substring(1).trim();
        block.lines.add(new SceneLine(line));
        SceneBlock currentBlock = block;
        while ((line=this.readLine()) != null) {
            if (line.startsWith("{")) {
                SceneBlock childBlock = readBlock(line);
                currentBlock.children.add(childBlock);
            } else if (line.endsWith("}")){
                line = line.substring(0, line.length()-1).trim();
                if (line.length() > 0) {
                    currentBlock.lines.add(new SceneLine(line));
                }
                return block;
            } else {
                currentBlock.lines.add(new SceneLine(line));
            }
        }
        // Reaching the end of the stream inside a block is an error rather than a partial result.
        throw new RuntimeException("Closing bracket not found.");
    }

    /**
     * Returns trimmed lines, so the brace tests see no leading or trailing spaces. A read
     * IOException is treated like the end of the stream.
     */
    private String readLine() {
        try {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            return line.trim();
        } catch (IOException e) {
            return null;
        }
    }

}
