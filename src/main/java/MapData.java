/*
 * Loads fixed-size game tables from two bundled resources and draws frames, layered pictures,
 * animated shapes and map tiles from them, all through static arrays that every caller shares.
 * Drawing and animation read the frame, layer and shape tables that loadData fills, so loadData
 * needs to run first. loadMap then fills the tile definitions and per-map grids that tileTypeAt
 * and drawTile read. Variable-length records are flattened into shared arrays with start-offset
 * tables whose extra last entry marks the end, so group i spans index[i] up to index[i+1].
 * Per-shape animation state sits in parallel arrays that stepAnimation advances and the
 * drawAnimated methods read, and visibility tests assume a 128 by 128 screen.
 */
import java.io.DataInputStream;

public final class MapData {
    public MapData() {
    }

    /**
     * Pixel size of each of the 79 whole images, indexed by image id; type 0 layer parts, subparts
     * and tile parts take their size from here.
     */
    public static final short[] imageWidths = new short[79];
    public static final short[] imageHeights = new short[79];
    /**
     * Read in full by loadData but not used by any method in this class.
     */
    public static final short[] sineTable = new short[91];
    /**
     * These tables, down to maxRanges, are only filled here, by loadData in declaration order;
     * each array length fixes how many values are read, so resizing one shifts every table read
     * after it.
     */
    public static final byte[] itemPrices = new byte[24];
    public static final byte[] apCosts = new byte[29];
    public static final int[] damagePerHit = new int[19];
    public static final byte[] hitCounts = new byte[19];
    public static final byte[] itemAmmo = new byte[28];
    public static final byte[] accuracyBonus = new byte[17];
    public static final byte[] rangeShapes = new byte[29];
    public static final byte[] itemKinds = new byte[30];
    public static final byte[] minRanges = new byte[20];
    public static final byte[] maxRanges = new byte[20];
    /**
     * Frame tables, one entry per frame index 0 to 461: source image id, a byte that is kept but
     * never read here, source region offset, and region size. Drawing a frame cuts that rectangle
     * from its image.
     */
    public static final byte[] frameSpriteIds = new byte[462];
    public static final byte[] frameUnused = new byte[462];
    public static final short[] frameOffsetX = new short[462];
    public static final byte[] frameOffsetY = new byte[462];
    public static final byte[] frameWidths = new byte[462];
    public static final byte[] frameHeights = new byte[462];
    /**
     * layerStartX and layerStartY hold the extent each layer is mirrored within; layerIndex is a
     * prefix offset into the part arrays, with a 13th entry as end sentinel.
     */
    public static final short[] layerStartX = new short[12];
    public static final short[] layerStartY = new short[12];
    public static final short[] layerIndex = new short[13];
    public static final byte[] partTypes = new byte[40];
    public static final short[] partSprites = new short[40];
    public static final byte[] partX = new byte[40];
    public static final byte[] partY = new byte[40];
    public static final byte[] partFlags = new byte[40];
    /**
     * Shape tables for 70 shapes: box size, an anchor subtracted from every part position, and
     * shapeFirstPart, an offset into the 260 flattened frames with entry 70 as sentinel.
     */
    public static final short[] shapeOrigins = new short[70];
    public static final short[] shapeWidths = new short[70];
    public static final short[] shapeHeights = new short[70];
    public static final short[] shapeFirstPart = new short[71];
    /**
     * Per-frame offset into the subpart arrays; entry 260 is the end sentinel, so the last frame
     * also has a following entry.
     */
    public static final short[] shapePartStart = new short[261];
    /**
     * One byte per frame, which stepAnimation uses as the number of ticks that frame stays shown.
     */
    public static final byte[] partCounts = new byte[260];
    public static final byte[] shapeAnchorX = new byte[70];
    public static final byte[] shapeAnchorY = new byte[70];
    /**
     * Flattened subparts of every frame: type (0 for a whole image, otherwise a frame index),
     * sprite, offset inside the shape box, and a stored transform combined with the draw transform
     * by XOR.
     */
    public static final byte[] subpartTypes = new byte[2165];
    public static final short[] subpartSprites = new short[2165];
    public static final byte[] subpartX = new byte[2165];
    public static final byte[] subpartY = new byte[2165];
    public static final byte[] subpartFlags = new byte[2165];
    /**
     * Frame indices drawn by drawPortrait, one per portrait index 0 to 10.
     */
    public static final int[] iconIds = new int[] { 14, 10, 9, 13, 11, 8, 12, 7, 6, 14, 14 };

    /**
     * Not read in this class; its 11 rows have the same lengths as the rows of groupPartsAlt, so
     * the two pair up element by element.
     */
    public static final int[][] groupParts = new int[][] {
            { 25, 26, 27, 29, 28 },
            { 20, 21, 22, 24, 23, 24, 20, 20, 22 },
            { 31, 32, 33, 35, 34, 36 },
            { 63, 64, 65, 66, 67, 68, 69, 67, 67 },
            { 43, 44, 45, 46, 48, 47, 49, 47, 46 },
            { 57, 58, 59, 60, 61, 62, 62, 61 },
            { 50, 51, 52, 53, 54, 55, 56, 54 },
            { 3, 4, 5, 6, 7, 8, 7, 6 },
            { 37, 38, 40, 42, 41 },
            { 9, 10, 11, 12, 13, 14, 12 },
            { 1 }
    };

    public static final int[][] groupPartsAlt = new int[][] {
            { 31, 32, 33, 0, 1 },
            { 31, 33, 0, 2, 6, 7, 17, 18, 13 },
            { 31, 32, 33, 0, 1, 6 },
            { 31, 32, 33, 0, 1, 9, 14, 8, 7 },
            { 31, 32, 33, 0, 5, 1, 17, 8, 11 },
            { 31, 32, 33, 0, 1, 3, 9, 8 },
            { 31, 32, 33, 0, 1, 6, 18, 8 },
            { 31, 32, 33, 0, 2, 6, 7, 13 },
            { 31, 0, 3, 6, 14 },
            { 31, 32, 33, 0, 1, 6, 11 },
            { 31 }
    };

    /**
     * Entry i holds 2*i or 2*i+1; tileTypeAt reads a map's grid from slot oddIndices[map].
     */
    public static final int[] evenIndices = new int[] { 0, 2, 4, 6, 8, 10, 12, 14 };
    public static final int[] oddIndices = new int[] { 1, 3, 5, 7, 9, 11, 13, 15 };
    /**
     * Tile definitions for 55 tiles, filled by loadMap: start offsets into the tile part and tile
     * data arrays, each with an end sentinel at entry 55.
     */
    public static final short[] tilePartStart = new short[56];
    public static final short[] tileSubStart = new short[56];
    public static final byte[] tilePartTypes = new byte[55];
    public static final short[] tilePartSprites = new short[55];
    public static final byte[] tilePartX = new byte[55];
    public static final byte[] tilePartY = new byte[55];
    public static final byte[] tileCodeA = new byte[55];
    public static final byte[] tileCodeB = new byte[55];
    public static final byte[] tileDataA = new byte[104];
    public static final byte[] tileDataB = new byte[104];
    /**
     * mapPartStart gives a map's first entry in the 16 layer-entry arrays below, and mapLayerCount
     * how many entries it has.
     */
    public static final short[] mapPartStart = new short[8];
    public static final byte[] mapLayerCount = new byte[8];
    public static final byte[] animationTileRefs = new byte[16];
    public static final boolean[] animationFlags = new boolean[16];
    public static final short[] animationSteps = new short[16];
    /**
     * Per-slot tile lists and cell grids, indexed by the slot number taken from a layer entry's
     * step value; a slot stays null until a map record fills it.
     */
    public static final short[][] frameTileSprites = new short[16][];
    public static final byte[][] frameTileKinds = new byte[16][];
    public static final byte[][] frameTileMaps = new byte[16][];
    public static final byte[] mapKind = new byte[8];
    public static final short[] mapWidths = new short[8];
    public static final short[] mapHeights = new short[8];
    public static final short[] mapOriginX = new short[8];
    public static final short[] mapOriginY = new short[8];
    public static final byte[] mapFlags = new byte[8];
    public static final short[] mapExtra = new short[8];
    /**
     * Animation state per shape: current frame within the shape, ticks spent on that frame,
     * repeats done so far, whether the shape wraps, and a backward flag that resetAnimation
     * clears.
     */
    public static final int[] animationFrameCounter = new int[70];
    public static final int[] animationIndex = new int[70];
    public static final boolean[] animationBackward = new boolean[70];
    public static final boolean[] animationLoops = new boolean[70];
    public static final int[] animationPingPong = new int[70];

    public static void loadData() {
        // All loop flags are cleared, then six shapes are marked to wrap around, before any data
        // is read.
        for (int i = 0; i < 70; i++) {
            animationLoops[i] = false;
        }

        animationLoops[15] = animationLoops[19] = animationLoops[21] = animationLoops[0] = animationLoops[5] = animationLoops[52] = true;
        // Values come in a fixed order with no lengths or markers between tables, so the reads
        // below must match the resource byte for byte. Any exception stops reading and is dropped,
        // and every table after that point keeps what it held before, which is all zero on a first
        // load.
        DataInputStream dataInputStream = ByteUtil.openResource("/x.dat");
        try {
            // Each frame record is 7 bytes: image id, a spare byte, a 2-byte x offset, then y
            // offset, width and height.
            for (int i = 0; i < 462; i++) {
                frameSpriteIds[i] = dataInputStream.readByte();
                frameUnused[i] = dataInputStream.readByte();
                frameOffsetX[i] = dataInputStream.readShort();
                frameOffsetY[i] = dataInputStream.readByte();
                frameWidths[i] = dataInputStream.readByte();
                frameHeights[i] = dataInputStream.readByte();
            }

            // Parts of all 12 layers go into one flat array, and layerIndex records where each
            // layer begins; part counts 3 and 5 give layerIndex 0, 3, 8 for the first three
            // entries.
            short partStart = 0;
            for (int j = 0; j < 12; j++) {
                layerStartX[j] = dataInputStream.readShort();
                layerStartY[j] = dataInputStream.readShort();
                layerIndex[j] = partStart;
                short partCount = dataInputStream.readShort();
                for (int j1 = 0; j1 < partCount; j1++) {
                    partTypes[partStart + j1] = dataInputStream.readByte();
                    partSprites[partStart + j1] = dataInputStream.readShort();
                    partX[partStart + j1] = dataInputStream.readByte();
                    partY[partStart + j1] = dataInputStream.readByte();
                    partFlags[partStart + j1] = dataInputStream.readByte();
                }

                partStart += partCount;
            }

            // The sentinel lets drawLayer read layerIndex[idx + 1] for layer 11.
            layerIndex[12] = partStart;
            // Two levels are flattened here: frames of each shape into the per-frame arrays, and
            // subparts of each frame into the subpart arrays, with both running offsets carried
            // across shapes.
            short frameStart = 0;
            short subpartStart = 0;
            for (int k = 0; k < 70; k++) {
                shapeOrigins[k] = dataInputStream.readShort();
                shapeWidths[k] = dataInputStream.readShort();
                shapeHeights[k] = dataInputStream.readShort();
                shapeAnchorX[k] = dataInputStream.readByte();
                shapeAnchorY[k] = dataInputStream.readByte();
                short frameCount = dataInputStream.readShort();
                shapeFirstPart[k] = frameStart;
                for (int l1 = 0; l1 < frameCount; l1++) {
                    partCounts[frameStart + l1] = dataInputStream.readByte();
                    short subpartCount = dataInputStream.readShort();
                    shapePartStart[frameStart + l1] = subpartStart;
                    for (int k2 = 0; k2 < subpartCount; k2++) {
                        subpartTypes[subpartStart + k2] = dataInputStream.readByte();
                        subpartSprites[subpartStart + k2] = dataInputStream.readShort();
                        subpartX[subpartStart + k2] = dataInputStream.readByte();
                        subpartY[subpartStart + k2] = dataInputStream.readByte();
                        subpartFlags[subpartStart + k2] = dataInputStream.readByte();
                    }

                    subpartStart += subpartCount;
                }

                frameStart += frameCount;
            }

            // More than 260 frames or more than 2165 subparts in the data would overrun the arrays
            // and end the load through the dropped exception.
            shapeFirstPart[70] = frameStart;
            shapePartStart[260] = subpartStart;
            // Image sizes come as all 79 widths, then all 79 heights.
            for (int l = 0; l < 79; l++) {
                imageWidths[l] = dataInputStream.readShort();
            }

            for (int i1 = 0; i1 < 79; i1++) {
                imageHeights[i1] = dataInputStream.readShort();
            }

            for (int j2 = 0; j2 < sineTable.length; j2++) {
                sineTable[j2] = dataInputStream.readShort();
            }

            for (int k1 = 0; k1 < itemPrices.length; k1++) {
                itemPrices[k1] = dataInputStream.readByte();
            }

            for (int l2 = 0; l2 < apCosts.length; l2++) {
                apCosts[l2] = dataInputStream.readByte();
            }

            // damagePerHit entries are 4-byte ints, unlike the byte tables around them.
            for (int i3 = 0; i3 < damagePerHit.length; i3++) {
                damagePerHit[i3] = dataInputStream.readInt();
            }

            for (int j3 = 0; j3 < hitCounts.length; j3++) {
                hitCounts[j3] = dataInputStream.readByte();
            }

            for (int k3 = 0; k3 < itemAmmo.length; k3++) {
                itemAmmo[k3] = dataInputStream.readByte();
            }

            for (int l3 = 0; l3 < accuracyBonus.length; l3++) {
                accuracyBonus[l3] = dataInputStream.readByte();
            }

            for (int i4 = 0; i4 < rangeShapes.length; i4++) {
                rangeShapes[i4] = dataInputStream.readByte();
            }

            for (int j4 = 0; j4 < itemKinds.length; j4++) {
                itemKinds[j4] = dataInputStream.readByte();
            }

            for (int k4 = 0; k4 < minRanges.length; k4++) {
                minRanges[k4] = dataInputStream.readByte();
            }

            for (int l4 = 0; l4 < maxRanges.length; l4++) {
                maxRanges[l4] = dataInputStream.readByte();
            }

            dataInputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws shape shapeIdx at its current animation frame, painting every subpart from image
     * imageId instead of its own image.
     */
    public static void drawAnimatedSprite(Graphics g, int imageId, int shapeIdx, int x, int y, int transform) {
        drawShapeParts(g, false, imageId, shapeIdx, animationIndex[shapeIdx], x, y, transform);
    }

    /**
     * Draws shape shapeIdx at its current animation frame, using each subpart's own image.
     */
    public static void drawAnimatedShape(Graphics g, int shapeIdx, int x, int y, int transform) {
        drawShapeParts(g, false, -1, shapeIdx, animationIndex[shapeIdx], x, y, transform);
    }

    /**
     * Same as drawAnimatedShape, but clipBottom can cut parts off at screen row 128.
     */
    public static void drawAnimatedShapeFlip(Graphics g, boolean clipBottom, int index, int x, int y, int transform) {
        drawShapeParts(g, clipBottom, -1, index, animationIndex[index], x, y, transform);
    }

    /**
     * Same as drawAnimatedSprite, with the clipBottom option.
     */
    public static void drawAnimatedSpriteFlip(Graphics g, boolean clipBottom, int imageId, int index, int x, int y, int transform) {
        drawShapeParts(g, clipBottom, imageId, index, animationIndex[index], x, y, transform);
    }

    /**
     * Draws layer layer unmirrored, with its top left at x, y.
     */
    public static void drawLayers(Graphics g, int layer, int x, int y) {
        drawLayer(g, layer, x, y, 0);
    }

    /**
     * Draws the parts from layerIndex[idx] up to layerIndex[idx + 1]. Transform 1 mirrors
     * positions horizontally and 2 vertically inside the layer extent, and any other value keeps
     * them; in a layer 40 wide, a part at x 5 that is 10 wide moves to 40 - 5 - 10 = 25.
     */
    private static void drawLayer(Graphics graphics, int idx, int x, int y, int transform) {
        int start = layerIndex[idx];
        int end = layerIndex[idx + 1];
        short start_x = layerStartX[idx];
        short start_y = layerStartY[idx];
        for (int idx2 = start; idx2 < end; idx2++) {
            int x_offset = partX[idx2];
            int y_offset = partY[idx2];
            short spr = partSprites[idx2];
            // Type 0 parts are whole images sized by the image tables, type 1 parts are frames,
            // and any other type is skipped.
            switch (partTypes[idx2]) {
                case 0:
                    short width = imageWidths[spr];
                    short height = imageHeights[spr];
                    if (transform == 1) {
                        x_offset = start_x - x_offset - width;
                    } else if (transform == 2) {
                        y_offset = start_y - y_offset - height;
                    }
                    if (!isOffscreen(x_offset, y_offset, width, height)) {
                        // XOR with the stored part transform means a part flipped in the data is drawn
                        // unflipped when the whole layer is flipped the same way.
                        if ((partFlags[idx2] ^ transform) != 0) {
                            // The region passed starts at 0, 0 and spans the image's full size, so
                            // only the transform sets this call apart from the plain drawImage
                            // below.
                            graphics.drawImageRegionTransformed(spr, x + x_offset, y + y_offset, width, height, 0, 0, partFlags[idx2] ^ transform);
                        } else {
                            graphics.drawImage(spr, x + x_offset, y + y_offset);
                        }
                    }
                    break;
                case 1:
                    if (transform == 1) {
                        x_offset = start_x - x_offset - frameWidths[spr];
                    } else if (transform == 2) {
                        y_offset = start_y - y_offset - frameHeights[spr];
                    }
                    if (!isOffscreen(x_offset, y_offset, frameWidths[spr], frameHeights[spr])) {
                        // drawFrameWithFlip repeats the visibility test at the final screen
                        // position.
                        drawFrameWithFlip(graphics, spr, x + x_offset, y + y_offset, partFlags[idx2] ^ transform);
                    }
                    break;
            }
        }
    }

    /**
     * Puts shape index back to its first frame, or to its last when backward is set, with zero
     * ticks and zero repeats; i is the shape's frame count taken from the offsets table.
     */
    public static void resetAnimation(int index, boolean backward) {
        short shapeStart = shapeFirstPart[index];
        int i = shapeFirstPart[index + 1] - shapeStart;
        animationFrameCounter[index] = 0;
        animationPingPong[index] = 0;
        // Forward play starts on frame 0; backward play (backward true) starts on the last frame of
        // the shape.
        animationIndex[index] = !backward ? 0 : i - 1;
        // The stored backward flag is cleared whichever direction is chosen; stepAnimation takes
        // the direction as an argument and does not read this flag.
        animationBackward[index] = false;
    }

    /**
     * Draws frame frameIdx of shape shapeIdx with the anchor at x, y, so each subpart lands at its
     * offset minus the anchor plus x, y. frameIdx counts from the shape's first frame in the
     * flattened frame arrays.
     */
    private static void drawShapeParts(Graphics graphics, boolean clipBottom, int imageId, int shapeIdx, int frameIdx, int x, int y, int transform) {
        short shape_width = shapeWidths[shapeIdx];
        short shape_height = shapeHeights[shapeIdx];
        int offsetX = 0;
        int offsetY = 0;
        int anchor_x = shapeAnchorX[shapeIdx];
        int anchor_y = shapeAnchorY[shapeIdx];
        // Flag 1 mirrors horizontally and transform 2 vertically; the anchor and each subpart offset
        // are reflected within the shape box, so a part at x 2 with width 5 in a 30-wide shape
        // lands at 23.
        if (transform == 1) {
            anchor_x = shape_width - anchor_x;
        } else if (transform == 2) {
            anchor_y = shape_height - anchor_y;
        }
        // The subpart range ends where the next frame starts; for a shape's last frame that is the
        // next shape's first frame, or the sentinel at 260.
        short partStart = shapePartStart[shapeFirstPart[shapeIdx] + frameIdx];
        int i = shapePartStart[shapeFirstPart[shapeIdx] + frameIdx + 1];
        for (int idx = partStart; idx < i; idx++) {
            short frame_index = subpartSprites[idx];
            short width = 0;
            short height = 0;
            short frame_x_offset = 0;
            byte frame_y_offset = 0;
            // Type 0 takes its size from the image tables with no source offset; other types take
            // size and source offset from the frame tables.
            if (subpartTypes[idx] == 0) {
                width = imageWidths[frame_index];
                height = imageHeights[frame_index];
            } else {
                width = frameWidths[frame_index];
                height = frameHeights[frame_index];
                frame_x_offset = frameOffsetX[frame_index];
                frame_y_offset = frameOffsetY[frame_index];
            }
            if (transform == 0) {
                offsetX = subpartX[idx];
                offsetY = subpartY[idx];
            } else if (transform == 1) {
                offsetX = shape_width - subpartX[idx] - width;
                offsetY = subpartY[idx];
            } else if (transform == 2) {
                offsetX = subpartX[idx];
                offsetY = shape_height - subpartY[idx] - height;
            }
            // Visibility is tested on the final screen rectangle, after the anchor and x, y are
            // applied.
            if (!isOffscreen((offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height)) {
                // When clipBottom is set, parts are cut to stop at screen row 128; for example a part at y
                // 120 with height 16 is drawn 8 rows tall.
                if (clipBottom && ((offsetY - anchor_y) + y + height) > 128) {
                    height = (short) (128 - ((offsetY - anchor_y) + y));
                }
                // imageId -1 draws each subpart's own image; any other value draws that image id for
                // every subpart, keeping only the layout.
                if (imageId == -1) {
                    if (subpartTypes[idx] == 0) {
                        // Type 0 subparts draw a whole image whose size comes from the image size
                        // tables; other types draw a region of a shared frame image.
                        graphics.drawImageRegionTransformed(frame_index, (offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height, frame_x_offset, frame_y_offset, subpartFlags[idx] ^ transform);
                    } else {
                        // A non-image subpart draws from its frame's source image.
                        graphics.drawImageRegionTransformed(frameSpriteIds[frame_index], (offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height, frame_x_offset, frame_y_offset, subpartFlags[idx] ^ transform);
                    }
                } else {
                    graphics.drawImageRegionTransformed(imageId, (offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height, frame_x_offset, frame_y_offset, subpartFlags[idx] ^ transform);
                }
            }
        }
    }

    /**
     * Plays shape shapeIdx through once in one direction: with repeats 0 the repeat branch never
     * runs, because the repeat count is never below zero.
     */
    public static boolean advanceAnimation(int shapeIdx, boolean backward) {
        return stepAnimation(shapeIdx, backward, 0, 0, 0);
    }

    /**
     * Advances shape shapeIdx by one tick and returns false once the animation has ended. A frame
     * lasts as many ticks as its partCounts byte; on reaching that count the tick carries over and
     * the frame changes. Going forward, when the index reaches loopEnd with fewer than repeats
     * repeats done, it jumps back to loopStart. With five frames, loopStart 1, loopEnd 3 and
     * repeats 2, the frames play 0,1,2,3,1,2,3,1,2,3,4, then false.
     */
    public static boolean stepAnimation(int shapeIdx, boolean backward, int repeats, int loopStart, int loopEnd) {
        int index = animationIndex[shapeIdx];
        int tick = animationFrameCounter[shapeIdx];
        short shape_start = shapeFirstPart[shapeIdx];
        int frame_count = shapeFirstPart[shapeIdx + 1] - shape_start;
        // Length of the frame shown now, read before the index moves.
        byte cycle_len = partCounts[shape_start + index];
        tick++;
        if (backward) {
            // Playing backward: a looping shape wraps from frame 0 to the last; otherwise, when
            // the index reaches loopStart and fewer than repeats repeats have run, it jumps to loopEnd
            // and counts a repeat. Reaching frame 0 resets the repeat count and returns false
            // without saving the index or tick.
            if (tick >= cycle_len) {
                tick -= cycle_len;
                if (animationLoops[shapeIdx]) {
                    index = (index - 1 + frame_count) % frame_count;
                } else if (index <= loopStart && animationPingPong[shapeIdx] < repeats) {
                    animationPingPong[shapeIdx]++;
                    index = loopEnd;
                } else if (index > 0) {
                    index--;
                } else {
                    animationPingPong[shapeIdx] = 0;
                    return false;
                }
            }
        } else if (tick >= cycle_len) {
            tick -= cycle_len;
            if (animationLoops[shapeIdx]) {
                index = (index + 1) % frame_count;
            } else if (index >= loopEnd && animationPingPong[shapeIdx] < repeats) {
                animationPingPong[shapeIdx]++;
                index = loopStart;
            } else if (index < frame_count - 1) {
                index++;
            } else {
                // At the last frame the repeat count is reset for the next play and false is
                // returned; index and tick are left unsaved, so the shape stays on its last frame.
                animationPingPong[shapeIdx] = 0;
                return false;
            }
        }
        // Only reached while the animation goes on; index and tick are saved together.
        animationIndex[shapeIdx] = index;
        animationFrameCounter[shapeIdx] = tick;
        return true;
    }

    /**
     * Reads the map resource: a header with an unused int, the tile block size and eight map
     * record sizes, then the tile block, then the map records in order. mapIndex -1 loads all
     * eight maps, any other value only that map. Any exception ends the load silently and keeps
     * whatever was already stored.
     */
    public static void loadMap(int mapIndex, boolean loadTiles) {
        DataInputStream dataInputStream = ByteUtil.openResource("/x.map");
        try {
            dataInputStream.readInt();
            int tileBlockSize = dataInputStream.readInt();
            int mapSizes[] = new int[8];
            for (int i = 0; i < 8; i++) {
                mapSizes[i] = dataInputStream.readInt();
            }

            // When tile definitions are not wanted their whole block of tileBlockSize bytes is skipped, so
            // tile arrays keep whatever an earlier call loaded.
            if (!loadTiles) {
                dataInputStream.skip(tileBlockSize);
            } else {
                short partStart = 0;
                short dataStart = 0;
                // Each of the 55 tiles holds two code bytes, a list of parts (type, sprite, x, y)
                // and a list of data byte pairs, flattened with running offsets.
                for (int l = 0; l < 55; l++) {
                    tileCodeA[l] = dataInputStream.readByte();
                    tileCodeB[l] = dataInputStream.readByte();
                    tilePartStart[l] = partStart;
                    tileSubStart[l] = dataStart;
                    short partCount = dataInputStream.readShort();
                    for (int j1 = 0; j1 < partCount; j1++) {
                        tilePartTypes[partStart + j1] = dataInputStream.readByte();
                        tilePartSprites[partStart + j1] = dataInputStream.readShort();
                        tilePartX[partStart + j1] = dataInputStream.readByte();
                        tilePartY[partStart + j1] = dataInputStream.readByte();
                    }

                    partStart += partCount;
                    short dataCount = dataInputStream.readShort();
                    for (int k1 = 0; k1 < dataCount; k1++) {
                        tileDataA[dataStart + k1] = dataInputStream.readByte();
                        tileDataB[dataStart + k1] = dataInputStream.readByte();
                    }

                    dataStart += dataCount;
                }

                // The end sentinels are fixed to the array sizes, not set from the running totals.
                tileSubStart[55] = 104;
                tilePartStart[55] = 55;
            }
            // Layer entries of the loaded maps are packed from 0, so when only one map loads, its
            // entries start at 0 whatever its index.
            short layerStart = 0;
            for (int i1 = 0; i1 < 8; i1++) {
                // With mapIndex == -1 every map record is read; otherwise records before mapIndex are skipped by
                // the byte sizes from the header, and the loop stops right after map mapIndex.
                if (mapIndex == -1 || mapIndex == i1) {
                    mapKind[i1] = dataInputStream.readByte();
                    mapWidths[i1] = dataInputStream.readShort();
                    mapHeights[i1] = dataInputStream.readShort();
                    mapOriginX[i1] = dataInputStream.readShort();
                    mapOriginY[i1] = dataInputStream.readShort();
                    mapFlags[i1] = dataInputStream.readByte();
                    mapExtra[i1] = dataInputStream.readShort();
                    // Cell count of the row-major grid, used to size the grid and to end the
                    // decode loop.
                    int cellCount = mapWidths[i1] * mapHeights[i1];
                    mapPartStart[i1] = layerStart;
                    short layerCount = dataInputStream.readShort();
                    mapLayerCount[i1] = (byte) layerCount;
                    for (int j2 = 0; j2 < layerCount; j2++) {
                        byte tileRef = animationTileRefs[layerStart + j2] = dataInputStream.readByte();
                        boolean hasGrid = animationFlags[layerStart + j2] = dataInputStream.readByte() == 1;
                        short step = animationSteps[layerStart + j2] = dataInputStream.readShort();
                        // Only entries with a zero ref byte and a set loadTiles carry an inline tile
                        // list and cell grid; the grid is stored under the step value read just
                        // before, not under the entry position.
                        if (tileRef == 0 && hasGrid) {
                            // Tile list with a kind and a sprite per tile; grid cells hold indices
                            // into this list.
                            short tileCount = dataInputStream.readShort();
                            frameTileKinds[step] = new byte[tileCount];
                            frameTileSprites[step] = new short[tileCount];
                            for (int l1 = 0; l1 < tileCount; l1++) {
                                frameTileKinds[step][l1] = dataInputStream.readByte();
                                frameTileSprites[step][l1] = dataInputStream.readShort();
                            }
                            int cell = 0;
                            frameTileMaps[step] = new byte[cellCount];
                            // run-length coded cells: negative = run of empty cells, positive = one tile, zero = count and tile to repeat
                            do {
                                byte code;
                                // Cells store the tile code minus 1, which leaves code 0 free for
                                // the repeat form. Codes -3, 5, then 0 4 7 give three empty cells
                                // (-1), one cell with tile 4 and four cells with tile 6.
                                if ((code = dataInputStream.readByte()) < 0) {
                                    int run = code * -1;
                                    for (int i3 = 0; i3 < run; i3++) {
                                        frameTileMaps[step][cell] = -1;
                                        cell++;
                                    }

                                } else if (code > 0) {
                                    frameTileMaps[step][cell] = (byte) (code - 1);
                                    cell++;
                                } else {
                                    byte runLength = dataInputStream.readByte();
                                    byte tile = (byte) (dataInputStream.readByte() - 1);
                                    for (int j3 = 0; j3 < runLength; j3++) {
                                        frameTileMaps[step][cell] = tile;
                                        cell++;
                                    }

                                }
                            } while (cell < cellCount);
                        }
                    }

                    // Moves the packed offset past this map's entries before the next map.
                    layerStart += layerCount;
                    if (i1 == mapIndex) {
                        break;
                    }
                } else {
                    // Skips a map record that was not asked for, using its byte size from the
                    // header.
                    dataInputStream.skip(mapSizes[i1]);
                }
            }
            dataInputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Classifies cell x, y of map map by the tile kind and sprite number stored for it. Kinds 1
     * and 0 each map sprite ranges to a small code; any other kind, or a sprite outside every
     * range, gives -1. A kind 0 cell with sprite 76 gives 1.
     */
    public static byte tileTypeAt(int map, int x, int y) {
        // Map "map" reads its grid from the odd slot oddIndices[map]; -1 marks an empty cell and gives
        // -1.
        if (frameTileMaps[oddIndices[map]][y * mapWidths[map] + x] == -1) {
            return -1;
        }
        if (frameTileKinds[oddIndices[map]][frameTileMaps[oddIndices[map]][y * mapWidths[map] + x]] == 1) {
            short sprite = frameTileSprites[oddIndices[map]][frameTileMaps[oddIndices[map]][y * mapWidths[map] + x]];
            // The ranges do not overlap, so the order of the tests does not change the result.
            if (sprite >= 412 && sprite <= 434) {
                return 0;
            }
            if (sprite >= 435 && sprite <= 452) {
                return 2;
            }
            if (sprite >= 454 && sprite <= 455) {
                return 3;
            }
            if (sprite >= 453 && sprite <= 453) {
                return 1;
            }
            if (sprite >= 456 && sprite <= 461) {
                return 4;
            }
        } else if (frameTileKinds[oddIndices[map]][frameTileMaps[oddIndices[map]][y * mapWidths[map] + x]] == 0) {
            short sprite = frameTileSprites[oddIndices[map]][frameTileMaps[oddIndices[map]][y * mapWidths[map] + x]];
            if (sprite >= 66 && sprite <= 74) {
                return 0;
            }
            if (sprite >= 75 && sprite <= 75) {
                return 2;
            }
            if (sprite >= 78 && sprite <= 78) {
                return 3;
            }
            if (sprite >= 76 && sprite <= 77) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Draws cell x, y of map mapId from grid slot gridSlots[mapId]. Empty cells (-1) draw nothing,
     * and once kind 9 is resolved only kinds 0, 1 and 3 draw anything.
     */
    public static void drawTile(Graphics g, int mapId, int gridSlots[], int scrollX, int x, int y) {
        int iSpr = gridSlots[mapId];
        if (frameTileMaps[iSpr][y * mapWidths[mapId] + x] == -1) {
            return;
        }
        byte kind = frameTileKinds[iSpr][frameTileMaps[iSpr][y * mapWidths[mapId] + x]];
        short sprite = frameTileSprites[iSpr][frameTileMaps[iSpr][y * mapWidths[mapId] + x]];
        byte offsetY = 0;
        byte offsetX = 0;
        // Kind 9 is an indirection: the sprite value indexes the tile part tables, which give the
        // real kind and sprite plus an extra offset inside the cell.
        if (kind == 9) {
            kind = tilePartTypes[sprite];
            offsetX = tilePartX[sprite];
            offsetY = tilePartY[sprite];
            sprite = tilePartSprites[sprite];
        }
        switch (kind) {
            case 0: {
                // Cells are 21 pixels wide and 18 tall; scrollX scrolls the map horizontally.
                if (!isOffscreen(x * 21 - scrollX + offsetX, y * 18 + offsetY, g.getImageWidth(sprite), g.getImageHeight(sprite))) {
                    // The clip is set to the 128 by 128 screen before each plain image draw.
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(sprite, x * 21 - scrollX + offsetX, y * 18 + offsetY);
                }
                break;
            }
            case 1: {
                if (isOffscreen(x * 21 - scrollX + offsetX, y * 18 + offsetY, frameWidths[sprite], frameHeights[sprite])) {
                    break;
                }
                // Frame tiles are cut off at screen row 128; a tile in row 6 (y 108) with height
                // 30 is drawn 20 rows tall.
                int nDy = frameHeights[sprite];
                if (y * 18 + offsetY + nDy > 128) {
                    nDy = 128 - (y * 18 + offsetY);
                }
                g.drawImageRegion(frameSpriteIds[sprite], x * 21 - scrollX + offsetX, y * 18 + offsetY, frameWidths[sprite], nDy, frameOffsetX[sprite], frameOffsetY[sprite]);
                break;
            }
            case 3: {
                // Shape tiles draw their current animation frame with the anchor at the cell
                // position, but the visibility test uses the shape box without the anchor.
                if (isOffscreen(x * 21 - scrollX + offsetX, y * 18 + offsetY, shapeWidths[sprite], shapeHeights[sprite])) {
                    break;
                }
                drawAnimatedShape(g, sprite, x * 21 - scrollX + offsetX, y * 18 + offsetY, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws frame frameIdx from its own source image.
     */
    public static void drawSprite(Graphics g, int frameIdx, int x, int y) {
        drawSpriteFrame(g, frameSpriteIds[frameIdx], frameIdx, x, y);
    }

    /**
     * Draws the region of frame frameIdx from image imageId, so a caller can swap the image and
     * keep the frame's size and source offset.
     */
    public static void drawSpriteFrame(Graphics g, int imageId, int frameIdx, int x, int y) {
        if (!isOffscreen(x, y, frameWidths[frameIdx], frameHeights[frameIdx])) {
            g.drawImageRegion(imageId, x, y, frameWidths[frameIdx], frameHeights[frameIdx], frameOffsetX[frameIdx], frameOffsetY[frameIdx]);
        }
    }

    /**
     * Like drawSprite, but passes transform on to the graphics call.
     */
    public static void drawFrameWithFlip(Graphics g, int frameIdx, int x, int y, int transform) {
        if (!isOffscreen(x, y, frameWidths[frameIdx], frameHeights[frameIdx])) {
            g.drawImageRegionTransformed(frameSpriteIds[frameIdx], x, y, frameWidths[frameIdx], frameHeights[frameIdx], frameOffsetX[frameIdx], frameOffsetY[frameIdx], transform);
        }
    }

    /**
     * Fills a panel: first the full rectangle, then, inset by one pixel, a top band h/6 tall and a
     * body below it. With h 60 the band covers rows y+1 to y+10, and the body starts at y+11 and
     * is 48 rows tall.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xa0410a);
        g.reset();
        g.fillRect(x, y, w, h);
        g.setColor(0xacb6c0);
        g.reset();
        g.fillRect(x + 1, y + 1, w - 2, h / 6);
        g.setColor(0xbfc9d3);
        g.reset();
        g.fillRect(x + 1, (y + 1) + h / 6, w - 2, h * 5 / 6 - 2);
    }

    /**
     * A 58-pixel-wide box: a 10-row header band with an 18-row body right under it.
     */
    public static void drawInfoBox(Graphics g, int x, int y) {
        g.setColor(0x242d37);
        g.reset();
        g.fillRect(x, y, 58, 10);
        g.setColor(0xd3dfec);
        g.reset();
        g.fillRect(x, y + 10, 58, 18);
    }

    /**
     * Fills the same outer area as drawIconPanel; the inner area starts at row 30, leaving a
     * 13-row band of the outer fill above it.
     */
    public static void drawBackdrop(Graphics g) {
        g.setColor(0x242d37);
        g.reset();
        g.fillRect(4, 17, 120, 100);
        g.setColor(0xd3dfec);
        g.reset();
        g.fillRect(7, 30, 114, 84);
    }

    /**
     * Fills a 30 by 32 area with color 0 and draws layer 6 inset by one pixel.
     */
    public static void drawUnitFrame(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x, y, 30, 32);
        drawLayers(g, 6, x + 1, y + 1);
    }

    /**
     * The inner area starts at row 20, so only a 3-row band of the outer fill shows above it,
     * against 13 rows in drawBackdrop.
     */
    public static void drawIconPanel(Graphics g) {
        g.setColor(0x242d37);
        g.reset();
        g.fillRect(4, 17, 120, 100);
        g.setColor(0xd3dfec);
        g.reset();
        g.fillRect(7, 20, 114, 94);
    }

    /**
     * Draws a 29 by 31 box with a one-pixel border in color 0 and an inner fill in color, then the
     * portrait frame iconIds[iconIdx]. Portraits 0 and 4 sit one pixel in from the left, the rest
     * four pixels in.
     */
    public static void drawPortrait(Graphics g, int iconIdx, int x, int y, int color) {
        g.setColor(0);
        g.fillRect(x, y, 29, 31);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 27, 29);
        if (iconIdx == 0 || iconIdx == 4) {
            drawSprite(g, iconIds[iconIdx], x + 1, y + 1);
        } else {
            drawSprite(g, iconIds[iconIdx], x + 4, y + 1);
        }
    }

    // true when the rectangle lies entirely outside the 128x128 screen area
    public static boolean isOffscreen(int x, int y, int w, int h) {
        // Edges count as on screen: a rectangle at x 128, or one at x -10 with width 10 that ends
        // at 0, is not offscreen.
        return x > 128 || y > 128 || x + w < 0 || y + h < 0;
    }

}
