# the village; a loaded save replays it
0x21 竹林村
0x23 village
0x24 112 144 d
0x26 1 0 d 64 96 villager
0x26 2 1 d 200 96 elder
0x03 joined 1 nofriend
0x26 3 2 l 260 200 friend
0x01 nofriend
0x26 4 0 u 112 240 gift
0x26 5 0 d 48 200 inn
0x03 banditBeaten 1 nobandit
0x26 6 0 l 300 120 bandit
0x01 nobandit
0x26 7 3 d 380 300 ""
0x30 7 0 48 96
0x51 0 0 60
0x51 1 1 40
0x26 12 0 d 150 40 shop
0x26 8 0 u 160 400 slots
0x26 9 0 u 220 400 story
0x26 10 0 u 40 440 stranger
0x26 11 4 d 120 430 ""
0x62 trap
0x2F 25 25 grove
0x52 26 24 28 24 grove
0x22
