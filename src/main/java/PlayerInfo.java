/*
 * A player's fixed data: typeId is his side (0 home, 1 away), flagBits is 1 for a keeper, who gets
 * no shot bar.
 */
final class PlayerInfo {
    int flagBits;
    int typeId;
}
