/*
 * Models one actor on a tile map, with its position in fixed point with 8 fractional bits over
 * tiles 22 pixels wide and 16 tall, plus stat and equipment fields. think runs the AI and calls
 * move. move steps the position and animation frame, checks other stage sprites through
 * collideWith, then pushes out of blocking tiles via getOverlappingTiles and resolveTileCollision.
 * draw culls against the scroll and picks the frame layout by type, which setImageAndType also
 * uses to slice the image. savedFrame and lastDirection, shared by move and resolveTileCollision,
 * freeze the walk animation while the sprite keeps pushing into an obstacle.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public String name;
    /**
     * Fixed point with 8 fractional bits. posX is the left edge and posY the top of the foot box,
     * which is footHeight pixels tall at the bottom of the image.
     */
    public int posX;
    public int posY;
    public byte direction;
    public byte aiMode;
    public byte aiSteps;
    public byte state;
    /**
     * Pixels per step times 256: 1 << 10 moves 4 pixels horizontally, and vertical moves scale it
     * by 16/22 to 744, just under 3 pixels.
     */
    public int speed = 1 << 10;
    public boolean moving;
    public Image image;
    public int width;
    public int height;
    /**
     * Height of the collision box at the base of the image; collision and tile checks use it
     * instead of the full height.
     */
    public int footHeight = 10;
    public int frame;
    /**
     * Frame from before the last animation step. It is restored when the sprite is stopped while
     * still moving the same way, so pushing into a wall does not animate.
     */
    private int savedFrame;
    private int lastDirection;
    public int type = 1;
    public byte turnDirection;
    public boolean solid;
    public int index;
    /**
     * One-based cell of effectImage drawn above the sprite; 0 draws nothing.
     */
    public int effect;
    public static Image effectImage;
    private int tick;
    public int level;
    public int exp;
    public int hp;
    public int energy;
    public int maxHp;
    public int maxEnergy;
    public int atk;
    public int atkBonus;
    public int def;
    public int defBonus;
    public int spd;
    public int spdBonus;
    public int type5Armor;
    public int type6Armor;
    public int weapon;
    public int offHand;
    public boolean acted;
    public int action;
    public Sprite target;
    public int killExp;
    public int damageTaken;

    /**
     * The index and the four equipment fields start at -1, meaning none.
     */
    public Sprite(int footHeight) {
        this.footHeight = footHeight;
        this.index = -1;
        this.offHand = -1;
        this.weapon = -1;
        this.type6Armor = -1;
        this.type5Armor = -1;
    }

    /**
     * Slices the image into equal columns. Type 10 uses 2 columns, type 9 uses one, and other
     * types use type - type / 4, so type 4 gets 3 columns and type 8 gets 6. The image must
     * already be set, because its width is read immediately.
     */
    public void setImageAndType(Image image, int type) {
        this.type = type;
        this.image = image;
        if (this.type == 10) {
            this.width = this.image.getWidth() / 2;
        } else if (this.type != 9) {
            this.width = this.image.getWidth() / (this.type - this.type / 4);
        } else {
            this.width = this.image.getWidth();
        }
        this.height = this.image.getHeight();
    }

    /**
     * Clamps only the upper side, so a tile index equal to mapCols or mapRows is still allowed.
     * Example: tx 3 gives 3 * 22 = 66 pixels, stored as 16896.
     */
    public void setTilePosition(TileMap level, int tx, int ty) {
        if (tx > level.mapCols) {
            tx = level.mapCols;
        }
        if (ty > level.mapRows) {
            ty = level.mapRows;
        }
        this.posX = tx * 22 << 8;
        this.posY = ty * 16 << 8;
    }

    /**
     * Horizontal centre of the sprite on screen in pixels, found by adding half the width to the
     * scrolled left edge.
     */
    public int screenX(TileMap level) {
        return (posX - level.scrollX >> 8) + (width >> 1);
    }

    /**
     * Screen y of the image top: the foot box top minus the part of the image above it, the same
     * offset draw uses.
     */
    public int screenY(TileMap level) {
        return (posY - level.scrollY >> 8) - height + footHeight;
    }

    /**
     * Type 1 keeps one still image, so only the direction changes. Other types jump to that
     * direction's standing frame; for example, left gives frame 7 for type 8 and frame 3 for types
     * 4 and 10.
     */
    public void setDirection(byte direction) {
        this.direction = direction;
        if (type == 1) {
            return;
        }
        switch (direction) {
            case 0: // up
                frame = type == 4 ? 1 : 2;
                break;
            case 1: // down
                frame = 0;
                break;
            case 2: // left
                frame = type == 4 ? 3 : 7;
                if (type == 10) {
                    frame = 3;
                }
                break;
            case 3: // right
                frame = type == 4 ? 2 : 4;
                if (type == 10) {
                    frame = 0;
                }
        }
    }

    public void draw(Graphics g, TileMap level) {
        // Skips drawing unless the image overlaps the screen, comparing in fixed point. The
        // vertical bounds allow for the image reaching height - footHeight above posY.
        if (this.posX < level.scrollX + (GameCanvas.screenWidth << 8)
                && this.posX > level.scrollX - (this.width << 8)
                && this.posY < level.scrollY + (GameCanvas.screenHeight << 8) + ((this.height - this.footHeight) << 8)
                && this.posY > level.scrollY - (this.footHeight << 8)) {
            if (type == 9) {
                // Type 9 bobs upward: the post-increment lifts the image 0 to 5 pixels on
                // successive draws before frame wraps to 0.
                g.drawImage(image, (posX >> 8) - (level.scrollX >> 8), (posY >> 8) - (level.scrollY >> 8) - (height - footHeight) - frame++, Graphics.TOP | Graphics.LEFT);
                if (frame > 5) {
                    frame = 0;
                }
            } else if (this.type == 1) {
                g.drawImage(image, (posX >> 8) - (level.scrollX >> 8), (posY >> 8) - (level.scrollY >> 8) - (height - footHeight), Graphics.TOP | Graphics.LEFT);
            } else if (this.type == 2) {
                GameCanvas.drawSpriteClip(g, image, (posX >> 8) - (level.scrollX >> 8), (posY >> 8) - (level.scrollY >> 8) - (height - footHeight), width * frame, 0, width, height);
                // Type 2 alternates between its two columns on every draw, whether or not it
                // moves.
                frame = frame == 0 ? 1 : 0;
            } else if ((this.type == 8 && (frame == 6 || frame == 7))
                    || (this.type == 4 && frame == 3)
                    || (this.type == 10 && (frame == 2 || frame == 3))) {
                // these frames are drawn mirrored
                int dx = width * (frame - (type == 4 ? 1 : 2));
                // Transform 2 is the mirror transform of the MIDP game Sprite. The mirrored frame
                // reuses the right-facing column frame - 2 (frame - 1 for type 4), so type 8
                // frame 6 draws column 4 flipped and type 4 frame 3 column 2.
                g.drawRegion(image, dx, 0, width, height, 2,
                        (posX >> 8) - (level.scrollX >> 8), (posY >> 8) - (level.scrollY >> 8) - (height - footHeight), 20);
            } else {
                GameCanvas.drawSpriteClip(g, image, (posX >> 8) - (level.scrollX >> 8), (posY >> 8) - (level.scrollY >> 8) - (height - footHeight), width * frame, 0, width, height);
            }
            if (effect != 0) {
                // Centres the 12 by 12 effect cell over the sprite, 12 pixels above the image top;
                // effect - 1 turns the one-based field into a cell index.
                int x = (posX - level.scrollX >> 8) + (width - 12 >> 1);
                int y = (posY - level.scrollY >> 8) - height + footHeight - 12;
                GameCanvas.drawSpriteCell(g, effectImage, effect - 1, x, y, 12, 12);
            }
        }
    }

    public void move(Stage stage) {
        if (!moving) {
            return;
        }
        TileMap level = stage.level;
        // The frame from before this step is kept, so a clamp here or a block in
        // resolveTileCollision can undo the animation when the direction matches the previous
        // move.
        savedFrame = frame;
        switch (direction) {
            case 0: // up
                if (this.type == 8) {
                    // Type 8 alternates two columns per direction (2 and 3 up, 0 and 1 down, 6 and
                    // 7 left, 4 and 5 right), while type 4 holds one fixed frame per direction.
                    frame = frame == 2 ? 3 : 2;
                } else if (this.type == 4) {
                    frame = 1;
                }
                // Vertical steps are scaled by 16/22, so a step covers about the same share of a
                // tile's height as a horizontal step covers of its width.
                posY -= speed * 16 / 22;
                if (posY < 0) {
                    posY = 0;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }
                break;
            case 1: // down
                if (this.type == 8) {
                    frame = frame == 0 ? 1 : 0;
                } else if (this.type == 4) {
                    frame = 0;
                }
                posY += speed * 16 / 22;
                // Keeps the foot box inside the map: for example, 20 rows and footHeight 10 allow
                // at most 310 pixels.
                if (posY > (level.mapRows * 16 - footHeight) << 8) {
                    posY = (level.mapRows * 16 - footHeight) << 8;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }
                break;
            case 2: // left
                if (this.type == 8) {
                    frame = frame == 6 ? 7 : 6;
                } else if (this.type == 4) {
                    frame = 3;
                } else if (this.type == 10) {
                    frame = frame == 2 ? 3 : 2;
                }
                posX -= speed;
                if (posX < 0) {
                    posX = 0;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }
                break;
            case 3: // right
                if (this.type == 8) {
                    frame = frame == 4 ? 5 : 4;
                } else if (this.type == 4) {
                    frame = 2;
                } else if (this.type == 10) {
                    frame = frame == 0 ? 1 : 0;
                }
                posX += speed;
                if (posX > (level.mapCols * 22 - this.width) << 8) {
                    posX = (level.mapCols * 22 - this.width) << 8;
                    if (lastDirection == direction) {
                        frame = savedFrame;
                    }
                }
                break;
        }
        if (stage.sprites != null && stage.sprites.length > 0) {
            // Works on a copy, so stage.sprites is left untouched while this sprite's own slot is
            // replaced by the hero. An NPC therefore tests against the hero instead of itself.
            Sprite[] sprites = new Sprite[stage.sprites.length];
            System.arraycopy(stage.sprites, 0, sprites, 0, stage.sprites.length);
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == this) {
                    sprites[i] = GameCanvas.mainHero;
                }
            }
            Sprite sprite = collideWith(sprites);
            if (sprite != null) {
                // Contact counts in either direction. The solid one of the pair becomes
                // selectedActor, and the script "s" plus its turnToFace result is loaded with
                // state set to 2.
                if (this == GameCanvas.mainHero && sprite.solid) {
                    GameCanvas.selectedActor = sprite;
                } else if (sprite == GameCanvas.mainHero && solid) {
                    GameCanvas.selectedActor = this;
                }
                if (GameCanvas.selectedActor != null) {
                    ScriptRunner.loadScript("s" + GameCanvas.selectedActor.turnToFace(GameCanvas.mainHero));
                    GameCanvas.state = 2;
                }
            }
            sprites = null;
        }
        // Tile collision runs after sprite collision, which may already have stepped the sprite
        // back.
        resolveTileCollision(level);
        lastDirection = direction;
    }

    /**
     * Compares box centres, where width << 7 and footHeight << 7 are half sizes in fixed point.
     * Boxes collide when their centres are closer than the sum of half sizes minus 2 pixels on
     * both axes; two 16-pixel widths allow centres up to 14 pixels apart. Only the first hit in
     * array order is returned. A hit undoes one step in the current direction, treating any
     * direction other than 0 to 2 as right.
     */
    public Sprite collideWith(Sprite[] sprites) {
        Sprite sprite = null;
        boolean collision = false;
        int minX = this.posX + (this.width << 7);
        int minY = this.posY + (this.footHeight << 7);
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < sprites.length; i++) {
            int cX = sprites[i].posX + (sprites[i].width << 7);
            int cY = sprites[i].posY + (sprites[i].footHeight << 7);
            if (Math.abs(minX - cX) < ((this.width + sprites[i].width) << 7) - (2 << 8)
                    && Math.abs(minY - cY) < ((this.footHeight + sprites[i].footHeight) << 7) - (2 << 8)) {
                collision = true;
                sprite = sprites[i];
                break;
            }
        }
        if (collision) {
            if (this.direction == 0) {
                posY += speed * 16 / 22;
            } else if (this.direction == 1) {
                posY -= speed * 16 / 22;
            } else if (this.direction == 2) {
                posX += speed;
            } else {
                posX -= speed;
            }
        }
        return sprite;
    }

    /**
     * Reads topLayer, indexed column then row, along the leading edge of the foot box. Up and down
     * read the top or bottom row across the spanned columns; left and right read the left or right
     * column across the spanned rows. Example: posX 30 pixels with width 16 spans columns 1 to 2,
     * giving two tiles from left to right. Directions outside 0 to 3 return null.
     */
    public byte[] getOverlappingTiles(TileMap level) {
        int row = 0;
        int col = 0;
        int startCol = 0;
        int endCol = 0;
        int startRow = 0;
        int endRow = 0;
        byte[] tiles = null;
        switch (direction) {
            case 0:
                startCol = (byte) ((posX >> 8) / 22);
                endCol = (byte) (((posX >> 8) + width - 1) / 22);
                row = (byte) ((posY >> 8) / 16);
                tiles = new byte[endCol - startCol + 1];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = level.topLayer[startCol + i][row];
                }
                break;
            case 1:
                startCol = (byte) ((posX >> 8) / 22);
                endCol = (byte) (((posX >> 8) + width - 1) / 22);
                row = (byte) (((posY >> 8) + footHeight - 1) / 16);
                tiles = new byte[endCol - startCol + 1];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = level.topLayer[startCol + i][row];
                }
                break;
            case 2:
                col = (byte) ((posX >> 8) / 22);
                startRow = (byte) ((posY >> 8) / 16);
                endRow = (byte) (((posY >> 8) + footHeight - 1) / 16);
                tiles = new byte[endRow - startRow + 1];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = level.topLayer[col][startRow + i];
                }
                break;
            case 3:
                col = (byte) (((posX >> 8) + width - 1) / 22);
                startRow = (byte) ((posY >> 8) / 16);
                endRow = (byte) (((posY >> 8) + footHeight - 1) / 16);
                tiles = new byte[endRow - startRow + 1];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = level.topLayer[col][startRow + i];
                }
                break;
        }
        return tiles;
    }

    public void resolveTileCollision(TileMap level) {
        int tx, rx;
        byte[] tiles = getOverlappingTiles(level);
        int numTiles = tiles.length;
        int numWallTiles = 0;
        int wallDirection = 0;
        // Tiles 1 to 5 count as walls for the corner slide below, although tiles 4 and 5 set no
        // wallDirection.
        for (int i = 0; i < numTiles; i++) {
            if (tiles[i] >= 1 && tiles[i] <= 5) {
                numWallTiles++;
            }
        }
        // Tile 1, or tile 6 for anything but a Player2, blocks fully and ends the scan. Tile 2 or
        // 3 records a half block but ends the scan only when moving toward its solid side, so a
        // later tile on the edge can still override it.
        for (int i = 0; i < numTiles; i++) {
            if (tiles[i] == 1) {
                wallDirection = 1;
                break;
            } else if (tiles[i] == 6 && !(this instanceof Player2)) {
                wallDirection = 1;
                break;
            } else if (tiles[i] == 2) {
                wallDirection = 2;
                if (direction == 2) {
                    break;
                }
            } else if (tiles[i] == 3) {
                wallDirection = 3;
                if (direction == 3) {
                    break;
                }
            }
        }
        switch (wallDirection) {
            case 1:
                // A full block snaps the foot box against the blocking tile edge. Moving up at
                // posY 50 pixels snaps to 64; moving down at posY 40 with footHeight 10 snaps to
                // 48 - 10 = 38.
                switch (direction) {
                    case 0:
                        posY = ((posY >> 8) / 16 + 1) * 16 << 8;
                        break;
                    case 1:
                        posY = (((posY >> 8) + footHeight - 1) / 16 * 16 - footHeight) << 8;
                        break;
                    case 2:
                        posX = ((posX >> 8) / 22 + 1) * 22 << 8;
                        break;
                    case 3:
                        posX = (((posX >> 8) + width - 1) / 22 * 22 - width) << 8;
                        break;
                }
                if (lastDirection == direction) {
                    frame = savedFrame;
                }
                break;
            case 2:
                // Tile 2 has its right half solid. Moving left stops at the cell's right edge, and
                // moving right stops with the sprite's right edge at the cell's middle. Vertical
                // moves pass only while the sprite lies fully left of the middle or fully past the
                // cell.
                switch (direction) {
                    case 0:
                        // tx is the column of a tile 2 at either end of the edge. When neither end
                        // is tile 2, tx is 0, which skips the pass check, so the move is always
                        // blocked.
                        if (tiles[numTiles - 1] == 2) {
                            tx = ((posX >> 8) + width - 1) / 22;
                        } else if (tiles[0] == 2) {
                            tx = (posX >> 8) / 22;
                        } else {
                            tx = 0;
                        }
                        rx = tx * 22 + (22 >> 1) << 8;
                        if (tx != 0 && (posX <= rx - (width << 8) || posX >= rx + (11 << 8))) {
                            break;
                        }
                        posY = ((posY >> 8) / 16 + 1) * 16 << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 1:
                        if (tiles[numTiles - 1] == 2) {
                            tx = ((posX >> 8) + width - 1) / 22;
                        } else if (tiles[0] == 2) {
                            tx = (posX >> 8) / 22;
                        } else {
                            tx = 0;
                        }
                        rx = tx * 22 + (22 >> 1) << 8;
                        if (tx != 0 && (posX <= rx - (width << 8) || posX >= rx + (11 << 8))) {
                            break;
                        }
                        posY = (((posY >> 8) + footHeight - 1) / 16 * 16 - footHeight) << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 2:
                        posX = ((posX >> 8) / 22 + 1) * 22 << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 3:
                        rx = (((posX >> 8) + width - 1) / 22 * 22 + (22 >> 1) - width) << 8;
                        // posX is clamped to at most rx, and the frame is restored only when posX
                        // ends exactly on rx.
                        posX = posX < rx ? posX : rx;
                        if (posX == rx && lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                }
                break;
            case 3:
                // Tile 3 mirrors tile 2 with its left half solid. Moving right stops at the cell's
                // left edge, and moving left stops at its middle. Vertical moves pass while the
                // sprite is fully left of the cell or at or past its middle.
                switch (direction) {
                    case 0:
                        if (tiles[numTiles - 1] == 3) {
                            tx = ((posX >> 8) + width - 1) / 22;
                        } else if (tiles[0] == 3) {
                            tx = (posX >> 8) / 22;
                        } else {
                            tx = 0;
                        }
                        rx = tx * 22 + (22 >> 1) << 8;
                        if (tx != 0 && (posX + (width << 8) <= rx - (11 << 8) || posX >= rx)) {
                            break;
                        }
                        posY = ((posY >> 8) / 16 + 1) * 16 << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 1:
                        if (tiles[numTiles - 1] == 3) {
                            tx = ((posX >> 8) + width - 1) / 22;
                        } else if (tiles[0] == 3) {
                            tx = (posX >> 8) / 22;
                        } else {
                            tx = 0;
                        }
                        rx = tx * 22 + (22 >> 1) << 8;
                        if (tx != 0 && (posX + (width << 8) <= rx - (11 << 8) || posX >= rx)) {
                            break;
                        }
                        posY = (((posY >> 8) + footHeight - 1) / 16 * 16 - footHeight) << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 2:
                        rx = (((posX >> 8) / 22 + 1) * 22 - (22 >> 1)) << 8;
                        posX = rx < posX ? posX : rx;
                        if (rx == posX && lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                    case 3:
                        posX = (((posX >> 8) + width - 1) / 22 * 22 - width) << 8;
                        if (lastDirection == direction) {
                            frame = savedFrame;
                        }
                        break;
                }
                break;
        }
        // slide around a single blocking corner tile
        if (numWallTiles == 1) {
            // An edge whose only blocker is tile 6 has numWallTiles 0, so it never slides. Moving
            // vertically with the wall at one end of the edge, the sprite is nudged toward the
            // free side when the overlap is at most 7 pixels. Example: a right edge at 47 pixels
            // gives 47 % 22 = 3, so posX drops 3 pixels.
            if (wallDirection == 1 && (direction == 0 || direction == 1)) {
                if (tiles[0] == 0) {
                    int x = ((posX >> 8) + width) % 22;
                    if (x <= 7) {
                        posX -= x << 8;
                    }
                } else if (tiles[numTiles - 1] == 0) {
                    int x = 22 - ((posX >> 8) + width) % 22 - 1;
                    if (x <= 7) {
                        posX += x << 8;
                    }
                }
            } else if (wallDirection == 1 && (direction == 2 || direction == 3)) {
                // Horizontal moves apply the same idea to rows, with a 5-pixel limit measured from
                // the bottom of the foot box.
                if (tiles[0] == 0) {
                    int y = ((posY >> 8) + footHeight) % 16;
                    if (y <= 5) {
                        posY -= y << 8;
                    }
                } else if (tiles[numTiles - 1] == 0) {
                    int y = 16 - ((posY >> 8) + footHeight) % 16;
                    if (y <= 5) {
                        posY += y << 8;
                    }
                }
            }
        }
    }

    /**
     * For 20 calls the sprite just moves; the 21st call resets tick and makes a new AI choice
     * without moving.
     */
    public void think(Stage stage) {
        if (tick < 20) {
            move(stage);
            tick++;
            return;
        }
        tick = 0;
        // Each decision uses a new time-seeded Random. Skipping aiSteps values first lets sprites
        // with different aiSteps draw different numbers from the same seed.
        Random random = new Random();
        for (int i = 0; i < this.aiSteps; i++) {
            random.nextInt();
        }
        // aiMode 0, and any mode other than 2 or 3, keeps the current moving and direction values.
        if (aiMode == 0) {
            return;
        } else if (aiMode == 2) {
            // Mode 2 picks any of the four directions, or stops on 4; the absolute value of the
            // remainder gives 0 to 4.
            byte direction = (byte) Math.abs(random.nextInt() % 5);
            if (direction == 4) {
                this.moving = false;
                return;
            }
            this.moving = true;
            this.direction = direction;
        } else if (aiMode == 3) {
            // Mode 3 only wanders sideways: 2 is left, 3 is right and 4 stops.
            byte direction = (byte) (Math.abs(random.nextInt() % 3) + 2);
            if (direction == 4) {
                this.moving = false;
                return;
            }
            this.moving = true;
            this.direction = direction;
        }
    }

    /**
     * Turns to the opposite of the other sprite's direction, pairing 0 with 1 and 2 with 3, so an
     * NPC faces the hero who walked into it. Returns the turnDirection field as it stands, which
     * move appends to "s" to name the script to load.
     */
    public byte turnToFace(Sprite sprite) {
        if (sprite.direction == 0 || sprite.direction == 2) {
            setDirection((byte) (sprite.direction + 1));
        } else {
            setDirection((byte) (sprite.direction - 1));
        }
        return turnDirection;
    }

    /**
     * Adds the item's restore amounts and caps each at its maximum. Equipment entries hold 0 in
     * both, so they change nothing. Example: hp 40 of 50 plus 20 gives 50.
     */
    public void applyItem(int item) {
        hp += ItemTable.hpRestore[item];
        if (hp > maxHp) {
            hp = maxHp;
        }
        energy += ItemTable.energyRestore[item];
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }
}
