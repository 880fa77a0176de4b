 /**
  * Draws one tile of a shared image through GameEngine, shifting the image by offX and offY so the
  * tile lands at the given point. Trimmed tiles, and every call of the other two forms, set a clip
  * to the tile's width and height, pulled in at the left or top screen edge. The static clip
  * fields are scratch shared by all sprites, and drawCount counts the draws that set a clip.
  */
 public class Sprite {
    
    int offX, offY;
   
    // w/h of tile
    int fullW, fullH;

    // width/height of trimmed tile
    int width, height;

    int imageId;
    
    static int clipX, clipY, clipW, clipH, drawCount;
    
    boolean trimmed;

    public Sprite(int imageId, int offX, int offY, int fullW, int fullH, int w, int h) {
        this.imageId = imageId;
        this.offX = offX;
        this.offY = offY;
        this.fullW = fullW;
        this.fullH = fullH;
        this.width = w;
        this.height = h;
        // Only a tile that fills its full cell at zero offset is drawn without a clip.
        trimmed = w != fullW || h != fullH || offX != 0 || offY != 0;
    }

    void draw(int x, int y) {
        if(trimmed) {
            clipX = x;
            clipY = y;
            clipW = width;
            clipH = height;
            if(clipX < 0) {
                clipW += clipX;
                clipX = 0;
            }
            if(clipY < 0) {
                clipH += clipY;
                clipY = 0;
            }
            GameEngine.setClip(clipX, clipY, clipW, clipH);
            drawCount++;
        }
        GameEngine.drawImage(imageId, x - offX, y - offY);
    }

    void draw(int x, int y, int count) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;

        if(clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
      
        if(clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        
        GameEngine.setClip(clipX, clipY, clipW, clipH);
        // The image is shifted left by count tile widths, e.g. count 2 and width 16 moves it 32.
        GameEngine.drawImage(imageId, x - offX - count * width, y - offY);
        drawCount++;
    }

    /**
     * Clips to the overlap of the sprite and the given region. Draws only where they overlap.
     */
    void draw(int x, int y, int rx, int ry, int rw, int rh) {
        clipX = x > rx ? x : rx;
        clipY = y > ry ? y : ry;
        // The right and bottom edges are the lesser of the two, turned into sizes below; nothing
        // is drawn when they do not overlap.
        clipW = x + width < rx + rw ? x + width : rx + rw;
        clipH = y + height < ry + rh ? y + height : ry + rh;
        clipW -= clipX;
        clipH -= clipY;
        if(clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if(clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        if(clipW > 0 && clipH > 0) {
            GameEngine.setClip(clipX, clipY, clipW, clipH);
            GameEngine.drawImage(imageId, x - offX, y - offY);
            drawCount++;
        }
    }
}
