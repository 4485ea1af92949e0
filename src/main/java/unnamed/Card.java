package unnamed;

// One enemy of a battle, or one entry of the map's random-encounter deck: the enemy, its drop table, its pick weight.
public class Card {
    public ItemData data;
    public FrameData stats;
    public int weight;

    public Card(int enemyId, int dropId, int weight) {
        this.data = GameCanvas.findMonsterTemplate(enemyId);
        this.stats = GameCanvas.findAreaTemplate(dropId);
        this.weight = weight;
    }

    public void setAttribute(int dropId) {
        this.stats = GameCanvas.findAreaTemplate(dropId);
    }
}
