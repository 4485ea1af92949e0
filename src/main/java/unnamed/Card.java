package unnamed;

// One enemy of a battle, or one entry of the map's random-encounter deck: the enemy, its drop table, its pick weight.
public class Card {
    public ItemData enemy;
    public FrameData drop;
    public int weight;

    public Card(int enemyId, int dropId, int weight) {
        this.enemy = GameCanvas.findMonsterTemplate(enemyId);
        this.drop = GameCanvas.findDropTable(dropId);
        this.weight = weight;
    }

    public void setDrop(int dropId) {
        this.drop = GameCanvas.findDropTable(dropId);
    }
}
