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
cmp H事件 L17
jne found
text 愚人：呜呜，我的首饰盒被深林里的怪物抢走了。
set H事件 L18
text 愚人：那是我娘留给我的。
set H事件 L19
give 首饰盒
set H事件 L20
text 愚人：求你帮我找回来吧。
close
halt
found:
cmp N愚人 L3
jne weather
done 首饰盒
set B首饰盒 L0
set N愚人 L4
text 愚人：我的首饰盒！太感谢你了。
set H事件 L22
give 盾牌
set G幽灵 L0
text 愚人：对了，商人的精致盾牌被森林里的幽灵抢走了，你去帮帮他吧。
close
halt
weather:
text 愚人：嘿嘿，今天天气真好。
close
halt
