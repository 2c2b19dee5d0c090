/*
 * Map item sprite that starts in state 503. Type 605 is drawn from GameScreen's sprite image table
 * at the slot update chose by matching index, with its name or count queued as a label. Every
 * other type draws through Sprite.drawSprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpecialItem extends Sprite {

    public SpecialItem(int entityId, short index, byte col, byte row, int hpCurrent, int hpMax, int mpCurrent, int mpMax, short type) {
        this.entityId = entityId;
        this.index = index;
        this.type = type;
        this.col = col;
        this.row = row;
        this.hpCurrent = hpCurrent;
        this.hpMax = hpMax;
        this.mpCurrent = mpCurrent;
        this.mpMax = mpMax;
        setAction((short) 503);
    }

    public final void setAction(short action) {
        this.state = action;
        this.frame = 0;
    }

    public final void render(GameScreen ctx, Graphics g) {
        if (type == 605) {
            g.setColor(0xffffff);
            // The position is written at labelCount, but labelCount advances only for infoMode 0
            // and 2. In other modes the slot is written and left for the next label to overwrite.
            ctx.labelXs[ctx.labelCount] = this.screenX;
            // The image top is screenY - height + 16, and the label sits one line height above it.
            ctx.labelYs[ctx.labelCount] = (short) (this.screenY - this.height - GameScreen.lineHeight + 16);
            switch (ctx.infoMode) {
                case 0:
                    ctx.labels[ctx.labelCount++] = name;
                    break;
                case 2:
                    ctx.labels[ctx.labelCount++] = count + "";
                    break;
            }
            BaseCanvas.drawImage(g, ctx.spriteImages[animIndex], this.screenX, this.screenY - this.height + 16, 0);
            // State 510 overlays statusIconImage and counts draws in animTick. Starting from 0,
            // the third draw takes animTick past 2, resets it and moves the item to state 501.
            if (state == 510) {
                BaseCanvas.drawImage(g, ctx.statusIconImage, this.screenX, this.screenY - this.height + 16, 0);
                ++animTick;
                if (animTick > 2) {
                    animTick = 0;
                    setAction((short) 501);
                }
            }
        } else {
            drawSprite(ctx, g);
        }
    }

    public final void update(GameScreen ctx) {
        // Selects the image whose id in spriteIds equals index and takes its size. With no
        // match, the previous image and size stay.
        for (int i = 0; i < ctx.spriteIds.length; ++i) {
            if (this.index == ctx.spriteIds[i]) {
                this.animIndex = (byte) i;
                this.width = (short) ctx.spriteImages[i].getWidth();
                this.height = (short) ctx.spriteImages[i].getHeight();
                break;
            }
        }
    }
}
