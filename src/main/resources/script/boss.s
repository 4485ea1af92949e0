# a battle against the bandit chief (enemy 2, who cannot be fled from) with drop table 2
0x4F 2 -1 -1 2 "" 0 0
