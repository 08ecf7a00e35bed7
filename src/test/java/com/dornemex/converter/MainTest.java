/*
 * Tests drive a Main instance directly: they draw small PNGs into a temporary folder, pass them to
 * loadFiles, fill the four text inputs and call digify. The text it writes to out.txt is then
 * compared with expected strings. Each image gives one grid entry with its dots. A palette shared
 * across the images ends the output, and it is rebuilt on every digify call.
 */
package com.dornemex.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty image
     * list and log.
     */
    private final Main main = new Main();

    @After
    public void deleteOut() {
        // digify writes out.txt in the working directory, not the temporary folder, so it is
        // removed after each test. A test whose digify writes nothing then cannot read an earlier
        // test's output.
        new File("out.txt").delete();
    }

    /** Draws an image of the given size; each rect is {x, y, w, h, r, g, b}. */
    private File image(String name, int width, int height, int[]... rects) throws IOException {
        // TYPE_INT_RGB starts all black, so any area no rect covers stays black.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int[] r : rects) {
            g.setColor(new Color(r[4], r[5], r[6]));
            g.fillRect(r[0], r[1], r[2], r[3]);
        }
        g.dispose();
        File file = new File(folder.getRoot(), name);
        ImageIO.write(img, "png", file);
        return file;
    }

    /**
     * The inputs are set as raw strings, as a user would type them, before digify runs; the
     * written file is read back as UTF-8.
     */
    private String go(String tileHeight, String tileWidth, String grayTolerance, String dotRadius)
            throws IOException {
        main.tileHeight_input.setText(tileHeight);
        main.tileWidth_input.setText(tileWidth);
        main.grayTolerance_input.setText(grayTolerance);
        main.dotRadius_input.setText(dotRadius);
        main.digify();
        return new String(Files.readAllBytes(new File("out.txt").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * incr carries the dot-radius input; each entry, and the dots text passed in, ends with a
     * comma.
     */
    private static String grid(int incr, String dots) {
        return "\n{\"grid\": {\"incr\": " + incr + ", \"size\": 30}, \"dots\": [" + dots + "]},";
    }

    @Test
    public void selectImagesKeepsReadableFilesInOrderAndLogsEach() throws IOException {
        File first = image("first.png", 2, 2);
        File second = image("second.png", 3, 1);
        File missing = new File(folder.getRoot(), "missing.png");
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));

        // The missing file and the text file are each logged as unreadable and dropped; the two
        // images keep their order.
        main.loadFiles(new File[] {first, missing, text, second});

        assertEquals(2, main.images.size());
        assertEquals(2, main.images.get(0).getWidth());
        assertEquals(3, main.images.get(1).getWidth());
        assertTrue(main.log.getText().contains("\nLoaded " + first.getPath()));
        assertTrue(main.log.getText().contains("\nLoaded " + second.getPath()));
        assertTrue(main.log.getText().contains("\nUnable to open File: " + missing.getPath()));
        assertTrue(main.log.getText().contains("\nUnable to open File: " + text.getPath()));
    }

    @Test
    public void goWritesDotsPerImageAndSharedPalette() throws IOException {
        main.loadFiles(new File[] {
                image("a.png", 20, 10, new int[] {0, 0, 10, 10, 255, 0, 0}, new int[] {10, 0, 10, 10, 0, 0, 255}),
                image("b.png", 10, 20, new int[] {0, 0, 10, 10, 0, 0, 255}, new int[] {0, 10, 10, 10, 0, 128, 0})});

        // In a.png, tile (0,0) is red and becomes palette 0, and (1,0) is blue and becomes 1. In
        // b.png, blue at (0,0) reuses 1 and green at (0,1) adds 2.
        String out = go("10", "10", "235", "15");

        assertEquals(grid(15, " [0,0,0], [1,0,1],") + grid(15, " [0,0,1], [0,1,2],")
                + "\n[0xff0000, 0xff, 0x8000]", out);
        assertTrue(main.log.getText().endsWith("\nDigified files, data is in out.txt"));
    }

    @Test
    public void goSkipsGrayPixelsWhiteAveragesAndPartialTilesAndRestartsPalette() throws IOException {
        // 25x25 with 10x10 tiles: the black 5-pixel strips at the right and bottom are never read.
        // With tolerance 240 the (240,240,240) tile is all skipped, (240,240,100) still counts.
        main.loadFiles(new File[] {image("c.png", 25, 25,
                new int[] {0, 0, 10, 10, 240, 240, 240},
                new int[] {10, 0, 10, 10, 240, 240, 100},
                new int[] {0, 10, 10, 10, 255, 255, 255},
                new int[] {10, 10, 10, 10, 0, 0, 255})});

        // The gray tile at (0,0) gives no dot, and the white tile at (0,1) gives none either. The
        // yellowish tile becomes palette 0 and the blue one becomes 1.
        assertEquals(grid(14, " [1,0,0], [1,1,1],") + "\n[0xf0f064, 0xff]", go("10", "10", "240", "14"));

        // Above 255 no pixel is skipped: the gray tile gives a dot, the white one still gives none.
        assertEquals(grid(14, " [0,0,0], [1,0,1], [1,1,2],") + "\n[0xf0f0f0, 0xf0f064, 0xff]",
                go("10", "10", "256", "14"));
    }
}
