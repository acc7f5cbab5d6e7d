/*
 * A player's fixed data.
 */
final class PlayerInfo {
    int flagBits;
    int typeId;
}
