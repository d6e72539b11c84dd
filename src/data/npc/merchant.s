cmp H事件 L7
jne shield
text 商人：你要去魔法之城？听说湖畔出现了一个暗黑武士，谁也过不去。
set H事件 L8
text 商人：森林里的猎人最熟悉那一带。
set H事件 L9
text 商人：他已经把南边去密林的路打通了。
set H事件 L10
text 商人：对了，修道院的卫兵刚才来找过你。
set H事件 L11
close
halt
shield:
cmp N商人 L4
jne shop
done 还盾牌
set B精致盾牌 L0
set N商人 L5
text 商人：这正是我的盾牌！太谢谢你了。
set H事件 L24
text 商人：修道院的牧师托我找你，好像出了大事。
close
halt
shop:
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
