# a message box, a portrait dialog, and a choice the script branches on
0x41 "少侠好！" 0 0 0 0
0x2E 村民 "听说竹林里有<c=ff4040,000000,0>野狼</c>出没，\n少侠要多加小心。" 1 1
0x3A "要不要听我讲讲竹林的事？" 1 2 好啊 不用了
0x03 lastchoice 0 tell
0x41 "那少侠慢走。" 0 0 0 0
0x02 end
0x01 tell
0x41 "竹林在村子东南角，长老最清楚。" 0 0 0 0
0x04 heardGrove 1
0x01 end
