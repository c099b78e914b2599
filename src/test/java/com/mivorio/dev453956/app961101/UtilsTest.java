/*
 * Plain JUnit tests, without Robolectric, of HashUtils' combining of hashes and of FileUtils'
 * limited reads, existence checks and path resolution, with files in a TemporaryFolder.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashesCombineElementByElement() {
        // 17 * 37 + 5 = 629 + 5 = 634, matching a combine of hash * 37 + value.
        assertEquals(634, HashUtils.combineHash(17, 5));
        // An int array element is combined element by element, so {1} adds combineHash(17, 1), and
        // a null element contributes 0.
        assertEquals(HashUtils.combineHash(HashUtils.combineHash(17, 1), 0),
                HashUtils.combineHashObject(17, new Object[]{new int[]{1}, null}));
        // The high and low 32-bit halves are XORed: 0x1_0000_0001 gives 1 ^ 1 = 0, combined into
        // seed 23.
        assertEquals(HashUtils.combineHash(23, 1 ^ 1), HashUtils.hashLong(0x1_0000_0001L));
    }

    @Test
    public void readsAFileBackUpToItsLimit() throws Exception {
        File file = folder.newFile("a.bin");
        byte[] data = new byte[20000];
        // A nonzero last byte shows the whole length was written and read, not trimmed at trailing
        // zeros.
        data[19999] = 7;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // A limit of 0 reads the whole file, all 20000 bytes.
        ByteArrayInputStream whole = FileUtils.openLimitedStream(file.getPath(), 0);
        assertEquals(20000, whole.available());
        // A limit of 100 still yields 8192 bytes.
        assertEquals(8192, FileUtils.openLimitedStream(file.getPath(), 100).available());
        assertTrue(FileUtils.fileExists("file://" + file.getPath()));
        assertFalse(FileUtils.fileExists(file.getPath() + ".missing"));
        // A null path gives null instead of throwing.
        assertEquals(null, FileUtils.openLimitedStream(null, 0));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileThrows() {
        FileUtils.openLimitedStream(new File(folder.getRoot(), "none").getPath(), 0);
    }

    @Test
    public void resolvesPathsAgainstTheBaseDirectory() {
        // A relative path resolves against the base's directory; a base directly under the root
        // yields "", and a URL with a scheme is returned unchanged.
        assertEquals("/dir/b.txt", FileUtils.resolveRelativePath("b.txt", "/dir/a.html"));
        assertEquals("", FileUtils.resolveRelativePath("b.txt", "/a.html"));
        assertEquals("file:///x", FileUtils.resolveRelativePath("file:///x", "/dir/a.html"));
        // A separator is added only when missing, so both forms give "/dir/".
        assertEquals("/dir/", FileUtils.withTrailingSeparator("/dir"));
        assertEquals("/dir/", FileUtils.withTrailingSeparator("/dir/"));
    }
}
