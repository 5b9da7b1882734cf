/*
 * Packs a one-entry jar with the Pack200 packer from Commons Compress, deletes the jar and runs
 * Unpack.main on the directory. A valid pack must turn back into a jar with the same entry bytes,
 * the pack file must be gone, and a gzip copy of its bytes must sit beside it as lib.pack.gz. A
 * pack cut to half its length must make Unpack throw IOException, leaving no jar and the pack file
 * still in place.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnpackTest {

    @Test
    void unpacksEveryPackIntoJarAndGzip(@TempDir Path dir) throws Exception {
        byte[] text = "hola".getBytes(StandardCharsets.UTF_8);
        File jar = dir.resolve("lib.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a/b.txt"));
            out.write(text);
        }
        File pack = dir.resolve("lib.pack").toFile();
        try (JarFile in = new JarFile(jar); FileOutputStream out = new FileOutputStream(pack)) {
            Pack200.newPacker().pack(in, out);
        }
        // Kept to compare with the decompressed lib.pack.gz below.
        byte[] packed = Files.readAllBytes(pack.toPath());
        // With the jar gone, any jar found afterwards can only have come from unpacking.
        assertTrue(jar.delete());

        Unpack.main(new String[] {dir.toString()});

        assertFalse(pack.exists());
        try (JarFile unpacked = new JarFile(jar); InputStream in = unpacked.getInputStream(unpacked.getEntry("a/b.txt"))) {
            assertArrayEquals(text, in.readAllBytes());
        }
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("lib.pack.gz")))) {
            assertArrayEquals(packed, in.readAllBytes());
        }
    }

    @Test
    void aPackThatCannotBeUnpackedLeavesNoJarBehind(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("lib.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a/b.txt"));
            out.write("hola".getBytes(StandardCharsets.UTF_8));
        }
        File pack = dir.resolve("lib.pack").toFile();
        try (JarFile in = new JarFile(jar); FileOutputStream out = new FileOutputStream(pack)) {
            Pack200.newPacker().pack(in, out);
        }
        assertTrue(jar.delete());
        byte[] packed = Files.readAllBytes(pack.toPath());
        // Keeping only the first half of the bytes leaves a stream that cannot be fully unpacked.
        Files.write(pack.toPath(), Arrays.copyOf(packed, packed.length / 2));

        assertThrows(IOException.class, () -> Unpack.main(new String[] {dir.toString()}));

        // The failed unpack must not leave a partial jar behind, and the pack file must survive.
        assertFalse(jar.exists());
        assertTrue(pack.exists());
    }
}
