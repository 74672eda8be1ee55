package unnamed;

/** Steps shared by the sound, music, vibration and pause tests. */
final class FeedbackSteps {

    private FeedbackSteps() {
    }

    /** Walks through room 0's east door; entering the room with a fade plays effect 0. */
    static void walkToRoom1() {
        walkTo(Game.RIGHT, 1);
    }

    static void walkTo(int key, final int room) {
        Game.holdUntil(key, "room " + room, () -> GameCanvas.roomId == room);
        Game.waitState(1);
    }

    /**
     * Walks right in room 1 until a goblin hits the player (playerHp is the health shown). The rolls
     * are zeroed and the player's evasion is 0, so the goblin strikes and no blow is evaded.
     */
    static void walkUntilHit() {
        Play.zeroRandom();
        Play.setProperty(GameCanvas.playerSprite, 29, 0);   // the player's evasion beats a roll of 0
        Game.canvas().keyPressed(Game.RIGHT);
        waitHit();
        Game.canvas().keyReleased(Game.RIGHT);
    }

    static void waitHit() {
        final int health = GameCanvas.playerHp;
        Game.waitFor("a hit", () -> GameCanvas.playerHp < health);
    }
}
