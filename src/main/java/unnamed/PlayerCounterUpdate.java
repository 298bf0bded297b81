package unnamed;

/**
 * One entry of a player counter multi-update: the player, the counter master's name and the delta.
 */
public final class PlayerCounterUpdate {
    public int playerId;
    public String playerCounterMasterName;
    public int countDelta;
}
