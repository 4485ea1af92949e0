# the merchant opens the shop
0x6D 0
