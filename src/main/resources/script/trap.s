# a trap armed by 0x62 fires when the hero touches it
0x41 "你踩到了机关！" 0 0 0 0
