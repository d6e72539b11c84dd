choice 商人：欢迎光临，需要点什么？|买东西|卖东西|离开
cmp R9 L1
jne selling
buy -1 0
halt
selling:
cmp R9 L2
jne bye
sell
halt
bye:
text 商人：欢迎再来。
close
halt
