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
        this.hp = hero.hp;
        this.maxHp = hero.maxHp;
        this.mp = hero.mp;
        this.maxMp = hero.maxMp;
        this.minAttack = hero.minAttack;
        this.maxAttack = hero.maxAttack;
        this.defense = hero.defense;
        this.dodgeChance = hero.dodgeChance;
        this.critChance = hero.critChance;
        this.attackMultiplier = 1;
        this.defeated = this.hp <= 0;
        this.loadAction(hero.profile.battleFile, hero.profile.battleNames);
        this.spawnX = x;
        this.posX = x;
        this.spawnY = y;
        this.posY = y;
    }

    public SkillDef getSkill() {
        return (SkillDef) this.hero.skills.elementAt(this.hero.skillIndex);
    }

    public void consumeQi(int cost) {
        this.mp -= cost;
    }

    // Sets the per-frame step of the run-up so that the step-in animation ends beside the target.
    public void approach(Fighter target) {
        int frames = this.currentSequence.frameCount;
        this.offsetX = (this.posX - target.spawnX - (target.width >> 1)) / frames;
        this.offsetY = (this.posY - target.spawnY - (this.height >> 1)) / frames;
    }

    public void commitStats() {
        this.hero.hp = this.hp;
        this.hero.mp = this.mp;
    }
}
