/*
 * Holds a map entity's grid position and energy and spirit values, and draws it through the shared
 * GameScreen. update finds the entity's sprite image and size, and render relies on those, so it
 * should follow update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cursor extends Sprite {

	public boolean visible = false;

	public Cursor(int id, short petNumber, byte col, byte row, int energy, int maxEnergy, int spirit, int maxSpirit) {
		entityId = id;
		index = petNumber;
		this.col = col;
		this.row = row;
		hpCurrent = energy;
		hpMax = maxEnergy;
		mpCurrent = spirit;
		mpMax = maxSpirit;
	}

	/**
	 * Only state 1 shows the symbol; any other value hides it.
	 */
	public final void setAction(short state) {
		if (state == 1) {
			visible = true;
		} else {
			visible = false;
		}
	}

	public final void render(GameScreen gameScreen, Graphics graphics) {
		graphics.setColor(0xffffff);
		// The position is written at labelCount, but the count advances only in infoMode 0, so in
		// other modes the next label overwrites it.
		gameScreen.labelXs[gameScreen.labelCount] = screenX;
		gameScreen.labelYs[gameScreen.labelCount] = (short) (screenY - height - GameScreen.lineHeight + 16);
		switch (gameScreen.infoMode) {
			case 0:
				gameScreen.labels[gameScreen.labelCount++] = name;
				break;
			default:
				break;
		}
		if (visible) {
			BaseCanvas.drawImage(graphics, gameScreen.symbolImage, screenX, screenY - height, 0);
		}
		// The sprite sits 16 pixels below the symbol's top edge.
		BaseCanvas.drawImage(graphics, gameScreen.spriteImages[animIndex], screenX, screenY - height + 16, 0);
	}

	@Override
	public final void update(GameScreen gameScreen) {
		// Finds the sprite image matching this item and takes its size
		for (int i = 0; i < gameScreen.spriteIds.length; ++i) {
			if (index != gameScreen.spriteIds[i]) {
				continue;
			}
			// If no id matches, animIndex and the size keep their earlier values.
			animIndex = (byte) i;
			width = (short) gameScreen.spriteImages[i].getWidth();
			height = (short) gameScreen.spriteImages[i].getHeight();
			break;
		}
	}
}
