/*
 * Checks request and response bodies at the byte level. String request bodies add UTF-8 to a type
 * that names no charset, keep a named charset, and stay untyped for a null type. File bodies copy
 * the file. Response strings use a byte order mark first, then the type's charset, then UTF-8.
 */
package app.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.io.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class HttpBodyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] written(RequestBody body) {
        Buffer sink = new Buffer();
        body.writeTo(sink);
        // ISO-8859-1 maps each byte to one char and back, so this returns exactly the bytes that
        // were written.
        return sink.readString(ISO_8859_1).getBytes(ISO_8859_1);
    }

    @Test
    public void stringBodyNamesUtf8UnlessTypeGivesCharset() {
        RequestBody plain = RequestBody.createFromString(MediaType.parse("text/plain"), "héllo");
        assertEquals("text/plain; charset=utf-8", plain.contentType().toString());
        // é takes two bytes in UTF-8, so this fails if the body is written in any single-byte
        // charset.
        assertArrayEquals("héllo".getBytes(UTF_8), written(plain));
        RequestBody wide = RequestBody.createFromString(MediaType.parse("text/plain; charset=utf-16be"), "hé");
        assertEquals("text/plain; charset=utf-16be", wide.contentType().toString());
        assertArrayEquals("hé".getBytes(UTF_16BE), written(wide));
        RequestBody untyped = RequestBody.createFromString(null, "é");
        assertNull(untyped.contentType());
        assertArrayEquals("é".getBytes(UTF_8), written(untyped));
    }

    @Test
    public void fileBodyWritesTheFile() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        RequestBody body = RequestBody.createFromFile(null, file);
        // The length is the file size, 3 bytes here.
        assertEquals(3, body.contentLength());
        assertArrayEquals(new byte[] {1, 2, 3}, written(body));
    }

    private static String read(String type, byte[] bom, byte[] text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(bom);
        bytes.write(text);
        // The body is the mark bytes followed by the text; a null type gives an untyped body.
        return ResponseBody.createFromBytes(type == null ? null : MediaType.parse(type), bytes.toByteArray()).string();
    }

    @Test
    public void responseStringPrefersByteOrderMarkThenTypeCharset() throws Exception {
        String latin = "text/plain; charset=iso-8859-1";
        // The UTF-8 mark overrides the ISO-8859-1 type. Without the mark, the two UTF-8 bytes of é
        // would read as two Latin characters.
        assertEquals("é", read(latin, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, "é".getBytes(UTF_8)));
        assertEquals("é", read(latin, new byte[] {(byte) 0xFF, (byte) 0xFE}, "é".getBytes(UTF_16LE)));
        assertEquals("é", read(latin, new byte[0], "é".getBytes(ISO_8859_1)));
        // With no type and no mark, the text is read as UTF-8.
        assertEquals("é", read(null, new byte[0], "é".getBytes(UTF_8)));
    }
}
