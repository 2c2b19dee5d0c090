/*
 * Builds player-character sprites whose image type comes from the static roleGroup and roleType
 * strings, matched against values read from /itnal_role.properties. New actors start in state 502
 * with height 23 and draw through the shared Sprite.drawSprite. update does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActorSprite extends Sprite {

    public static ActorSprite create(int id, byte col, byte row, int hpCurrent, int hpMax, int mpCurrent, int mpMax) {
        return new ActorSprite(id, col, row, hpCurrent, hpMax, mpCurrent, mpMax);
    }

    private ActorSprite(int id, byte col, byte row, int hpCurrent, int hpMax, int mpCurrent, int mpMax) {
        this.entityId = id;
        setAction((short) 502);
        // roleGroup and roleType must be set before construction, and roleStrings needs at least
        // four values. Group roleStrings[0] gives 601 or 603 and group roleStrings[3] gives 600 or
        // 602, with roleStrings[1] or [2] picking between them. With no match, type stays 0 and
        // drawSprite finds no sheet.
        if (roleGroup.equals(roleStrings[0])) {
            if (roleType.equals(roleStrings[1])) {
                this.type = 601;
            } else if (roleType.equals(roleStrings[2])) {
                this.type = 603;
            }
        } else if (roleGroup.equals(roleStrings[3])) {
            if (roleType.equals(roleStrings[1])) {
                this.type = 600;
            } else if (roleType.equals(roleStrings[2])) {
                this.type = 602;
            }
        }
        this.col = col;
        this.row = row;
        this.hpCurrent = hpCurrent;
        this.hpMax = hpMax;
        this.mpCurrent = mpCurrent;
        this.mpMax = mpMax;
        this.height = 23;
    }

    /**
     * Reuses an instance for another entity; unlike the constructor, it keeps type and height.
     */
    public final void reset(int id, byte col, byte row, int hpCurrent, int hpMax, int mpCurrent, int mpMax) {
        setAction((short) 502);
        this.entityId = id;
        this.col = col;
        this.row = row;
        this.hpCurrent = hpCurrent;
        this.hpMax = hpMax;
        this.mpCurrent = mpCurrent;
        this.mpMax = mpMax;
    }

    public final void setAction(short action) {
        this.state = action;
        this.frame = 0;
    }

    public final void render(GameScreen ctx, Graphics g) {
        drawSprite(ctx, g);
    }

    public final void update(GameScreen ctx) {
    }

    public short targetType = 401;
    public int targetId = 0;
    public Sprite target = null;
    public String text = "";
    private static String roleResourcePath = "/itnal_role.properties";
    /**
     * Read once when the class initialises; getPropertyValues returns null when the resource's
     * count is 0.
     */
    private static String[] roleStrings = PropertiesReader.getPropertyValues(roleResourcePath);

    public static String roleType = null;
    public static String roleGroup = null;
}
