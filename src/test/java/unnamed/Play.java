package unnamed;

/** Steps of play shared by the play tests. */
final class Play {

    private Play() {
    }

    /** Holds the key until the player's x (axis 4) or y (axis 5) has reached the value. */
    static void walk(int key, int axis, int value) {
        int from = Game.player(axis);
        Game.holdUntil(key, "player at " + value, () -> from <= value ? Game.player(axis) >= value : Game.player(axis) <= value);
    }

    /** Writes a property the object already has (a key its table maps), as the game stores it. */
    static void setProperty(int id, int key, int value) {
        short[] d = GameCanvas.spriteData[id];
        d[key < 12 ? key : (GameCanvas.propertySlotMaps[d[1]][key - 11] & 0xff) + 11] = (short) value;
    }

    /** Sets the player's health (property 26 and the HUD's copy). */
    static void setHealth(int hp) {
        setProperty(GameCanvas.playerSprite, 26, hp);
        GameCanvas.playerHp = hp;
    }

    /**
     * Stops the random generator at zero: every roll is 0 from then on, so no blow is evaded,
     * damage is exactly half, enemies always strike and a kill always drops loot.
     */
    static void zeroRandom() {
        GameCanvas.randomState1 = GameCanvas.randomState2 = GameCanvas.randomState3 = 0;
    }

    static String text() {
        return GameCanvas.currentText == null ? "" : new String(GameCanvas.currentText);
    }

    static String label(int id) {
        return GameCanvas.gameTexts[id];
    }

    /** Waits until the text with the id is on screen (a message or a question). */
    static void waitText(int id) {
        Game.waitFor("text " + id, () -> text().equals(GameCanvas.gameTexts[id]));
    }

    /** Walks from room 0's start through the east door into room 1. */
    static void toRoom1() {
        Game.holdUntil(Game.RIGHT, "room 1", () -> GameCanvas.roomId == 1);
    }

    /** In room 1, from its door: walks to goblin 10, or on to goblin 11, and strikes it dead. */
    static void killGoblin(boolean first) {
        if (first) {
            walk(Game.RIGHT, 4, 190);
        } else {
            walk(Game.DOWN, 5, 170);
            walk(Game.RIGHT, 4, 270);
        }
        int kills = first ? 1 : 2;
        fireUntil("kill " + kills, () -> Game.player(64) == kills);
    }

    /** Presses Fire until the condition holds (at most 60 presses). */
    static void fireUntil(String what, Game.Condition condition) {
        for (int i = 0; i < 60 && !condition.holds(); i++) {
            Game.press(Game.FIRE);
        }
        Game.waitFor(what, condition);
    }
}
