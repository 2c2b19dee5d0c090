/*
 * Base for map entities: it holds position, stats and animation state, and offers three drawing
 * helpers that render implementations call. drawSprite queues a label in GameScreen's label arrays
 * according to infoMode, picks a character sheet by type 600 to 603, and draws one 16 x 23 frame
 * chosen by state. drawBars draws two bars scaled from hp and mp, and drawIcon draws the selection
 * marker offset by type. States 510 and 512 count draws in animTick and return the sprite to 502
 * after three.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    /**
     * Fills are at most 16 px inside 18 px frames. With hpMax 50, maxHt is 5000 and the step is
     * 312, so hpCurrent 25 fills 2500 / 312 = 8 px. hpMax and mpMax must be at least 1, or the
     * step is 0 and the division throws.
     */
    public final void drawBars(boolean leftSide, GameScreen ctx, Graphics g) {
        int maxHt = hpMax * 100;
        int maxSp = mpMax * 100;
        int stepHt = maxHt / 16;
        int stepSp = maxSp / 16;
        int barHt = (hpCurrent * 100) / stepHt;
        int barSp = (mpCurrent * 100) / stepSp;
        int x = 10;
        if (!leftSide) {
            // With leftSide false the bars move near the right edge, shifted by 16 - barSp. For
            // example, width 176 and barSp 16 gives 157.
            x = GameScreen.screenWidth - 10 - 9 + (16 - barSp);
        }
        // The empty frames are drawn first, then the fills from rows 4 and 8 of frameImage on top:
        // hp at y 8, mp at y 17.
        GameScreen.drawClipped(g, x - 3, 8, ctx.frameImage, 0, 0, 18, 4);
        GameScreen.drawClipped(g, x - 3, 17, ctx.frameImage, 0, 0, 18, 4);
        GameScreen.drawClipped(g, x - 3, 8, ctx.frameImage, 0, 4, barHt, 4);
        GameScreen.drawClipped(g, x - 3, 17, ctx.frameImage, 0, 8, barSp, 4);
    }

    public final void drawIcon(Graphics g, GameScreen ctx) {
        int offsetX = 0;
        int offsetY = 0;
        switch (this.type) {
            case 600:
            case 601:
            case 602:
            case 603:
                // Character types put the marker left of screenX by half the width plus 5; for
                // example, width 16 gives -13.
                offsetX = -(this.width / 2) - 5;
                offsetY = 3;
                break;
            case 604:
                // Item types centre the 26 px marker on the width and lower it by 8; for example,
                // width 30 gives offset 2.
                offsetX = (this.width - 26) / 2;
                offsetY = 8;
                break;
            case 605:
                offsetX = (this.width - 26) / 2;
                offsetY = 8;
                break;
        }
        // Other types leave both offsets at 0.
        GameScreen.drawClipped(g, this.screenX + offsetX, this.screenY + offsetY, ctx.selectImage, 0, 0, 26, 14);
    }

    public final void drawSprite(GameScreen ctx, Graphics g) {
        g.setColor(0xffffff);
        Image image = null;
        // labelCount advances only for infoMode 0 to 3, so other modes queue no label.
        ctx.labelXs[ctx.labelCount] = this.screenX;
        // Labels sit one line height plus 4 px above screenY.
        ctx.labelYs[ctx.labelCount] = (short) (this.screenY - GameScreen.lineHeight - 4);
        switch (ctx.infoMode) {
            case 0:
                ctx.labels[ctx.labelCount++] = this.name;
                break;
            case 1:
                ctx.labels[ctx.labelCount++] = this.description;
                break;
            case 2:
                ctx.labels[ctx.labelCount++] = this.count + "";
                break;
            case 3:
                ctx.labels[ctx.labelCount++] = this.label;
                break;
        }

        // Types other than 600 to 603 leave image null, and that null is what drawClipped
        // receives.
        switch (this.type) {
            case 600:
                image = ctx.sboyImage;
                break;
            case 601:
                image = ctx.sgirlImage;
                break;
            case 602:
                image = ctx.wboyImage;
                break;
            case 603:
                image = ctx.wgirlImage;
                break;
        }
        // Any exception while drawing is printed rather than passed to the caller's paint.
        try {
            switch (this.state) {
                // Sheets hold 16 px frames in one row; states 502 to 505 draw fixed frames 0, 2, 4
                // and 6 (x 0, 32, 64, 96), 8 px above screenY.
                case 502:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, 0, 0, 16, 23);
                    break;
                case 503:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, 32, 0, 16, 23);
                    break;
                case 504:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, 64, 0, 16, 23);
                    break;
                case 505:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, 96, 0, 16, 23);
                    break;
                // States 506 to 509 add frame to the bases 0, 2, 4 and 6; for example, state 508
                // with frame 1 reads x (4 + 1) * 16 = 80.
                case 506:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, this.frame * 16, 0, 16, 23);
                    break;
                case 507:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, (2 + this.frame) * 16, 0, 16, 23);
                    break;
                case 508:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, (4 + this.frame) * 16, 0, 16, 23);
                    break;
                case 509:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, (6 + this.frame) * 16, 0, 16, 23);
                    break;
                // The status icon is drawn 11 px above the frame; when animTick passes 2 it resets
                // and setAction returns the sprite to 502.
                case 510:
                case 512:
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 8, image, this.frameBase * 16, 0, 16, 23);
                    GameScreen.drawClipped(g, this.screenX, this.screenY - 11 - 8, ctx.statusIconImage, 0, 0, 27, 38);
                    ++this.animTick;
                    if (this.animTick > 2) {
                        this.animTick = 0;
                        setAction((short) 502);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both implementations here set state and reset frame to 0.
     */
    public abstract void setAction(short action);

    public abstract void update(GameScreen ctx);

    public abstract void render(GameScreen ctx, Graphics g);
    public int entityId = 0;
    public byte animIndex = 0;
    /**
     * Drawing origin used by every helper in this class.
     */
    public short screenX = 0;
    public short screenY = 0;
    public byte col;
    public byte row;
    public int hpCurrent = 0;
    public int hpMax = 0;
    public int mpCurrent = 0;
    public int mpMax = 0;
    public short type;
    public short index = 0;
    public String name = null;
    public short count = 0;
    public String label = null;
    public String description = null;
    public short width = 0;
    public short height = 0;
    /**
     * Action code read by drawSprite (502 to 512) and by SpecialItem.render.
     */
    public short state;
    /**
     * Offset added to a state's base frame; setAction resets it to 0.
     */
    public byte frame;
    /**
     * Draw counter for the timed states 510 and 512.
     */
    public byte animTick = 0;
    /**
     * Frame drawn under the status icon in states 510 and 512.
     */
    public byte frameBase = 0;
}
