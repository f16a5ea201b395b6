import java.io.DataInputStream;

public final class MapData {
    public MapData() {
    }

    public static final short[] slopeDxTable = new short[79];
    public static final short[] slopeDyTable = new short[79];
    public static final short[] tileFlagTable = new short[91];
    public static final byte[] bitTable = new byte[24];
    public static final byte[] levelTable = new byte[29];
    public static final int[] indexTable = new int[19];
    public static final byte[] paletteTable = new byte[19];
    public static final byte[] spriteTable = new byte[28];
    public static final byte[] soundTable = new byte[17];
    public static final byte[] itemTable = new byte[29];
    public static final byte[] enemyTable = new byte[30];
    public static final byte[] roomTable = new byte[20];
    public static final byte[] doorTable = new byte[20];
    public static final byte[] frameSpriteIds = new byte[462];
    public static final byte[] frameWidths = new byte[462];
    public static final short[] frameOffsets = new short[462];
    public static final byte[] frameFlags = new byte[462];
    public static final byte[] frameHeights = new byte[462];
    public static final byte[] frameExtras = new byte[462];
    public static final short[] layerStartX = new short[12];
    public static final short[] layerStartY = new short[12];
    public static final short[] layerIndex = new short[13];
    public static final byte[] partTypes = new byte[40];
    public static final short[] partSprites = new short[40];
    public static final byte[] partX = new byte[40];
    public static final byte[] partY = new byte[40];
    public static final byte[] partFlags = new byte[40];
    public static final short[] shapeOrigins = new short[70];
    public static final short[] shapeWidths = new short[70];
    public static final short[] shapeHeights = new short[70];
    public static final short[] shapeFirstPart = new short[71];
    public static final short[] shapePartStart = new short[261];
    public static final byte[] partCounts = new byte[260];
    public static final byte[] shapeAnchorX = new byte[70];
    public static final byte[] shapeAnchorY = new byte[70];
    public static final byte[] subpartTypes = new byte[2165];
    public static final short[] subpartSprites = new short[2165];
    public static final byte[] subpartX = new byte[2165];
    public static final byte[] subpartY = new byte[2165];
    public static final byte[] subpartFlags = new byte[2165];
    public static final int[] iconIds = new int[] { 14, 10, 9, 13, 11, 8, 12, 7, 6, 14, 14 };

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

    public static final int[] evenIndices = new int[] { 0, 2, 4, 6, 8, 10, 12, 14 };
    public static final int[] oddIndices = new int[] { 1, 3, 5, 7, 9, 11, 13, 15 };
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
    public static final short[] mapPartStart = new short[8];
    public static final byte[] mapLayerCount = new byte[8];
    public static final byte[] animationTileRefs = new byte[16];
    public static final boolean[] animationFlags = new boolean[16];
    public static final short[] animationSteps = new short[16];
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
    public static final int[] animationFrameCounter = new int[70];
    public static final int[] animationIndex = new int[70];
    public static final boolean[] animationBackward = new boolean[70];
    public static final boolean[] animationLoops = new boolean[70];
    public static final int[] animationPingPong = new int[70];

    public static void loadData() {
        for (int i = 0; i < 70; i++) {
            animationLoops[i] = false;
        }

        // Only these shapes loop; the rest stop at their last frame, per stepAnimation.
        animationLoops[15] = animationLoops[19] = animationLoops[21] = animationLoops[0] = animationLoops[5] = animationLoops[52] = true;
        // Fields must be read in exactly this order because the file has no markers; any read
        // error is dropped and leaves the later tables at their defaults.
        DataInputStream dataInputStream = ByteUtil.openResource("/x.dat");
        try {
            for (int i = 0; i < 462; i++) {
                frameSpriteIds[i] = dataInputStream.readByte();
                frameWidths[i] = dataInputStream.readByte();
                frameOffsets[i] = dataInputStream.readShort();
                frameFlags[i] = dataInputStream.readByte();
                frameHeights[i] = dataInputStream.readByte();
                frameExtras[i] = dataInputStream.readByte();
            }

            // Parts for all 12 layers are stored back to back; layerIndex records each layer's
            // start, and entry 12 closes the last range.
            short word0 = 0;
            for (int j = 0; j < 12; j++) {
                layerStartX[j] = dataInputStream.readShort();
                layerStartY[j] = dataInputStream.readShort();
                layerIndex[j] = word0;
                short word1 = dataInputStream.readShort();
                for (int j1 = 0; j1 < word1; j1++) {
                    partTypes[word0 + j1] = dataInputStream.readByte();
                    partSprites[word0 + j1] = dataInputStream.readShort();
                    partX[word0 + j1] = dataInputStream.readByte();
                    partY[word0 + j1] = dataInputStream.readByte();
                    partFlags[word0 + j1] = dataInputStream.readByte();
                }

                word0 += word1;
            }

            layerIndex[12] = word0;
            short word2 = 0;
            short word3 = 0;
            // Shapes nest two levels: each shape owns a run of frames (shapeFirstPart) and each
            // frame owns a run of subparts (shapePartStart), both filled in file order.
            for (int k = 0; k < 70; k++) {
                shapeOrigins[k] = dataInputStream.readShort();
                shapeWidths[k] = dataInputStream.readShort();
                shapeHeights[k] = dataInputStream.readShort();
                shapeAnchorX[k] = dataInputStream.readByte();
                shapeAnchorY[k] = dataInputStream.readByte();
                short word4 = dataInputStream.readShort();
                shapeFirstPart[k] = word2;
                for (int l1 = 0; l1 < word4; l1++) {
                    partCounts[word2 + l1] = dataInputStream.readByte();
                    short word5 = dataInputStream.readShort();
                    shapePartStart[word2 + l1] = word3;
                    for (int k2 = 0; k2 < word5; k2++) {
                        subpartTypes[word3 + k2] = dataInputStream.readByte();
                        subpartSprites[word3 + k2] = dataInputStream.readShort();
                        subpartX[word3 + k2] = dataInputStream.readByte();
                        subpartY[word3 + k2] = dataInputStream.readByte();
                        subpartFlags[word3 + k2] = dataInputStream.readByte();
                    }

                    word3 += word5;
                }

                word2 += word4;
            }

            // Closing sentinels let lookups for the last shape and last frame read index+1 without
            // running off the data.
            shapeFirstPart[70] = word2;
            shapePartStart[260] = word3;
            for (int l = 0; l < 79; l++) {
                slopeDxTable[l] = dataInputStream.readShort();
            }

            for (int i1 = 0; i1 < 79; i1++) {
                slopeDyTable[i1] = dataInputStream.readShort();
            }

            for (int j2 = 0; j2 < tileFlagTable.length; j2++) {
                tileFlagTable[j2] = dataInputStream.readShort();
            }

            for (int k1 = 0; k1 < bitTable.length; k1++) {
                bitTable[k1] = dataInputStream.readByte();
            }

            for (int l2 = 0; l2 < levelTable.length; l2++) {
                levelTable[l2] = dataInputStream.readByte();
            }

            for (int i3 = 0; i3 < indexTable.length; i3++) {
                indexTable[i3] = dataInputStream.readInt();
            }

            for (int j3 = 0; j3 < paletteTable.length; j3++) {
                paletteTable[j3] = dataInputStream.readByte();
            }

            for (int k3 = 0; k3 < spriteTable.length; k3++) {
                spriteTable[k3] = dataInputStream.readByte();
            }

            for (int l3 = 0; l3 < soundTable.length; l3++) {
                soundTable[l3] = dataInputStream.readByte();
            }

            for (int i4 = 0; i4 < itemTable.length; i4++) {
                itemTable[i4] = dataInputStream.readByte();
            }

            for (int j4 = 0; j4 < enemyTable.length; j4++) {
                enemyTable[j4] = dataInputStream.readByte();
            }

            for (int k4 = 0; k4 < roomTable.length; k4++) {
                roomTable[k4] = dataInputStream.readByte();
            }

            for (int l4 = 0; l4 < doorTable.length; l4++) {
                doorTable[l4] = dataInputStream.readByte();
            }

            dataInputStream.close();
        } catch (Exception ignored) {
        }
    }

    public static void drawAnimatedSprite(Graphics g, int dir, int shapeIdx, int x, int y, int flysc) {
        drawShapeParts(g, false, dir, shapeIdx, animationIndex[shapeIdx], x, y, flysc);
    }

    public static void drawAnimatedShape(Graphics g, int shapeIdx, int x, int y, int flysc) {
        drawShapeParts(g, false, -1, shapeIdx, animationIndex[shapeIdx], x, y, flysc);
    }

    public static void drawAnimatedShapeFlip(Graphics g, boolean p, int index, int x, int y, int flag) {
        drawShapeParts(g, p, -1, index, animationIndex[index], x, y, flag);
    }

    public static void drawAnimatedSpriteFlip(Graphics g, boolean p, int dir, int index, int x, int y, int flag) {
        drawShapeParts(g, p, dir, index, animationIndex[index], x, y, flag);
    }

    public static void drawLayers(Graphics g, int i, int j, int k) {
        drawLayer(g, i, j, k, 0);
    }

    private static void drawLayer(Graphics graphics, int idx, int x, int y, int flag) {
        int start = layerIndex[idx];
        int end = layerIndex[idx + 1];
        short start_x = layerStartX[idx];
        short start_y = layerStartY[idx];
        for (int idx2 = start; idx2 < end; idx2++) {
            int x_offset = partX[idx2];
            int y_offset = partY[idx2];
            short spr = partSprites[idx2];
            switch (partTypes[idx2]) {
                case 0:
                    short width = slopeDxTable[spr];
                    short height = slopeDyTable[spr];
                    // Mirroring moves a part to the other side of the layer box so flipped layers
                    // keep their outline.
                    if (flag == 1) {
                        x_offset = start_x - x_offset - width;
                    } else if (flag == 2) {
                        y_offset = start_y - y_offset - height;
                    }
                    if (!isOffscreen(x_offset, y_offset, width, height)) {
                        // XOR with the stored part flag means a part flipped in the data is drawn
                        // unflipped when the whole layer is flipped the same way.
                        if ((partFlags[idx2] ^ flag) != 0) {
                            graphics.drawImageRegionTransformed(spr, x + x_offset, y + y_offset, width, height, 0, 0, partFlags[idx2] ^ flag);
                        } else {
                            graphics.drawImage(spr, x + x_offset, y + y_offset);
                        }
                    }
                    break;
                case 1:
                    if (flag == 1) {
                        x_offset = start_x - x_offset - frameHeights[spr];
                    } else if (flag == 2) {
                        y_offset = start_y - y_offset - frameExtras[spr];
                    }
                    if (!isOffscreen(x_offset, y_offset, frameHeights[spr], frameExtras[spr])) {
                        drawFrameWithFlip(graphics, spr, x + x_offset, y + y_offset, partFlags[idx2] ^ flag);
                    }
                    break;
            }
        }
    }

    public static void resetAnimation(int index, boolean flag) {
        short word0 = shapeFirstPart[index];
        int i = shapeFirstPart[index + 1] - word0;
        animationFrameCounter[index] = 0;
        animationPingPong[index] = 0;
        // Forward play starts on frame 0; backward play (flag true) starts on the last frame of
        // the shape.
        animationIndex[index] = !flag ? 0 : i - 1;
        animationBackward[index] = false;
    }

    private static void drawShapeParts(Graphics graphics, boolean p, int dir, int shapeIdx, int frameIdx, int x, int y, int flag) {
        short shape_width = shapeWidths[shapeIdx];
        short shape_height = shapeHeights[shapeIdx];
        int offsetX = 0;
        int offsetY = 0;
        int anchor_x = shapeAnchorX[shapeIdx];
        int anchor_y = shapeAnchorY[shapeIdx];
        // Flag 1 mirrors horizontally and flag 2 vertically; the anchor and each subpart offset
        // are reflected within the shape box, so a part at x 2 with width 5 in a 30-wide shape
        // lands at 23.
        if (flag == 1) {
            anchor_x = shape_width - anchor_x;
        } else if (flag == 2) {
            anchor_y = shape_height - anchor_y;
        }
        // A shape's frames are ranges in the subpart arrays, indexed through shapeFirstPart plus
        // the frame number; the next entry marks the range end, which is why shapePartStart has
        // one more slot than partCounts.
        short word3 = shapePartStart[shapeFirstPart[shapeIdx] + frameIdx];
        int i = shapePartStart[shapeFirstPart[shapeIdx] + frameIdx + 1];
        for (int idx = word3; idx < i; idx++) {
            short frame_index = subpartSprites[idx];
            short width = 0;
            short height = 0;
            short frame_x_offset = 0;
            byte subpart_type = 0;
            if (subpartTypes[idx] == 0) {
                width = slopeDxTable[frame_index];
                height = slopeDyTable[frame_index];
            } else {
                width = frameHeights[frame_index];
                height = frameExtras[frame_index];
                frame_x_offset = frameOffsets[frame_index];
                subpart_type = frameFlags[frame_index];
            }
            if (flag == 0) {
                offsetX = subpartX[idx];
                offsetY = subpartY[idx];
            } else if (flag == 1) {
                offsetX = shape_width - subpartX[idx] - width;
                offsetY = subpartY[idx];
            } else if (flag == 2) {
                offsetX = subpartX[idx];
                offsetY = shape_height - subpartY[idx] - height;
            }
            if (!isOffscreen((offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height)) {
                // When p is set, parts are cut to stop at screen row 128; for example a part at y
                // 120 with height 16 is drawn 8 rows tall.
                if (p && ((offsetY - anchor_y) + y + height) > 128) {
                    height = (short) (128 - ((offsetY - anchor_y) + y));
                }
                // dir -1 draws each subpart's own image; any other value draws that image id for
                // every subpart, keeping only the layout.
                if (dir == -1) {
                    if (subpartTypes[idx] == 0) {
                        // Type 0 subparts draw a whole image whose size comes from the slope
                        // tables; other types draw a region of a shared frame image.
                        graphics.drawImageRegionTransformed(frame_index, (offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height, frame_x_offset, subpart_type, subpartFlags[idx] ^ flag);
                    } else {
                        graphics.drawImageRegionTransformed(frameSpriteIds[frame_index], (offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height, frame_x_offset, subpart_type, subpartFlags[idx] ^ flag);
                    }
                } else {
                    graphics.drawImageRegionTransformed(dir, (offsetX - anchor_x) + x, (offsetY - anchor_y) + y, width, height, frame_x_offset, subpart_type, subpartFlags[idx] ^ flag);
                }
            }
        }
    }

    public static boolean advanceAnimation(int shapeIdx, boolean flag) {
        // With all three repeat arguments zero the repeat branch never runs (count 0 < 0 is
        // false), so the shape just plays to its end once, unless it loops.
        return stepAnimation(shapeIdx, flag, 0, 0, 0);
    }

    public static boolean stepAnimation(int shapeIdx, boolean flag, int arg_a1, int arg_b1, int arg_c1) {
        int index = animationIndex[shapeIdx];
        int tick = animationFrameCounter[shapeIdx];
        short shape_start = shapeFirstPart[shapeIdx];
        // Frame count is the gap between this shape's first-part offset and the next shape's;
        // shapeFirstPart has one extra entry so the last shape also has an end.
        int frame_count = shapeFirstPart[shapeIdx + 1] - shape_start;
        // Each frame keeps its own tick length, so frames can stay up for different numbers of
        // calls.
        byte cycle_len = partCounts[shape_start + index];
        tick++;
        if (flag) {
            // Playing backward: a looping shape wraps from frame 0 to the last; otherwise, when
            // the index reaches arg_b1 and fewer than arg_a1 repeats have run, it jumps to arg_c1
            // and counts a repeat. Reaching frame 0 resets the repeat count and returns false
            // without saving the index or tick.
            if (tick >= cycle_len) {
                // Subtracting the frame length instead of zeroing keeps any extra ticks for the
                // next frame.
                tick -= cycle_len;
                if (animationLoops[shapeIdx]) {
                    index = (index - 1 + frame_count) % frame_count;
                } else if (index <= arg_b1 && animationPingPong[shapeIdx] < arg_a1) {
                    animationPingPong[shapeIdx]++;
                    index = arg_c1;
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
            } else if (index >= arg_c1 && animationPingPong[shapeIdx] < arg_a1) {
                animationPingPong[shapeIdx]++;
                index = arg_b1;
            } else if (index < frame_count - 1) {
                index++;
            } else {
                animationPingPong[shapeIdx] = 0;
                return false;
            }
        }
        animationIndex[shapeIdx] = index;
        animationFrameCounter[shapeIdx] = tick;
        return true;
    }

    public static void loadMap(int j, boolean flag) {
        DataInputStream dataInputStream = ByteUtil.openResource("/x.map");
        try {
            // The first int of the map file is read and not used; it must still be consumed to
            // reach the tile-block size.
            dataInputStream.readInt();
            int k = dataInputStream.readInt();
            int ai[] = new int[8];
            for (int i = 0; i < 8; i++) {
                ai[i] = dataInputStream.readInt();
            }

            // When tile definitions are not wanted their whole block of k bytes is skipped, so
            // tile arrays keep whatever an earlier call loaded.
            if (!flag) {
                dataInputStream.skip(k);
            } else {
                short word0 = 0;
                short word1 = 0;
                for (int l = 0; l < 55; l++) {
                    tileCodeA[l] = dataInputStream.readByte();
                    tileCodeB[l] = dataInputStream.readByte();
                    tilePartStart[l] = word0;
                    tileSubStart[l] = word1;
                    short word2 = dataInputStream.readShort();
                    for (int j1 = 0; j1 < word2; j1++) {
                        tilePartTypes[word0 + j1] = dataInputStream.readByte();
                        tilePartSprites[word0 + j1] = dataInputStream.readShort();
                        tilePartX[word0 + j1] = dataInputStream.readByte();
                        tilePartY[word0 + j1] = dataInputStream.readByte();
                    }

                    word0 += word2;
                    short word3 = dataInputStream.readShort();
                    for (int k1 = 0; k1 < word3; k1++) {
                        tileDataA[word1 + k1] = dataInputStream.readByte();
                        tileDataB[word1 + k1] = dataInputStream.readByte();
                    }

                    word1 += word3;
                }

                // These end markers are fixed, not the running totals, so the part and data counts
                // in the file must add up to 55 and 104 for each tile's range to end where the
                // next one starts.
                tileSubStart[55] = 104;
                tilePartStart[55] = 55;
            }
            short word4 = 0;
            for (int i1 = 0; i1 < 8; i1++) {
                // With j == -1 every map record is read; otherwise records before j are skipped by
                // the byte sizes from the header, and the loop stops right after map j.
                if (j == -1 || j == i1) {
                    mapKind[i1] = dataInputStream.readByte();
                    mapWidths[i1] = dataInputStream.readShort();
                    mapHeights[i1] = dataInputStream.readShort();
                    mapOriginX[i1] = dataInputStream.readShort();
                    mapOriginY[i1] = dataInputStream.readShort();
                    mapFlags[i1] = dataInputStream.readByte();
                    mapExtra[i1] = dataInputStream.readShort();
                    // Cell count of this map's frame grid; for example a 20x8 map gives 160 cells,
                    // the exact length every run-length frame below must fill.
                    int i2 = mapWidths[i1] * mapHeights[i1];
                    mapPartStart[i1] = word4;
                    short word7 = dataInputStream.readShort();
                    mapLayerCount[i1] = (byte) word7;
                    for (int j2 = 0; j2 < word7; j2++) {
                        byte byte5 = animationTileRefs[word4 + j2] = dataInputStream.readByte();
                        boolean flag5 = animationFlags[word4 + j2] = dataInputStream.readByte() == 1;
                        short word5 = animationSteps[word4 + j2] = dataInputStream.readShort();
                        // Only entries with a zero ref byte and a set flag carry an inline tile
                        // list and cell grid; the grid is stored under the step value read just
                        // before, not under the entry position.
                        if (byte5 == 0 && flag5) {
                            short word8 = dataInputStream.readShort();
                            frameTileKinds[word5] = new byte[word8];
                            frameTileSprites[word5] = new short[word8];
                            for (int l1 = 0; l1 < word8; l1++) {
                                frameTileKinds[word5][l1] = dataInputStream.readByte();
                                frameTileSprites[word5][l1] = dataInputStream.readShort();
                            }
                            int k2 = 0;
                            frameTileMaps[word5] = new byte[i2];
                            // run-length coded cells: negative = run of empty cells, positive = one tile, zero = count and tile to repeat
                            do {
                                byte byte6;
                                if ((byte6 = dataInputStream.readByte()) < 0) {
                                    int l2 = byte6 * -1;
                                    for (int i3 = 0; i3 < l2; i3++) {
                                        frameTileMaps[word5][k2] = -1;
                                        k2++;
                                    }

                                } else if (byte6 > 0) {
                                    frameTileMaps[word5][k2] = (byte) (byte6 - 1);
                                    k2++;
                                } else {
                                    byte byte7 = dataInputStream.readByte();
                                    byte byte8 = (byte) (dataInputStream.readByte() - 1);
                                    for (int j3 = 0; j3 < byte7; j3++) {
                                        frameTileMaps[word5][k2] = byte8;
                                        k2++;
                                    }

                                }
                            } while (k2 < i2);
                        }
                    }

                    word4 += word7;
                    if (i1 == j) {
                        break;
                    }
                } else {
                    // The size table read from the header lets an unwanted map record be skipped
                    // without parsing it.
                    dataInputStream.skip(ai[i1]);
                }
            }
            dataInputStream.close();
        } catch (Exception ignored) {
        }
    }

    public static byte tileTypeAt(int i, int x, int y) {
        byte s = -1;
        // Map i reads its grid from the odd slot oddIndices[i]; -1 marks an empty cell and gives
        // -1.
        if (frameTileMaps[oddIndices[i]][(y) * mapWidths[i] + (x)] == -1) {
            return -1;
        }
        if (frameTileKinds[oddIndices[i]][frameTileMaps[oddIndices[i]][(y) * mapWidths[i] + (x)]] == 1) {
            short s1 = frameTileSprites[oddIndices[i]][frameTileMaps[oddIndices[i]][(y) * mapWidths[i] + (x)]];
            // Sprite id ranges map to tile classes 0 to 4; sprites outside all ranges give -1.
            if (s1 >= 412 && s1 <= 434) {
                return 0;
            }
            if (s1 >= 435 && s1 <= 452) {
                return 2;
            }
            if (s1 >= 454 && s1 <= 455) {
                return 3;
            }
            if (s1 >= 453 && s1 <= 453) {
                return 1;
            }
            if (s1 >= 456 && s1 <= 461) {
                return 4;
            }
        } else if (frameTileKinds[oddIndices[i]][frameTileMaps[oddIndices[i]][(y) * mapWidths[i] + (x)]] == 0) {
            short s2 = frameTileSprites[oddIndices[i]][frameTileMaps[oddIndices[i]][(y) * mapWidths[i] + (x)]];
            if (s2 >= 66 && s2 <= 74) {
                return 0;
            }
            if (s2 >= 75 && s2 <= 75) {
                return 2;
            }
            if (s2 >= 78 && s2 <= 78) {
                return 3;
            }
            if (s2 >= 76 && s2 <= 77) {
                return 1;
            }
        }
        return s;
    }

    public static void drawTile(Graphics g, int mapId, int map2Id[], int flysc, int x, int y) {
        int iSpr = map2Id[mapId];
        // Empty cells (-1) draw nothing.
        if (frameTileMaps[iSpr][(y) * mapWidths[mapId] + (x)] == -1) {
            return;
        }
        byte kind = frameTileKinds[iSpr][frameTileMaps[iSpr][(y) * mapWidths[mapId] + (x)]];
        short dir = frameTileSprites[iSpr][frameTileMaps[iSpr][(y) * mapWidths[mapId] + (x)]];
        byte flag = 0;
        byte flag2 = 0;
        // Kind 9 is an indirection through the tile part tables, which supply the real kind,
        // sprite and a pixel offset.
        if (kind == 9) {
            kind = tilePartTypes[dir];
            flag2 = tilePartX[dir];
            flag = tilePartY[dir];
            dir = tilePartSprites[dir];
        }
        switch (kind) {
            case 0: {
                // Cells are 21 pixels wide and 18 tall; flysc scrolls the map horizontally.
                if (!isOffscreen(0 + (x) * 21 - flysc + flag2, 0 + (y) * 18 + flag, g.getImageWidth(dir), g.getImageHeight(dir))) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(dir, 0 + (x) * 21 - flysc + flag2, 0 + (y) * 18 + flag);
                }
                break;
            }
            case 1: {
                if (isOffscreen(0 + (x) * 21 - flysc + flag2, 0 + (y) * 18 + flag, frameHeights[dir], frameExtras[dir])) {
                    break;
                }
                int nDy = frameExtras[dir];
                // Frame tiles are cut at screen row 128 so they do not draw past the bottom.
                if (0 + (y) * 18 + flag + nDy > 128) {
                    nDy = 128 - (0 + (y) * 18 + flag);
                }
                g.drawImageRegion(frameSpriteIds[dir], 0 + (x) * 21 - flysc + flag2, 0 + (y) * 18 + flag, frameHeights[dir], nDy, frameOffsets[dir], frameFlags[dir]);
                break;
            }
            case 3: {
                if (isOffscreen(0 + (x) * 21 - flysc + flag2, 0 + (y) * 18 + flag, shapeWidths[dir], shapeHeights[dir])) {
                    break;
                }
                drawAnimatedShape(g, dir, 0 + (x) * 21 + -flysc + flag2, 0 + (y) * 18 + flag, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void drawSprite(Graphics g, int i, int j, int k) {
        drawSpriteFrame(g, frameSpriteIds[i], i, j, k);
    }

    public static void drawSpriteFrame(Graphics g, int i, int j, int k, int l) {
        if (!isOffscreen(k, l, frameHeights[j], frameExtras[j])) {
            g.drawImageRegion(i, k, l, frameHeights[j], frameExtras[j], frameOffsets[j], frameFlags[j]);
        }
    }

    public static void drawFrameWithFlip(Graphics g, int frameIdx, int x, int y, int flysc) {
        if (!isOffscreen(x, y, frameHeights[frameIdx], frameExtras[frameIdx])) {
            g.drawImageRegionTransformed(frameSpriteIds[frameIdx], x, y, frameHeights[frameIdx], frameExtras[frameIdx], frameOffsets[frameIdx], frameFlags[frameIdx], flysc);
        }
    }

    public static void drawPanel(Graphics g, int j, int k, int l, int i1) {
        g.setColor(0xa0410a);
        g.reset();
        g.fillRect(j, k, l, i1);
        g.setColor(0xacb6c0);
        g.reset();
        // The top sixth of the inner area is a darker band and the remaining rows are the lighter
        // body.
        g.fillRect(j + 1, k + 1, l - 2, i1 / 6);
        g.setColor(0xbfc9d3);
        g.reset();
        g.fillRect(j + 1, (k + 1) + i1 / 6, l - 2, i1 * 5 / 6 - 2);
    }

    public static void drawInfoBox(Graphics g, int x, int y) {
        g.setColor(0x242d37);
        g.reset();
        g.fillRect(x, y, 58, 10);
        g.setColor(0xd3dfec);
        g.reset();
        g.fillRect(x, y + 10, 58, 18);
    }

    public static void drawBackdrop(Graphics g) {
        g.setColor(0x242d37);
        g.reset();
        g.fillRect(4, 17, 120, 100);
        g.setColor(0xd3dfec);
        g.reset();
        g.fillRect(7, 30, 114, 84);
    }

    public static void drawUnitFrame(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x, y, 30, 32);
        drawLayers(g, 6, x + 1, y + 1);
    }

    public static void drawIconPanel(Graphics g) {
        g.setColor(0x242d37);
        g.reset();
        g.fillRect(4, 17, 120, 100);
        g.setColor(0xd3dfec);
        g.reset();
        g.fillRect(7, 20, 114, 94);
    }

    public static void drawPortrait(Graphics g, int iconIdx, int x, int y, int color) {
        g.setColor(0);
        g.fillRect(x, y, 29, 31);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 27, 29);
        // Icons 0 and 4 sit one pixel in; all other icons are drawn three pixels further right.
        if (iconIdx == 0 || iconIdx == 4) {
            drawSprite(g, iconIds[iconIdx], x + 1, y + 1);
        } else {
            drawSprite(g, iconIds[iconIdx], x + 4, y + 1);
        }
    }

    // true when the rectangle lies entirely outside the 128x128 screen area
    public static boolean isOffscreen(int i, int j, int k, int i1) {
        // The check is inclusive of edges touching the screen; a rect with x+width exactly 0 still
        // counts as on-screen.
        return i > 128 || j > 128 || i + k < 0 || j + i1 < 0;
    }

}
