cmp H事件 L3
jne waiting
text 愚人：嘿嘿，玩家，我知道一条去魔法之城的路。
choice 愚人：要跟我一起去冒险吗？|好的|再等等
cmp R9 L1
jne later
set H事件 L4
set N愚人 L1
text 愚人：那就出发吧！真正的冒险就要开始了。
close
gate
halt
later:
text 愚人：想好了再来找我。
close
halt
waiting:
cmp H事件 L4
jne plain
gate
halt
plain:
text 愚人：嘿嘿，今天天气真好。
close
halt
