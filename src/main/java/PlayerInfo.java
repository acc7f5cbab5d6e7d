/*
 * A player's fixed data: side is 0 home or 1 away, and keeperFlag is 1 for a keeper, who gets
 * no shot bar.
 */
final class PlayerInfo {
    int keeperFlag;
    int side;
}
