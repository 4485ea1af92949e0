package unnamed;

// A party member in battle: a Fighter built from the hero's stats; HP and MP go back to the hero after the battle.
public class HeroUnit extends Fighter {
    public Hero2 hero;

    public HeroUnit(Hero2 hero, int x, int y) {
        this.hero = hero;
        this.team = 0;
        this.stance = hero.profile.stance;
        this.visible = true;
        this.facing = 1;
        this.level = hero.level;
        this.hp = hero.posX;
        this.maxHp = hero.targetX;
        this.hpBefore = hero.posY;
        this.hpBase = hero.targetY;
        this.minAttack = hero.attack;
        this.maxAttack = hero.defense;
        this.defense = hero.speed;
        // Fighter: critChance makes the target evade, dodgeChance triples the attacker's hit
        this.critChance = hero.mana;
        this.dodgeChance = hero.stamina;
        this.attackMultiplier = 1;
        this.frozen = this.hp <= 0;
        this.loadAction(hero.profile.battleFile, hero.profile.battleNames);
        this.spawnX = x;
        this.posX = x;
        this.spawnY = y;
        this.posY = y;
    }

    public SkillDef getSkill() {
        return (SkillDef) this.hero.itemList.elementAt(this.hero.skillIndex);
    }

    public void consumeQi(int cost) {
        this.hpBefore -= cost;
    }

    // Sets the per-frame step of the run-up so that the step-in animation ends beside the target.
    public void approach(Fighter target) {
        int frames = this.currentSequence.frameCount;
        this.offsetX = (this.posX - target.spawnX - (target.width >> 1)) / frames;
        this.offsetY = (this.posY - target.spawnY - (this.height >> 1)) / frames;
    }

    public void commitStats() {
        this.hero.posX = this.hp;
        this.hero.posY = this.hpBefore;
    }
}
