# a scripted battle that cannot be fled (enemy 3, the bandit flagged); the script goes on when it is won
0x41 "山贼：此路是我开！" 0 0 0 0
0x4F 3 -1 -1 1 "" 0 0
0x41 "山贼：好汉饶命！" 0 0 0 0
0x34 6 0
0x04 banditBeaten 1
