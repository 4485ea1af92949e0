# a new game begins in the village
0x20 village
