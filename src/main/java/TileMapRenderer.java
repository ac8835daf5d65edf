import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer implements Fonts
{
    // how many tiles wide the screen is
    public static int tilesAcross;

    // how many tiles down the height of the screen is
    public static int tilesDown;

    /**
     * Map width in pixels, derived from mapCols at 16 pixels per tile; for example 40 columns give
     * 640 pixels.
     */
    public static int mapPixelWidth;

    public static int mapPixelHeight;

    public static int mapCols;

    public static int mapRows;

    public int viewCols;

    public int viewRows;

    /**
     * Base floor tiles indexed [row][column]; a positive value v selects itemIds entry (v - 1) *
     * 2, and zero or below draws a black tile.
     */
    public static byte[][] tiles;

    /**
     * Overlay tiles indexed [row][column]: positive values are item sprites (drawn from
     * itemLists[v - 1]), -1 marks the world unit, -128 is never drawn as a creature, and other
     * negative values are entity keys into GameCanvas.sprites.
     */
    public static byte[][] overlayTiles;

    public static short[] itemIds;

    private static byte stage;

    public static short[][][] itemLists;

    public static short[] itemTable;

    /**
     * Two bytes per map, columns then rows, filled by readMapHeader before any stage can be
     * loaded.
     */
    public byte[] mapHeader = null;
    
    public int cameraX;
    
    public int cameraY;
    
    public static boolean outdoor;
    /**
     * Status information, which if true redraw the full screen
     */
    private boolean needsFullRedraw = true;

    // Back buffer and associate graphics for drawing tiles
    private Image bufImage;

    private Graphics bufGraphics;

    private Image bufImage2;

    private Graphics bufGraphics2;

    // last position of the camera, used for scrolling the back buffer
    private int lastCameraX = 0, lastCameraY = 0;

    // direction arrows per map, as triples of x, y, direction
    public static final short[][] spriteInfo = {
            //x,         y,       type,    x,       y,      type
            {40,    392,    0,  344,     984,    3},
            {40,    232,    0,  984,     232,    1},
            {984,   248,    1,  632,     920,    3},
            {152,    40,    2,  472,     40,     2,  280,    856,    3},
            {824,    40,    2,  104,     40,     2,  616,    936,    3},
            {536,    40,    2,  616,     568,    1},
            {200,   136,    0,  984,     408,    1},
            {40,    152,    0,  56,      744,    3},
            {136,   40,     2,  936,     376,    1, 392,     920,    3},
            {136,   40,     2},
            {56,    392,    0,  488,     40,     2},
            {552,   968,    3}
    };
           
    /**
     * Constructor
     */
    public TileMapRenderer()
    {
        // Must run before loadStage, because loadMapData indexes mapHeader for sizes and offsets.
        readMapHeader();
        
        // calculate how many tiles fit in the screen
        tilesAcross = GameCanvas.screenWidth / 16;
        tilesDown = GameCanvas.screenHeight / 16;

        // if there is any part of a tile on screen, we have to draw it
        if (GameCanvas.screenWidth % 16 != 0)
            tilesAcross++;

        if (GameCanvas.screenHeight % 16 != 0)
            tilesDown++;

        // One extra column and row so a partly scrolled view still covers the screen edge; for
        // example a 240 pixel wide screen gives 15 tiles across and 16 view columns.
        viewCols = tilesAcross + 1;
        viewRows = tilesDown + 1;
        
        requestRedraw();

        // Initialize buffering objects
        createBuffers();
    }

    /**
     * Any exception during loading is swallowed, so a failed load leaves the tile arrays and item
     * lists from whatever state the loading reached.
     */
    public final void loadStage(int stageNo, boolean canSkip)
    {
        try
        {
            // refresh the buffers
            requestRedraw();
            
            // refresh the buffers
            clearBuffers();
            // Stage 0 and stage 5 are indoor maps; every other stage sets outdoor to true.
            stage = (byte) stageNo;
            switch (stage)
            {
                case 0:
                case 5:
                    TileMapRenderer.outdoor = false;
                    break;
                default:
                    TileMapRenderer.outdoor = true;
                    break;
            }

            // Items load first because spawnEntity, called while reading the overlay, reads
            // itemTable.
            loadItems();
            
            loadMapData(canSkip);
        }
        catch( Exception ex ){
        
        }
    }

    private void loadMapData(boolean canSkip) throws Exception
    {
        
        // open the map data
        InputStream mapData = "".getClass().getResourceAsStream("/res/mapdata.map");
        
        // A stage uses header bytes 2*stage and 2*stage + 1; a byte is signed, so dimensions above
        // 127 would come out negative.
        mapCols = mapHeader[stage << 1];
        mapRows = mapHeader[(stage << 1) + 1];
        
        mapPixelWidth = (mapCols << 4);
        mapPixelHeight = (mapRows << 4);
        
        tiles = new byte[mapRows][mapCols];
        overlayTiles = new byte[mapRows][mapCols];

        // sum up the sizes of the maps stored before this stage
        int bytesBefore = 0;
        
        for (int x = 1; x <= stage; x++)
        {
            // Each earlier map takes cols * rows * 2 bytes, a base layer plus an overlay layer;
            // for example a 10 x 8 map uses 160 bytes.
            bytesBefore += ((mapHeader[(x - 1) << 1]*mapHeader[((x - 1) << 1) + 1]) << 1);
        }
        // The file starts with one count byte followed by the header, so those bytes are skipped
        // too before the map data.
        mapData.skip(bytesBefore + (1 + mapHeader.length));

        // read the base tile data for the level
        for (int y = 0; y < tiles.length; y++)
        {
            for (int x = 0; x < tiles[0].length; x++)
            {
                // read() returns -1 at end of stream, which is stored as the tile value -1.
                tiles[y][x] = (byte)mapData.read();
            }
        }

        GameCanvas.sprites = null;
        // Sprites are rebuilt for each stage; spawnEntity fills this table while the overlay is
        // read, so it has to exist before that loop.
        GameCanvas.sprites = new Hashtable();
        
        // read the map overlay tile data

        for (int y = 0; y < overlayTiles.length; y++)
        {
            for (int x = 0; x < overlayTiles[0].length; x++)
            {
                overlayTiles[y][x] = (byte) mapData.read();

                byte accessFlag = -1;

                // check whether to use the changed tile version
                if ((accessFlag = GameCanvas.accessTileFlag(1,
                                    stage, x, y, (byte) 0)) != -1)
                {
                    overlayTiles[y][x] = accessFlag;
                }
             
                // Values from -4 to -127 are entity markers; -1 to -3 and -128 stay as they are.
                if (overlayTiles[y][x] <= -4 && overlayTiles[y][x] > -128)
                {                
                    // When skipping, or when the event state reports 1, the entity is not spawned
                    // and its tile is cleared.
                    if(canSkip || GameCanvas.updateEventState(1, stage, overlayTiles[y][x]) == 1)
                    {
                        overlayTiles[y][x] = 0;
                    }
                    else
                    {
                        spawnEntity(overlayTiles[y][x], x, y);
                    }
                }

            }
        }
        
        mapData.close();

    }
    
    /**
     * Reads the item block of this stage from the offset stored at dataOffsets[2*stage + 1]; every
     * count is a short read before its entries.
     */
    private void loadItems() throws Exception
    {
        
        InputStream mapItemData = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
        
        DataInputStream dataInputStream = new DataInputStream(mapItemData);
        
        dataInputStream.skip(GameData.dataOffsets[(stage << 1) + 1]);
        
        // read in the item tile information
        
        // how many item tiletypes are in the map for this stage
        itemIds = new short[dataInputStream.readShort()];
        
        for (int x = 0; x < itemIds.length; x++)
        {
            itemIds[x] = dataInputStream.readShort();
        }
        
        itemLists = new short[dataInputStream.readShort()][][];
        
        for (int x = 0; x < itemLists.length; x++)
        {
            itemLists[x] = new short[dataInputStream.readShort()][];
            
            for (int y = 0; y < itemLists[x].length; y++)
            {
                itemLists[x][y] = new short[dataInputStream.readShort()];
                
                for (int z = 0; z < itemLists[x][y].length; z++)
                {
                    itemLists[x][y][z] = dataInputStream.readShort();           
                }
            }
        }

        mapItemData.close();

        // A stage outside 0 to 11 keeps the previous itemTable.
        switch (stage)
        {
            case 0:
                itemTable = GameData.spriteTypes0;
                break;
            case 1:
                itemTable = GameData.spriteTypes1;
                break;
            case 2:
                itemTable = GameData.spriteTypes2;
                break;
            case 3:
                itemTable = GameData.spriteTypes3;
                break;
            case 4:
                itemTable = GameData.spriteTypes4;
                break;
            case 5:
                itemTable = GameData.spriteTypes5;
                break;
            case 6:
                itemTable = GameData.spriteTypes6;
                break;
            case 7:
                itemTable = GameData.spriteTypes7;
                break;
            case 8:
                itemTable = GameData.spriteTypes8;
                break;
            case 9:
                itemTable = GameData.spriteTypes9;
                break;
            case 10:
                itemTable = GameData.spriteTypes10;
                break;
            case 11:
                itemTable = GameData.spriteTypes11;
                break;
        }
    }
    
    /**
     * Any read or open failure is swallowed and leaves mapHeader null or partly filled.
     */
    private void readMapHeader()
    {
        // open the map data
        InputStream mapData = "".getClass().getResourceAsStream("/res/mapdata.map");
        
        // handle the resource opening error
        try
        {
            // read in the number of maps in the map file
            mapHeader = new byte[((byte) mapData.read()) << 1];

            for (int x = 0; x < (mapHeader.length >> 1); x++)
            {
                mapHeader[x << 1] = (byte) mapData.read();
                mapHeader[(x << 1) + 1] =  (byte) mapData.read();
            }
            mapData.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Draws the map tiles to the screen. And calls the render method of all mobs associated
     * to their respective tiles i.e. all mobs inside a tile will render when that tile is
     * rendered.
     *
     * @param g Graphics object to draw to
     * @param centerX X map pixel to base map position on
     * @param centerY Y map pixel to base map postion on
     * @param drawDirect whether to draw the tiles directly without the back buffer and skip the entities
     */
    public final void render(Graphics g, int centerX, int centerY, boolean drawDirect )
    {
        
        // handle scrolling near the map edge i.e. no black areas of the map will show
        if (centerX < GameCanvas.centerX)
            centerX = GameCanvas.centerX;
        else if (centerX > mapPixelWidth - GameCanvas.centerX)
            centerX = mapPixelWidth - GameCanvas.centerX;
        
        // The camera center is clamped so the view never extends past the map edge.
        if (centerY < GameCanvas.centerY)
            centerY = GameCanvas.centerY;
        else if (centerY > mapPixelHeight - GameCanvas.centerY)
            centerY = mapPixelHeight - GameCanvas.centerY;
        
        // A map no larger than the half screen is centered instead.
        if (mapPixelWidth <= GameCanvas.centerX)
            centerX = mapPixelWidth >> 1;

        if (mapPixelHeight <= GameCanvas.centerY)
            centerY = mapPixelHeight >> 1;
        
        // user centerX and centerY as the center position we want the map drawn at
        cameraY = centerY - GameCanvas.centerY;
        cameraX = centerX - GameCanvas.centerX;

        // convert the position to tile coordinates so we know which tiles to draw
        tileRow = cameraY >> 4;
        // A shift by 4 divides by the 16 pixel tile size; for example cameraX 37 gives column 2
        // with pixel offset 5.
        tileCol = cameraX >> 4;

        // get the pixel offset of the first visible tile
        pixelOffY = cameraY % 16;
        // % keeps a negative sign for a negative camera value, unlike the shift above.
        pixelOffX = cameraX % 16;

        // last visible column and row
        endCol = tileCol + viewCols;
        endRow = tileRow + viewRows;
      
        // draw the world
        drawScene(g, drawDirect);
        
        // draw the sprites, entities/creatures and item/destructables
        drawTileObjects(g, drawDirect);
    }
    
    /**
     * Scans beyond the visible tiles, 6 columns left, 3 to the right, 3 rows above and 9 below, so
     * that objects which overhang their tile are drawn when only the overhang is on screen.
     */
    private void drawTileObjects(Graphics g, boolean drawDirect)
    {
        // loop as all the specified rows and columns
        int originX = -pixelOffX + 8, originY = -pixelOffY + 8;

        int drawX, drawY;

        // need to check if the tile is on screen as mobs can be anywhere within the map boundaries
        int colCheckLimit = endCol + 3;
        int rowCheckLimit = endRow + 9;

        String mapPosition;

        for (int y = tileRow - 3; y < rowCheckLimit; y++)
        {
            // handle the tile being off the edge of the map
            if (y < 0)
                continue;
            else if (y >= mapRows)
                return;

            for (int x = tileCol - 6; x < colCheckLimit; x++)
            {
                // handle the tile being off the edge of the map
                if (x < 0)
                    continue;
                else if (x >= mapCols)
                    break;

                // get the position to draw the tile at
                drawX = originX + (((x - tileCol) << 4));
                drawY = originY + (((y - tileRow) << 4));

                // draw overlay/foreground tiles
                if (overlayTiles[y][x] > 0)
                {
                    // Overlay values are 1-based item list indices.
                    drawItemSprite(g, drawX, drawY, overlayTiles[y][x] - 1);
                }
            
                // we dont draw entities during effects
                else if (!drawDirect)
                {
                    Mob mob;
                    if( GameCanvas.listActive.size() > 0 )
                    {
                        // Trigger keys are the column and row, each padded to two digits, so for
                        // example column 3 and row 12 give "0312".
                        mapPosition = new StringBuffer().append(GameData.padNumber(x, 10, 2, '0')).append(GameData.padNumber(y, 10, 2, '0')).toString();
                        
                        if( (mob = (Mob) GameCanvas.listActive.get(mapPosition)) != null )
                        {
                            mob.draw( g, mob.x - cameraX, mob.y - cameraY );
                        }
                    }
                    
                    // check if the world unit is placed on this tile
                    if( overlayTiles[y][x] == -1)
                    {
                        // draw world
                        GameCanvas.world.draw( g, GameCanvas.world.states[1] - cameraX, GameCanvas.world.states[2] - cameraY);
                    
                        // position the item touch control on the new tile
                        GameCanvas.touchCenterX = GameCanvas.world.states[1] - cameraX;
                        GameCanvas.touchCenterY = GameCanvas.world.states[2] - cameraY;
                    }
                    else if( overlayTiles[y][x] != -128) // render creatures
                    {
                        // get the sprite placed on that map tile
                        BattleUnit sprite = (BattleUnit) GameCanvas.sprites.get(String.valueOf(overlayTiles[y][x]));
                        
                        // draw it if it exists
                        if( sprite != null )
                            sprite.draw(g, sprite.states[1] - cameraX, sprite.states[2] - cameraY);
                    }
                }
            }
        }
    }
    
    private void drawScene( Graphics g, boolean drawDirect )
    {
        // check if the screen needs to redraw itself
        if (needsFullRedraw)
        {
            // draw directly to the screen over a slightly larger tile range
            if (drawDirect)
            {
                endCol += 2;
                endRow += 2;

                // draw the entire screen to the foreground buffer
                drawFloor( g, tileRow, endRow, tileCol, endCol);

            }
            else
            {
                // draw everything to the back buffer
                drawFloor(bufGraphics, tileRow, endRow, tileCol, endCol);
                // Only the back buffer path clears the flag; drawing straight to the screen keeps
                // the full redraw pending.
                needsFullRedraw = false;

                // draw the new background buffer to the forground
                g.drawImage(bufImage, 0, 0, 0);

                // Update the second buffer
                bufGraphics2.drawImage(bufImage, 0, 0, 0);
            }
        }
        else
        {
            // Shifts the existing pixels and repaints only the edge strips that were uncovered.
            scrollBuffer();
            // draw the back buffered map tiles to the foreground
            g.drawImage(bufImage, 0, 0, 0);
        }
        
        // record the last drawn camera position, this is so 
        // we can compare it to the new position to make the offsets
        saveCamera();
        
        // No arrows are drawn while skipping.
        if( GameCanvas.canSkip ) return;
        
        int finalX = 0, finalY = 0;
        
        // animSpeed cycles from 0 to 4, moving the arrows up to 4 pixels.
        animSpeed++;
        if( animSpeed > 4 )
            animSpeed = 0;
        
        // draw the animated direction arrows of the current map
        for( int i = spriteInfo[GameCanvas.currentMap].length-3; i >= 0; i -= 3)
        {
            finalX = spriteInfo[GameCanvas.currentMap][i] - cameraX;
            finalY = spriteInfo[GameCanvas.currentMap][i+1] - cameraY;
            
            g.setColor(0xB44F1C);
            
            // Direction 0 points left, 1 right, 2 up and 3 down; each arrow is a larger outer
            // triangle with a smaller yellow one inside.
            switch( spriteInfo[GameCanvas.currentMap][i+2] )
            {
                case 0:
                    g.fillTriangle(finalX-animSpeed - 16, finalY,
                                finalX-animSpeed , finalY - 8,
                                finalX-animSpeed , finalY + 8);
                    g.setColor(0xFFFF00);
                    g.fillTriangle(finalX-animSpeed - 8 - 2, finalY,
                                finalX-animSpeed - 2, finalY - 4,
                                finalX-animSpeed - 2, finalY + 4);
                    break;
                case 1:
                    g.fillTriangle(finalX+animSpeed + 16, finalY,
                                finalX+animSpeed , finalY - 8,
                                finalX+animSpeed , finalY + 8);
                    g.setColor(0xFFFF00);
                    g.fillTriangle(finalX+animSpeed + 8 + 2, finalY,
                                finalX+animSpeed + 2, finalY - 4,
                                finalX+animSpeed + 2, finalY + 4);
                    break;
                case 2:
                    g.fillTriangle(finalX, finalY - animSpeed - 16,
                                finalX-8, finalY - animSpeed,
                                finalX+8, finalY - animSpeed);
                    g.setColor(0xFFFF00);
                    g.fillTriangle(finalX, finalY - animSpeed - 8 - 2,
                                finalX-4, finalY - animSpeed - 2,
                                finalX+4, finalY - animSpeed - 2);
                    break;
                case 3:
                    g.fillTriangle(finalX, finalY + animSpeed + 16,
                                finalX-8, finalY + animSpeed,
                                finalX+8, finalY + animSpeed);
                    g.setColor(0xFFFF00);
                    g.fillTriangle(finalX, finalY + animSpeed + 8 + 2,
                                finalX-4, finalY + animSpeed + 2,
                                finalX+4, finalY + animSpeed + 2);
                    break;
            }
            
        }
    }
    private int animSpeed;
    
    private void drawItemSprite(Graphics g, int posX, int posY, int itemId)
    {
        int pos = 0;
        
        short spriteId, offsetX, offsetY;
        
        // Only list 0 of the item is drawn; its length is taken as a multiple of three.
        int length = itemLists[itemId][0].length;
        
        // each entry is a sprite id followed by its x and y offsets
        while( pos < length )       
        {        
            spriteId = itemLists[itemId][0][ pos++];
            
            offsetX = itemLists[itemId][0][ pos++];            
            
            offsetY = itemLists[itemId][0][ pos++];
            
            // A sprite definition holds the image index, the source x, y, width and height, and an
            // optional sixth value used as the transform.
            GameData.drawImageRegion(g, GameCanvas.mapImages[GameData.mapItems[spriteId][0]],
                                            GameData.mapItems[spriteId][1], GameData.mapItems[spriteId][2], 
                                            GameData.mapItems[spriteId][3], GameData.mapItems[spriteId][4], 
                                            posX + offsetX, posY + offsetY, Graphics.HCENTER | Graphics.VCENTER, (GameData.mapItems[spriteId].length == 6) ? GameData.mapItems[spriteId][5] : 0);
        }
    }
    
    
    private void drawFloor(Graphics g, int startY, int endY, int startX,
            int endX)
    {
        for (int y = startY; y < endY; y++)
        {
            // dont start the loop if the tile is out of the map bounds
            if (y < 0)
                continue;
            else if (y >= mapRows)
                return;
            
            for (int x = startX; x < endX; x++)
            {
                // dont start the loop if the tile is out of the map bounds
                if (x < 0)
                    continue;
                else if (x >= mapCols)
                    break;

                // screen position of the tile
                int screenX = ((x - tileCol) << 4) - pixelOffX, screenY = ((y - tileRow) << 4) - pixelOffY;
                
                if (tiles[y][x] > 0)
                {
                    // The base tile value v uses entry (v - 1) * 2, so only the even entries of
                    // itemIds name floor sprites.
                    short spriteId = itemIds[((tiles[y][x]) - 1) << 1];
                    short transformID = 0;
                    
                    if( GameData.mapItems[spriteId].length == 6 )
                    {
                        transformID = GameData.mapItems[spriteId][5];
                    }
                    GameData.drawImageRegion(g, GameCanvas.mapImages[GameData.mapItems[spriteId][0]],
                                            GameData.mapItems[spriteId][1], GameData.mapItems[spriteId][2],
                                            16, 16, 
                                            screenX, screenY, 0, transformID);
                }
                else
                {
                    g.setColor(0);
                    g.fillRect(screenX, screenY,  16,  16);
                }
            }
        }
    }

    // ====== Methods for managing content ======
    
    public final void spawnEntity(byte entity,  int x, int y)
    {
        // Positions are in pixels at the tile center; for example tile (3, 2) gives (56, 40).
        int finalX = (x * 16) + 8;
        
        int finalY = (y * 16) + 8;
        
        // look up the sprite type for this entity
        byte sprite = (byte) (itemTable[-entity - 4] - 1);
        
        // retrieve a possible offset if one has been specified for overridding
        // sprite specifiers
        byte offset = 0;
        
        // look for an offset assigned to this entity on the current stage
        if( GameData.formations[stage].length > 0 )
        {
            // formations[stage] holds the entity ids in its first half and the matching offsets in
            // its second half.
            int halfLength = GameData.formations[stage].length >> 1;
            
            for( int i = 0; i < halfLength; i++)
                if( GameData.formations[stage][i] == -entity )
                {
                    // possible offset found, so get the character and break
                    offset = GameData.formations[stage][i + halfLength];
                    break;
                }
        }
        
        // instance the different types of entities
             
        // its a sprite
        if( sprite >= 19 )
            spawnSprite(sprite, entity, finalX, finalY, offset);
        else
            spawnSimpleSprite(sprite, entity, finalX, finalY, offset);

    }
    
    public final void spawnSprite(byte sprite, byte entity, int finalX, int finalY, int offset)
    {
        int level, attackPower, startIndex;
        
        String definition, lowText, highText;
        
        startIndex = sprite - 19;
        
        // A definition string has the form "name low-high power"; the level is picked at random
        // from low to high inclusive.
        definition = GameData.soldierDefs[startIndex][ GameData.unitStats[stage][startIndex] ];
        
        lowText = definition.substring( definition.indexOf(' ')+1, definition.indexOf('-') );
        
        highText = definition.substring( definition.indexOf('-')+1, definition.lastIndexOf(' ') );
        
        startIndex = Integer.parseInt( lowText );
        
        // random level within the defined range
        level = startIndex + GameData.randomInt((Integer.parseInt(highText) - startIndex) + 1);
                
        // extract the attack power
        attackPower = Integer.parseInt(definition.substring(definition.lastIndexOf(' ')+1));
        
        // extract the sprite name
        String spriteName = definition.substring( 0, definition.indexOf(" ") );
                
            // instantiate the sprite
            startIndex = sprite-19;
            
            int[] creatureState = new int[9];
            
            // sprite index
            creatureState[0] = sprite;
            
            // tile pixel X and Y
            creatureState[1] = finalX;
            creatureState[2] = finalY;
            
            // tile center X and Y
            creatureState[3] = finalX;
            creatureState[4] = finalY;
            
            // state
            creatureState[5] = 0;
            
            // direction
            creatureState[6] = GameData.randomInt(4);
            
            // On stages 8, 10 and 11 the offset decides the direction (odd gives 1) instead of a
            // random one.
            if( stage == 8 || stage == 10 || stage == 11 )
            {    
                creatureState[6] = (offset % 2 == 1) ? 1 : 0;
            }
            
            // frame
            creatureState[7] = 0;
            
            // bitfield state flags
            creatureState[8] = offset;
                        
            // The other entries of the 26 stay zero here; applyLevelStats is called afterwards
            // with the level in stats[2].
            int[] stats = new int[26];
            
            stats[0] = entity;
            
            // help index
            stats[1] = startIndex;
            
            // level & experience points
            stats[2] = level;
            stats[3] = GameData.spriteRects[startIndex][6];
                        
            // auxiliary data i.e. hit box, etc
            // hit X, hit Y, width, height
            stats[17] = GameData.spriteRects[startIndex][0];
            stats[18] = GameData.spriteRects[startIndex][1];
            stats[19] = GameData.spriteRects[startIndex][2];
            stats[20] = GameData.spriteRects[startIndex][3];
            
            stats[21] = GameData.spriteRects[startIndex][4];
            stats[22] = GameData.spriteRects[startIndex][5];
            
            // sprite action flags
            stats[23] = GameData.spriteRects[startIndex][7];
            stats[24] = GameData.spriteRects[startIndex][8];
            
            // create the instance of the manually positioned sprite
            Creature tmpBattleUnit = new Creature(creatureState[1], creatureState[2]);
            
            // set the created sprite states
            tmpBattleUnit.setStates(creatureState);
            
            // set the created sprite stats
            tmpBattleUnit.setStats(stats);
        
            // set the attack power of the battle creature
            tmpBattleUnit.attackPower = attackPower;
        
            // set the name of the battle creature
            tmpBattleUnit.name = spriteName;
            
            // set the original spawn position of the battle creature so dropped items aren't everywhere
            tmpBattleUnit.homeX = creatureState[1];
            tmpBattleUnit.homeY = creatureState[2];
            
            // set the creature's element
            tmpBattleUnit.setElement( GameData.randomInt(5) );
            
            // compute the level-dependent stats
            tmpBattleUnit.applyLevelStats(tmpBattleUnit.stats[2]);
            
                // add it to the hashtable
                GameCanvas.sprites.put(String.valueOf(entity), tmpBattleUnit);

            // add it to the overlay hashmap, overiding items
            setOverlayTile( tmpBattleUnit.states[1], tmpBattleUnit.states[2], entity );
    }
    
    public final void spawnSimpleSprite(byte sprite, byte entity, int finalX, int finalY, int offset)
    {
        // instantiate the sprite
        int[] creatureState = new int[9];
            
        // sprite index
        creatureState[0] = sprite;
        
        // tile pixel X and Y
        creatureState[1] = finalX;
        creatureState[2] = finalY;
        
        // tile center X and Y
        creatureState[3] = finalX;
        creatureState[4] = finalY;
        
        // state
        creatureState[5] = 0;
        
        // direction
        creatureState[6] = 0;
                
            // frame
        creatureState[7] = 0;
            
            // bitfield state flags
        creatureState[8] = offset;                    
            
        int[] stats = new int[4];
        
        stats[0] = entity;
        
        // help index
        stats[1] = 0;
            
        stats[3] = 0;
                                    
        // create the instance of the manually positioned sprite
        BattleUnit tmpBattleUnit = new StaticSprite();
        
        // set the created sprite states
        tmpBattleUnit.setStates(creatureState);
        
        // set the created sprite stats
        tmpBattleUnit.setStats(stats);
        
        // add it to the hashtable
        GameCanvas.sprites.put(String.valueOf(entity), tmpBattleUnit);
        
        // add it to the overlay hashmap, overiding items
        setOverlayTile(tmpBattleUnit.states[1], tmpBattleUnit.states[2], entity);
    }
    
    /**
     * Sets the overlay tile that contains the given pixel position.
     *
     * @param pixelX x pixel value
     * @param pixelY y pixel value
     * @param tileValue tile value to set
     */
    public final void setOverlayTile(int pixelX, int pixelY, byte tileValue )
    {
        // Pixel coordinates are turned into tile indices with a shift by 4; no bounds check is
        // made, so a position outside the map throws.
        overlayTiles[pixelY>>4][pixelX>>4] = tileValue;
    }

    public final void setTile(int tileX, int tileY, byte tileValue)
    {
        overlayTiles[tileY][tileX] = tileValue;
    }

    private void saveCamera()
    {
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    // ===== methods for back-buffered map images used in smooth scrolling ======

    /**
     * Creates background image buffers for the map
     */
    private void createBuffers()
    {
        // create the background buffer
        bufImage = Image.createImage( GameCanvas.screenWidth, GameCanvas.screenHeight);

        bufGraphics = bufImage.getGraphics();

        // create the second buffer used as the copy source when scrolling
        bufImage2 = Image.createImage( GameCanvas.screenWidth, GameCanvas.screenHeight);

        bufGraphics2 = bufImage2.getGraphics();

        clearBuffers();
    }

    /**
     * Clear any pixels stored in the background buffers
     */
    private void clearBuffers()
    {
        // clear the image, to solve colours glitching in the background
        bufGraphics.setColor(0);

        bufGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        bufGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // clear the second buffer
        bufGraphics2.setColor(0);

        bufGraphics2.setClip(0, 0,  GameCanvas.screenWidth, GameCanvas.screenHeight);
       
        bufGraphics2.fillRect(0, 0,  GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Forces the whole map to be redrawn on the next render
     */
    public final void requestRedraw()
    {
        needsFullRedraw = true;
    }

    /**
     * called when the camera moves
     */
    public final void scrollBuffer()
    {
        // calculate the offset of the camera from the old position
        int xi, yi;

        // Requires lastCameraX and lastCameraY from the previous frame, saved by saveCamera after
        // each drawScene.
        xi = cameraX - lastCameraX;
        yi = cameraY - lastCameraY;

        // check if the camera hasn't moved, makes no sense to update
        if ((xi == 0) && (yi == 0))
            return;

        // move the contents of the actual image
        bufGraphics.drawImage(bufImage2, -xi, -yi, 0);

        // A two-tile strip is repainted on the side where new map came into view.
        if (xi > 0)
            drawFloor(bufGraphics, tileRow, endRow, endCol - 2, endCol);
        else if (xi < 0)
            drawFloor(bufGraphics, tileRow, endRow, tileCol, tileCol + 2);

        if (yi > 0)
            drawFloor(bufGraphics, endRow - 2, endRow, tileCol, endCol);
        else if (yi < 0)
            drawFloor(bufGraphics, tileRow, tileRow + 2, tileCol, endCol);

        // Update the second buffer
        bufGraphics2.drawImage(bufImage, 0, 0, 0);

    }
    // draw position of the tile map and various offsets to be used in scrolling
    private int tileRow, tileCol, endRow, endCol;
    private int pixelOffX, pixelOffY;
}
